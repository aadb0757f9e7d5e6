/*
 * Binds an AboutInfo model onto five text views inside a linear layout. The constructor looks up
 * the views and then calls invalidateAll, so the first executeBindings pass always runs.
 * setDialogModel or setVariable marks the model as dirty and requests a rebind. executeBindings
 * takes the dirty bits under a lock, clears them and copies five strings from the model into the
 * views. A null model clears all five texts.
 */
package com.dalrovia.aycontrol.scheduler.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalrovia.droidcontrol.schedule.dialog.AboutInfo;

public class DialogAboutBindingImpl extends AbstractDialogAboutBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Bit 0 is set when the model changes and bit 1 when everything is invalidated; all access is
     * synchronized on this.
     */
    private long dirtyFlags;
    private final LinearLayout rootLayout;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView detailView;
    private final TextView extraView;
    private final TextView footerView;

    @Override
    protected void executeBindings() {
        long flags;
        // The bits are read and reset in one locked step, so a model set during binding marks a
        // new bit for the next pass.
        synchronized (this) {
            flags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        AboutInfo aboutInfo = this.dialogModel;
        // bit 0: model changed, bit 1: everything invalidated
        long changed = flags & 3;
        String title = null;
        String subtitle = null;
        String footer = null;
        String detail = null;
        String extra = null;
        // With a null model the strings stay null and the views below are cleared rather than left
        // with old text.
        if (changed != 0 && aboutInfo != null) {
            title = aboutInfo.getVersionName();
            subtitle = aboutInfo.getName();
            footer = aboutInfo.getLicenseName();
            detail = aboutInfo.getProfileLabel();
            extra = aboutInfo.getStatus();
        }
        if (changed != 0) {
            // The title view shows the version name and the subtitle view shows the name, as read
            // above.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, title);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleView, subtitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.detailView, detail);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.extraView, extra);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.footerView, footer);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigning 2 replaces any pending bit 0, which loses nothing because either bit
            // triggers the same full rebind.
            this.dirtyFlags = 2L;
        }
        requestRebind();
    }

    public DialogAboutBindingImpl(DataBindingComponent bindingComponent, View view) {
        // The count of 6 covers the root layout and five text views, stored at indices 0 to 5 and
        // read in that order below.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 6, sIncludes, sViewsWithIds));
    }

    private DialogAboutBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0);
        // This value is overwritten by invalidateAll at the end of this constructor.
        this.dirtyFlags = -1L;
        this.rootLayout = (LinearLayout) bindings[0];
        // Each view's tag is cleared once the view has been located through mapBindings.
        this.rootLayout.setTag(null);
        this.titleView = (TextView) bindings[1];
        this.titleView.setTag(null);
        this.subtitleView = (TextView) bindings[2];
        this.subtitleView.setTag(null);
        this.detailView = (TextView) bindings[3];
        this.detailView.setTag(null);
        this.extraView = (TextView) bindings[4];
        this.extraView.setTag(null);
        this.footerView = (TextView) bindings[5];
        this.footerView.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void setDialogModel(AboutInfo aboutInfo) {
        this.dialogModel = aboutInfo;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        // Id 2 is the same variable id that setVariable accepts.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other variable id is rejected without changing state.
        if (variableId != 2) {
            return false;
        }
        setDialogModel((AboutInfo) variable);
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, matching the local field count of 0 passed to the
        // superclass.
        return false;
    }
}
