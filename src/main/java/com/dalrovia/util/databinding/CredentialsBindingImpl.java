/*
 * Binds a Credentials object to the email and password fields of an inflated layout. setLicense
 * stores the object and sets dirty bit 1, invalidateAll sets bit 2, and both ask for a rebind.
 * executeBindings later takes and clears the flags under the object's lock and writes the username
 * and password into the two fields. setVariable accepts only the id IntConstants.ONE and forwards
 * it to setLicense.
 */
package com.dalrovia.util.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalrovia.droidcontrol.license.Credentials;
import com.dalrovia.util.IntConstants;

public class CredentialsBindingImpl extends CredentialsBinding {

    /**
     * Both are null, so mapBindings collects only the tagged views and no included layouts.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Starts with every bit set, so hasPendingBindings is true before the first executeBindings.
     */
    private long mDirtyFlags = -1;

    public CredentialsBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Three tagged views: the root at index 0 and the email and password fields at 1 and 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private CredentialsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (EditText) bindings[1], (EditText) bindings[2]);
        ((View) bindings[0]).setTag(null);
        this.editTextCredentialsEmail.setTag(null);
        this.editTextCredentialsPassword.setTag(null);
        setRootTag(root);
        // Every constructed binding has one pass pending, so the fields get filled even if
        // setLicense is never called.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Flags are read and reset under the lock, so a setLicense that runs during the writes
        // below sets a new bit and causes one more pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Credentials license = this.mLicense;
        String email = null;
        String password = null;
        // Bit 1 is set by setLicense and bit 2 by invalidateAll; either one rebinds both fields.
        boolean dirtyFlagSet = (dirtyFlags & 3) != 0;
        // With no credentials both fields are set to null, which clears their text.
        if (dirtyFlagSet && license != null) {
            email = license.getUsername();
            password = license.getPassword();
        }
        if (dirtyFlagSet) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editTextCredentialsEmail, email);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editTextCredentialsPassword, password);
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
        // The field is written outside the lock, but the dirty bit is set before requestRebind, so
        // the next pass reads the new object.
        this.mLicense = license;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(IntConstants.ONE);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized (this) {
            // The flags are assigned, not OR-ed, so a pending bit 1 is dropped; bit 2 alone still
            // rebinds both fields, since executeBindings tests the mask 3.
            mDirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != IntConstants.ONE) {
            // False tells the caller that this layout has no variable with that id.
            return false;
        }
        setLicense((Credentials) variable);
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is never a change to report.
        return false;
    }
}
