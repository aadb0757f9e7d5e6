/*
 * Binds a Credentials object to the two edit fields of the license layout using the androidx
 * data-binding runtime. setLicense or setVariable stores the object, raises a dirty bit and
 * requests a rebind. The runtime later calls executeBindings, which takes and clears the dirty
 * bits under the instance lock and writes the credentials' strings into the edit fields. The
 * constructor receives the layout's views in an eleven-slot array, and invalidateAll forces the
 * first full bind.
 */
package com.dalrovia.util.databinding;

import com.dalrovia.aycontrol.scheduler.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalrovia.droidcontrol.license.Credentials;
import com.dalrovia.util.IntConstants;

public class LicenseDataBindingImpl extends LicenseDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots 4 to 10 of the bindings array; slots 0 to 3 are not listed here.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.panel, 4);
        sViewsWithIds.put(R.id.firstButton, 5);
        sViewsWithIds.put(R.id.secondButton, 6);
        sViewsWithIds.put(R.id.firstLabel, 7);
        sViewsWithIds.put(R.id.table, 8);
        sViewsWithIds.put(R.id.secondLabel, 9);
        sViewsWithIds.put(R.id.thirdLabel, 10);
    }

    /**
     * Bit 1 is raised by setLicense and bit 2 by invalidateAll. Starting at -1 sets every bit, so
     * hasPendingBindings reports true before the first bind.
     */
    private long mDirtyFlags = -1;
    private final RelativeLayout rootLayout;

    public LicenseDataBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private LicenseDataBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The indices must agree with sViewsWithIds and with the size 11 passed to mapBindings;
        // for example, slot 1 is cast to ViewFlipper and slot 0 to the RelativeLayout root.
        super(bindingComponent, root, 0, (Button) bindings[5], (Button) bindings[6], (EditText) bindings[2], (EditText) bindings[3], (LinearLayout) bindings[4], (TableLayout) bindings[8], (TextView) bindings[7], (TextView) bindings[9], (TextView) bindings[10], (ViewFlipper) bindings[1]);
        this.codeEdit.setTag(null);
        this.nameEdit.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.flipper.setTag(null);
        setRootTag(root);
        // Marks the layout dirty so the first executeBindings writes the fields even if setLicense
        // is never called.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Reading and clearing in one locked step means a bit raised concurrently by setLicense is
        // either handled now or kept for the next pass, never lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Credentials license = this.mLicense;
        String name = null;
        String code = null;
        // Mask 3 covers both bits, so either a new license or invalidateAll triggers the update;
        // with a null license both fields receive null text.
        boolean dirtyFlagSet = (dirtyFlags & 3) != 0;
        if (dirtyFlagSet && license != null) {
            code = license.getPassword();
            name = license.getUsername();
        }
        if (dirtyFlagSet) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.codeEdit, name);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameEdit, code);
        }
    }


    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }


    @Override
    public void setLicense(Credentials license) {
        // The field is assigned before the bit is raised, so any bind triggered by that bit reads
        // the new object.
        this.mLicense = license;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(IntConstants.ONE);
        super.requestRebind();
    }


    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only the id IntConstants.ONE is accepted; any other id returns false, and a value of
        // another type fails the cast.
        if (variableId != IntConstants.ONE) {
            return false;
        }
        setLicense((Credentials) variable);
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (local field count 0), so this is never a reason to
        // rebind.
        return false;
    }
}
