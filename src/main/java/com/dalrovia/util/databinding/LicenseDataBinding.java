/*
 * Declares the data-binding holder for a license form. It exposes the two edit fields and the view
 * flipper, and holds the Credentials that a subclass writes into those fields. Subclasses
 * implement setLicense to store the credentials and schedule a rebind, while getLicense only
 * returns the stored value.
 */
package com.dalrovia.util.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.databinding.ViewDataBinding;

import com.dalrovia.droidcontrol.license.Credentials;

public abstract class LicenseDataBinding extends ViewDataBinding {

    public final EditText codeEdit;
    public final EditText nameEdit;
    public final ViewFlipper flipper;
    /**
     * Set by the subclass's setLicense and read when bindings execute; it stays null until a
     * license is set.
     */
    protected Credentials mLicense;

    protected LicenseDataBinding(Object bindingComponent, View root, int localFieldCount, Button activatePean, Button activateValidate, EditText codeEdit, EditText nameEdit,
                                 LinearLayout panel, TableLayout scroll, TextView text1, TextView text2, TextView text3, ViewFlipper flipper) {
        super(bindingComponent, root, localFieldCount);
        this.codeEdit = codeEdit;
        this.nameEdit = nameEdit;
        this.flipper = flipper;
    }

    public abstract void setLicense(Credentials license);

    public Credentials getLicense() {
        return mLicense;
    }

}
