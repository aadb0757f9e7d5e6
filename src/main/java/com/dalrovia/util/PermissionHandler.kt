/*
 * Checks app permissions against the application context and requests the missing ones, putting a
 * rationale dialog in front of those the system says need an explanation. handlePermissions splits
 * the given permissions into one immediate batch request and one dialog for each rationale case.
 * Confirming a dialog sends a separate request for that single permission through
 * PermissionRetryListener.
 */
package com.dalrovia.util

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.analytics.AppContext
import org.slf4j.LoggerFactory

/**
 * Permission checker and request handler.
 */
object PermissionHandler {
  private val logger = LoggerFactory.getLogger("PermissionHandler")
  private fun launchSystemRequest(activity: Activity, vararg permissions: AppPermission) {
    val permissionNames = ArrayList(permissions.map(AppPermission::getPermission))
    // The request code is the ordinal of the first permission only, so a batch result reports
    // under that one permission's ordinal.
    ActivityCompat.requestPermissions(activity, permissionNames.toTypedArray(), permissions[0].ordinal)
  }

  private fun showRationale(activity: Activity, permission: AppPermission) {
    logger.debug("Showing permission rationale for " + permission)
    UiUtil.showConfirmDialogRes(activity,
      R.string.permission_rationale_title, permission.descriptionResId,
      R.string.positive_label, R.string.negative_label,
      PermissionRetryListener(activity, permission), null)
  }

  fun hasPermission(permission: AppPermission): Boolean {
    return PackageManager.PERMISSION_GRANTED ==
      ContextCompat.checkSelfPermission(AppContext.getContext(), permission.permission)
  }

  fun handlePermissions(activity: Activity, vararg permissions: AppPermission) {
    // Permissions that are neither granted nor need a rationale are requested right away;
    // the others are requested once the user confirms the rationale dialog.
    val requestedPermission = ArrayList<AppPermission>()
    for (permission in permissions) {
      val shouldRequestPermission =
        !hasPermission(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(
          activity, permission.permission)
      if (shouldRequestPermission) {
        requestedPermission += permission
      }
    }

    val permissionsToShowRationales = ArrayList<AppPermission>()
    // This list never overlaps requestedPermission, because that list's condition excludes every
    // permission that needs a rationale. Several dialogs may open, one per entry.
    for (permission in permissions) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.permission)) {
        permissionsToShowRationales += permission
      }
    }
    for (permission in permissionsToShowRationales) {
      showRationale(activity, permission)
    }

    if (requestedPermission.isNotEmpty()) {
      launchSystemRequest(activity, *requestedPermission.toTypedArray())
    }
  }

  private class PermissionRetryListener(private val activity: Activity,
                                        private val permission: AppPermission) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
      // Requests just this one permission, so the request code is its own ordinal.
      launchSystemRequest(activity, permission)
    }
  }
}
