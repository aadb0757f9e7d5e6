/*
 * Shared do-nothing listener for the OK button of the no-connection dialog.
 */
package com.dalrovia.droidcontrol.schedule

import android.content.DialogInterface

internal object EmptyOkClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
