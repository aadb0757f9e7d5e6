package com.dalrovia.util.databinding;

import android.view.View;
import android.widget.EditText;

import androidx.databinding.ViewDataBinding;

import com.dalrovia.droidcontrol.license.Credentials;

/**
 * Binding of the credentials layout: the account step's email and password fields show the bound
 * credentials.
 */
public abstract class CredentialsBinding extends ViewDataBinding {

    public final EditText editTextCredentialsEmail;
    public final EditText editTextCredentialsPassword;
    /**
     * Set by the subclass in setLicense and read back through getLicense.
     */
    protected Credentials mLicense;

    protected CredentialsBinding(Object bindingComponent, View root, int localFieldCount, EditText editTextCredentialsEmail,
                                 EditText editTextCredentialsPassword) {
        super(bindingComponent, root, localFieldCount);
        this.editTextCredentialsEmail = editTextCredentialsEmail;
        this.editTextCredentialsPassword = editTextCredentialsPassword;
    }

    public abstract void setLicense(Credentials license);

    public Credentials getLicense() {
        return mLicense;
    }
}
