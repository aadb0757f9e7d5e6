/*
 * Shared button listener for the no-location dialog that does nothing.
 */
package com.dalrovia.droidcontrol.schedule

import android.content.DialogInterface

internal object EmptyNoLocationClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
