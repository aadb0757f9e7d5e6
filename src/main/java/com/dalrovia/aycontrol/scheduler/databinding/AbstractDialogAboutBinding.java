/*
 * Declares the data binding base for the about dialog, which holds the AboutInfo model that
 * concrete bindings display.
 */
package com.dalrovia.aycontrol.scheduler.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.dalrovia.droidcontrol.schedule.dialog.AboutInfo;

public abstract class AbstractDialogAboutBinding extends ViewDataBinding {
    protected AboutInfo dialogModel;

    protected AbstractDialogAboutBinding(Object bindingComponent, View view, int localFieldCount) {
        super(bindingComponent, view, localFieldCount);
    }

    /**
     * Implementations store the model and schedule a rebind of the views.
     */
    public abstract void setDialogModel(AboutInfo aboutInfo);
}
