/*
 * Shared do-nothing listener for the try-free button of the welcome dialog.
 */
package com.dalrovia.droidcontrol.schedule

import android.content.DialogInterface

internal object EmptyTryFreeClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
