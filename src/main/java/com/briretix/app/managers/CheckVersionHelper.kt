/*
 * Checks a remote JSON endpoint for a newer build, reports the result through a caller-supplied
 * listener, and shows update dialogs in an activity. checkForUpdates sends the request on the IO
 * dispatcher and delivers results on the main thread, and the VersionInfo passed to
 * onUpdateAvailable is the same type both dialog methods take. Pending-update state is kept in the
 * "app_prefs" shared preferences: the optional dialog's LATER button writes it, and a check that
 * finds no newer build clears it. Both dialogs share currentDialog, so opening one dismisses any
 * dialog still showing.
 */
package com.briretix.app.managers

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.edit
import androidx.core.net.toUri
import com.briretix.app.R
import com.briretix.app.utils.NetworkMonitor
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The token is sent unchanged as the X-API-Token request header on every version check.
 */
class CheckVersionHelper(
    private val context: Context,
    private val token: String
) {

    /**
     * Built from the server JSON, and any missing key takes a default: success true, versionCode
     * 1, versionName "1.0.0", an empty downloadUrl and whatsNew, and forceUpdate false.
     */
    data class VersionInfo(
        val success: Boolean,
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val forceUpdate: Boolean,
        val whatsNew: String
    )

    /**
     * Results arrive on the main thread, except the no-network error, which is reported
     * synchronously on the thread that called checkForUpdates.
     */
    interface VersionCheckListener {
        fun onUpdateAvailable(versionInfo: VersionInfo)
        fun onNoUpdate()
        fun onError(message: String)
    }
    /**
     * Held only in memory, so a new instance starts at false whatever was set before.
     */
    private var forceUpdateRequired = false

    /**
     * The dialog currently on screen. A button press or dismissDialog sets it back to null.
     */
    private var currentDialog: android.app.AlertDialog? = null
    private var currentActivity: android.app.Activity? = null

    companion object {

        private const val CURRENT_VERSION_NAME = "0.1"
        
        /**
         * The build number compared against the server's version_code, fixed here rather than read
         * from package info.
         */
        private const val CURRENT_VERSION_CODE = 6

        private const val PREFS_NAME = "app_prefs"

        private const val KEY_UPDATE_AVAILABLE = "update_available"

        private const val KEY_UPDATE_VERSION = "update_version"

        private const val KEY_UPDATE_VERSION_CODE = "update_version_code"
    }

    fun getCurrentVersionName(): String {
        return CURRENT_VERSION_NAME
    }

    /**
     * Get current app version from package info (for display purposes)
     */
    fun getCurrentVersionWithRevision(): String {
        // Uses the PackageInfoFlags overload from API 33 and longVersionCode from API 28,
        // producing text such as "1.2 (rev 14)". Any exception falls back to the bare constant
        // name without a revision.
        return try {
            val packageInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, android.content.pm.PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            val versionName = packageInfo.versionName
            val versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            "$versionName (rev $versionCode)"
        } catch (_: Exception) { CURRENT_VERSION_NAME }
    }

    fun saveUpdateFlag(versionInfo: VersionInfo) {

        // The androidx edit extension applies asynchronously by default, so the write is not on
        // disk when this returns.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {

            putBoolean(KEY_UPDATE_AVAILABLE, true)

            putString(KEY_UPDATE_VERSION, versionInfo.versionName)

            putInt(KEY_UPDATE_VERSION_CODE, versionInfo.versionCode)

        }

    }

    fun isUpdateAvailable(): Boolean {

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            .getBoolean(KEY_UPDATE_AVAILABLE, false)

    }

    fun clearUpdateFlag() {

        // Resets the values rather than removing the keys, so after a clear
        // getPendingUpdateVersion returns "", the same as when nothing was ever saved.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {

            putBoolean(KEY_UPDATE_AVAILABLE, false)

            putString(KEY_UPDATE_VERSION, "")

            putInt(KEY_UPDATE_VERSION_CODE, 0)

        }

    }

    fun getPendingUpdateVersion(): String {

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            .getString(KEY_UPDATE_VERSION, "") ?: ""

    }

    fun setForceUpdateRequired(required: Boolean) {

        forceUpdateRequired = required

    }

    fun isForceUpdateRequired(): Boolean {

        return forceUpdateRequired

    }

    fun checkForUpdates(listener: VersionCheckListener) {

        // Check network before making request

        if (!NetworkMonitor.isNetworkAvailable(context)) {

            // Returns before any coroutine starts, so no request is made and this error is the
            // only callback.
            listener.onError(context.getString(R.string.no_internet_login))

            return

        }



        // The method returns at once, and every later callback comes from this coroutine.
        GlobalScope.launch(Dispatchers.IO) {

            var connection: HttpURLConnection? = null

            try {

                // Send the API token with the request

                val url = URL("https://updates.example/api/version.json")

                connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"

                connection.setRequestProperty("X-API-Token", token)

                // Connect and read each time out after 10 seconds. A timeout throws and ends in
                // the catch block below.
                connection.connectTimeout = 10000

                connection.readTimeout = 10000



                val responseCode = connection.responseCode



                // Any code other than 200 is reported as, for example, "Failed to check version:
                // 503", and the body is not read.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    val response = connection.inputStream.bufferedReader().readText()

                    val json = org.json.JSONObject(response)



                    // Malformed JSON throws here and is reported through onError. A response with
                    // no version_code gets 1, so it is treated as having no update.
                    val versionInfo = VersionInfo(

                        success = json.optBoolean("success", true),

                        versionCode = json.optInt("version_code", 1),

                        versionName = json.optString("version_name", "1.0.0"),

                        downloadUrl = json.optString("download_url", ""),

                        forceUpdate = json.optBoolean("force_update", false),

                        whatsNew = json.optString("whats_new", "")

                    )



                    // Only show update if there is a higher version code

                    if (versionInfo.versionCode > CURRENT_VERSION_CODE) {

                        // The test is strictly greater: a server code of 7 reports an update,
                        // while 6 or lower clears the stored flag and reports no update.
                        withContext(Dispatchers.Main) {

                            listener.onUpdateAvailable(versionInfo)

                        }

                    } else {

                        // Runs on the IO thread before the callback, so the preferences already
                        // show no pending update when onNoUpdate runs.
                        clearUpdateFlag()

                        withContext(Dispatchers.Main) {

                            listener.onNoUpdate()

                        }

                    }

                } else {

                    withContext(Dispatchers.Main) {

                        listener.onError("Failed to check version: $responseCode")

                    }

                }

            } catch (e: Exception) {

                withContext(Dispatchers.Main) {

                    // Covers network, stream and parse failures. A null exception message falls
                    // back to the generic server error string.
                    listener.onError(e.message ?: context.getString(R.string.error_server))

                }

            } finally {

                // Runs on every path, including the error paths, after the callback has returned.
                connection?.disconnect()

            }

        }

    }



    /**
     * Shows an optional update prompt with two choices. Only LATER records the pending update.
     */
    fun showUpdateDialog(activity: android.app.Activity, versionInfo: VersionInfo) {

        currentActivity = activity



        // Prevent multiple dialogs

        if (currentDialog != null) {

            // Replaces the earlier dialog so two update prompts never stack.
            currentDialog?.dismiss()

        }



        val builder = android.app.AlertDialog.Builder(activity)

        builder.setTitle(context.getString(R.string.update_available_title))

        // Back presses and outside taps do not close the dialog, so the user must choose a button.
        builder.setCancelable(false)



        // Show current and new version with revision

        val currentVersion = getCurrentVersionWithRevision()

        val newVersion = "${versionInfo.versionName} (rev ${versionInfo.versionCode})"

        val message = if (versionInfo.whatsNew.isNotEmpty()) {

            "Current version: $currentVersion\n\nNew version: $newVersion\n\nWhat's New:\n${versionInfo.whatsNew}\n\nPlease download and install the update to continue using the app."

        } else {

            "Current version: $currentVersion\n\nNew version: $newVersion\n\nPlease download and install the update to continue using the app."

        }



        builder.setMessage(message)



        builder.setPositiveButton("DOWNLOAD NOW") { dialog, _ ->

            dialog.dismiss()

            currentDialog = null

            openBrowserToDownloadPage(activity, versionInfo.downloadUrl)

        }



        builder.setNegativeButton("LATER") { dialog, _ ->

            dialog.dismiss()

            currentDialog = null

            // Makes isUpdateAvailable return true until a later check finds no newer build and
            // clears the flag.
            saveUpdateFlag(versionInfo)

            Toast.makeText(

                activity,

                "Please update to continue using the app",

                Toast.LENGTH_LONG

            ).show()

        }



        currentDialog = builder.show()

    }



    /**
     * The mandatory variant has no negative button and cannot be cancelled. It closes only through
     * DOWNLOAD NOW or dismissDialog, and nothing here shows it again after the browser opens.
     */
    fun showForceUpdateDialog(activity: android.app.Activity, versionInfo: VersionInfo) {

        currentActivity = activity



        // Prevent multiple dialogs

        if (currentDialog != null) {

            currentDialog?.dismiss()

        }



        val builder = android.app.AlertDialog.Builder(activity)

        builder.setTitle(context.getString(R.string.update_mandatory_title))

        builder.setCancelable(false)



        // Show current and new version with revision

        val currentVersion = getCurrentVersionWithRevision()

        val newVersion = "${versionInfo.versionName} (rev ${versionInfo.versionCode})"

        val message = if (versionInfo.whatsNew.isNotEmpty()) {

            "Current version: $currentVersion\n\nNew version: $newVersion (REQUIRED)\n\nWhat's New:\n${versionInfo.whatsNew}\n\nYou must update to continue using the app."

        } else {

            "Current version: $currentVersion\n\nNew version: $newVersion (REQUIRED)\n\nYou must update to continue using the app."

        }



        builder.setMessage(message)



        builder.setPositiveButton("DOWNLOAD NOW") { dialog, _ ->

            dialog.dismiss()

            currentDialog = null

            openBrowserToDownloadPage(activity, versionInfo.downloadUrl)

        }



        currentDialog = builder.show()

    }



    /**
     * An empty URL shows a toast instead of launching anything. Failures while starting the
     * activity, such as no app able to handle the link, are caught and shown as a toast.
     */
    private fun openBrowserToDownloadPage(activity: android.app.Activity, downloadUrl: String) {

        try {

            if (downloadUrl.isNotEmpty()) {

                // Open browser to download page

                val intent = Intent(Intent.ACTION_VIEW, downloadUrl.toUri())

                // Launches the viewer in a new task rather than on top of this activity's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                activity.startActivity(intent)

            } else {

                Toast.makeText(

                    activity,

                    "Download URL not available. Please check back later.",

                    Toast.LENGTH_LONG

                ).show()

            }

        } catch (_: Exception) {

            Toast.makeText(

                activity,

                "Cannot open browser. Please go to the download page manually.",

                Toast.LENGTH_LONG

            ).show()

        }

    }



    /**
     * Lets the host close whichever dialog is showing, for example when the activity is finishing.
     */
    fun dismissDialog() {

        currentDialog?.dismiss()

        currentDialog = null

    }



    /**
     * Returns the fixed constant used in the comparison, not the installed package's version code.
     */
    fun getCurrentVersionCode(): Int = CURRENT_VERSION_CODE

}
