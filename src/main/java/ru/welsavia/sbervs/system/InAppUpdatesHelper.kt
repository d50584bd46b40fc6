/*
 * Checks whether an app update is available and, if so, starts the immediate in-app update flow.
 * The update info task is requested once, when the helper is built. Each checkForUpdates call adds
 * a listener to that same task and so acts on its first result.
 */
package ru.welsavia.sbervs.system

import android.app.Activity
import android.content.Context

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE
import com.google.android.play.core.install.model.UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
import com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE
import com.google.android.gms.tasks.Task

class InAppUpdatesHelper(context: Context) {

    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(context)
    private val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo

    fun checkForUpdates(activity: Activity) {
        // The flow starts when an update is available or one is already in progress, and the
        // immediate type is allowed. A failed task triggers nothing, since no failure listener is
        // added.
        appUpdateInfoTask.addOnSuccessListener { info ->
            if ((info.updateAvailability() == UPDATE_AVAILABLE ||
                info.updateAvailability() == DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) &&
                info.isUpdateTypeAllowed(IMMEDIATE)
            ) {
                // Request code 0 identifies this flow in the activity's result callback.
                appUpdateManager.startUpdateFlowForResult(
                    info,
                    IMMEDIATE,
                    activity,
                    0
                )
            }
        }
    }
}
