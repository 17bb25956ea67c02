/*
 * Serves as the home screen for a logged-in guard. It reads the saved token and profile from the
 * "app_prefs" preferences, keeps GPS tracking running, and opens a QR scanner whose result is sent
 * through PatrolHelper with the best known location. A persisted force-update flag, written by the
 * background version check, gates both the scan button and instantScan, and updateGpsStatus leaves
 * the status line alone while the button is disabled. Pending offline scans are synced on start,
 * after a successful scan and whenever NetworkMonitor fires, with the history list and pending
 * counter refreshed afterwards.
 */
package com.briretix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.briretix.app.managers.CheckVersionHelper
import com.briretix.app.managers.LanguageManager
import com.briretix.app.managers.LocationHelper
import com.briretix.app.managers.PatrolHelper
import com.briretix.app.utils.ConfigManager
import com.briretix.app.utils.NetworkMonitor

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Every view field is lateinit and assigned in initViews after setContentView, so any member that
 * touches a view before onCreate reaches initViews would throw.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val PREFS_NAME = "app_prefs"
        /**
         * Links the scanner activity's result back to onActivityResult; results with any other
         * request code are ignored there.
         */
        private const val SCAN_REQUEST_CODE = 2001
        /**
         * Persisted so a forced-update state survives restarts. checkForceUpdateStatus and
         * instantScan read it, the version-check callbacks write it, and the clear() in logout
         * removes it with everything else.
         */
        private const val KEY_FORCE_UPDATE_REQUIRED = "force_update_required"
    }

    // Managers
    private lateinit var configManager: ConfigManager
    private lateinit var languageManager: LanguageManager
    private lateinit var locationHelper: LocationHelper
    private lateinit var patrolHelper: PatrolHelper

    // UI Components
    private lateinit var tvGuardName: TextView
    private lateinit var tvGuardRole: TextView
    private lateinit var tvResult: TextView
    private lateinit var tvPendingCount: TextView
    private lateinit var tvHistoryTitle: TextView
    private lateinit var tvHistoryList: TextView
    private lateinit var layoutHistory: LinearLayout
    private lateinit var btnScan: Button
    private lateinit var cvScan: CardView
    private lateinit var spinnerLanguage: Spinner
    private lateinit var tvAppVersion: TextView
    private lateinit var ivChangePassword: ImageView
    private lateinit var ivLogout: ImageView

    // Version checker
    private var versionHelper: CheckVersionHelper? = null

    // User Data
    private var token = ""
    /**
     * Guards startContinuousGpsTracking, which is reached both from onCreate and from the
     * permission result.
     */
    private var isGpsTrackingStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize
        configManager = ConfigManager(this)
        languageManager = LanguageManager(this)
        locationHelper = LocationHelper(this)
        patrolHelper = PatrolHelper(this, configManager)

        // The locale is applied before setContentView so the inflated layout resolves strings in
        // the chosen language.
        languageManager.applyLocale(languageManager.getCurrentLanguage())

        setContentView(R.layout.activity_main)

        initViews()
        // Must run before patrolHelper.setToken below, because this is what fills token; otherwise
        // the helper would get the empty initial value.
        loadUserInfo()
        setupListeners()
        setupLanguageSpinner()
        setAppVersion()
        checkForceUpdateStatus()  // Check force update status before starting GPS and sync

        // Initialize location helper
        locationHelper.initialize()

        // Set token to patrol helper
        patrolHelper.setToken(token)

        // Check permissions
        checkPermissions()

        // Process pending scans in background
        updatePendingCount()
        // Both this and updatePendingCount are asynchronous, so the counter shown first may still
        // include scans this sync is about to send; the sync callback refreshes it when at least
        // one succeeds.
        syncPendingScansInBackground()

        // Fetch history
        fetchPatrolHistory()

        // Register connection observer
        registerNetworkCallback()

        // START BACKGROUND GPS ALWAYS
        startContinuousGpsTracking()

        // Check for updates in background AFTER everything else (with token)
        checkForUpdatesInBackground()
    }

    /**
     * On first launch onResume follows onCreate, so these refreshes and the version check run
     * twice then. Afterwards they re-read state that may have changed while another screen, such
     * as the scanner, was in front.
     */
    override fun onResume() {
        super.onResume()
        updatePendingCount()
        fetchPatrolHistory()
        checkForceUpdateStatus()  // Run this check on resume as well
        checkForUpdatesInBackground()
        updateGpsStatus()
    }

    /**
     * Stops location updates and closes any update dialog still shown, so neither outlives the
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationHelper.stopTracking()
        versionHelper?.dismissDialog()
    }

    private fun initViews() {
        tvGuardName = findViewById(R.id.tvGuardName)
        tvGuardRole = findViewById(R.id.tvGuardRole)
        tvResult = findViewById(R.id.tvResult)
        tvPendingCount = findViewById(R.id.tvPendingCount)
        tvHistoryTitle = findViewById(R.id.tvHistoryTitle)
        tvHistoryList = findViewById(R.id.tvHistoryList)
        layoutHistory = findViewById(R.id.layoutHistory)
        btnScan = findViewById(R.id.btnScan)
        cvScan = findViewById(R.id.cvScan)
        spinnerLanguage = findViewById(R.id.spinnerLanguage)
        tvAppVersion = findViewById(R.id.tvAppVersion)
        ivChangePassword = findViewById(R.id.ivChangePassword)
        ivLogout = findViewById(R.id.ivLogout)
    }

    /**
     * Missing keys fall back to an empty name and a non-admin flag, so a profile that was never
     * saved shows a blank name with the guard role.
     */
    private fun loadUserInfo() {
        val sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        token = sharedPref.getString("token", "") ?: ""
        val fullName = sharedPref.getString("full_name", "") ?: ""
        val isAdmin = sharedPref.getBoolean("is_admin", false)

        tvGuardName.text = fullName
        // Only the boolean is_admin flag chooses the label; no other role is distinguished.
        tvGuardRole.text = if (isAdmin) getString(R.string.admin_role) else getString(R.string.guard_role)
    }

    private fun setupListeners() {
        btnScan.setOnClickListener { instantScan() }
        cvScan.setOnClickListener { instantScan() }
        ivChangePassword.setOnClickListener { changePassword() }
        ivLogout.setOnClickListener { logout() }
    }

    private fun setupLanguageSpinner() {
        languageManager.setupLanguageSpinner(spinnerLanguage) {
            languageManager.refreshActivity(this)
        }
    }

    private fun setAppVersion() {
        try {
            // From TIRAMISU on, getPackageInfo takes PackageInfoFlags; older levels use the
            // int-flags overload.
            val packageInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                packageManager.getPackageInfo(packageName, 0)
            }
            val versionName = packageInfo.versionName
            // longVersionCode exists from P; earlier levels only have the int versionCode, widened
            // here to Long so both branches share a type.
            val versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            tvAppVersion.text = "Version: $versionName (rev $versionCode)"
        } catch (e: PackageManager.NameNotFoundException) {
            // Reached only when the package lookup fails, showing fixed text instead of the real
            // version.
            tvAppVersion.text = "Version: 1.3.3"
        }
    }

    // ========== FORCE UPDATE STATUS ==========

    private fun checkForceUpdateStatus() {
        // Reads only the cached flag, with no network call, so the scan state from the last
        // version check is applied at once.
        val sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isForceUpdateRequired = sharedPref.getBoolean(KEY_FORCE_UPDATE_REQUIRED, false)

        // Running this before tracking starts means that, with the flag set, later updateGpsStatus
        // calls return early and the update message stays on screen.
        if (isForceUpdateRequired) {
            // DISABLE SCAN BUTTON if force update is required
            disableScanButton(getString(R.string.update_required_message))
        } else {
            // ENABLE SCAN BUTTON if no force update required
            enableScanButton()
        }
    }

    /**
     * The button and the card both launch a scan, so both are disabled and dimmed together.
     */
    private fun disableScanButton(message: String) {
        btnScan.isEnabled = false
        cvScan.isEnabled = false
        btnScan.alpha = 0.5f
        cvScan.alpha = 0.5f
        tvResult.text = message
    }

    /**
     * Ends by refreshing the status line, which replaces any update-required message left by
     * disableScanButton.
     */
    private fun enableScanButton() {
        btnScan.isEnabled = true
        cvScan.isEnabled = true
        btnScan.alpha = 1.0f
        cvScan.alpha = 1.0f
        // Update GPS status when enabling
        updateGpsStatus()
    }

    // ========== VERSION CHECK IN BACKGROUND ==========

    private fun checkForUpdatesInBackground() {
        val sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The default is an empty string, so a missing token is caught by the isEmpty check below,
        // not by this elvis return.
        val currentToken = sharedPref.getString("token", "") ?: return

        // With no token (for example after logout cleared the preferences), no version check is
        // made and the stored flag keeps its last value.
        if (currentToken.isEmpty()) return

        // Create version helper with token
        versionHelper = CheckVersionHelper(this, currentToken)

        // Each call builds a new helper and replaces the reference, so onDestroy's dismissDialog
        // reaches only the latest helper's dialog.
        versionHelper?.checkForUpdates(object : CheckVersionHelper.VersionCheckListener {
            override fun onUpdateAvailable(versionInfo: CheckVersionHelper.VersionInfo) {
                // SAVE the force update status to SharedPreferences
                versionHelper?.setForceUpdateRequired(versionInfo.forceUpdate)
                // The flag is saved before the UI work so instantScan and the next
                // checkForceUpdateStatus see it even if the dialog is closed.
                sharedPref.edit().putBoolean(KEY_FORCE_UPDATE_REQUIRED, versionInfo.forceUpdate).apply()

                // Dialogs and view changes are posted to the main thread because this listener
                // gives no guarantee which thread it runs on.
                runOnUiThread {
                    if (versionInfo.forceUpdate) {
                        // Show force update dialog and DISABLE SCAN BUTTON
                        versionHelper?.showForceUpdateDialog(this@MainActivity, versionInfo)
                        disableScanButton(getString(R.string.update_required_message))
                    } else {
                        // Show optional update dialog (scan button remains enabled)
                        versionHelper?.showUpdateDialog(this@MainActivity, versionInfo)
                    }
                }
            }

            override fun onNoUpdate() {
                // NO UPDATE - remove force update status and ENABLE SCAN BUTTON
                versionHelper?.setForceUpdateRequired(false)
                sharedPref.edit().putBoolean(KEY_FORCE_UPDATE_REQUIRED, false).apply()
                enableScanButton()
            }

            // The flag is cleared without touching the button, so a button disabled earlier stays
            // disabled until the next checkForceUpdateStatus (for example on resume) reads false
            // and re-enables it.
            override fun onError(message: String) {
                // On error, don't change scan button state, but reset force update flag
                versionHelper?.setForceUpdateRequired(false)
                sharedPref.edit().putBoolean(KEY_FORCE_UPDATE_REQUIRED, false).apply()
            }
        })
    }

    /**
     * The grant or denial arrives in onRequestPermissionsResult, which starts tracking once all
     * are granted.
     */
    private fun checkPermissions() {
        if (!locationHelper.checkLocationPermissions()) {
            locationHelper.requestLocationPermissions(this)
        }
    }

    // ========== CONTINUOUS BACKGROUND GPS TRACKING ==========

    private fun startContinuousGpsTracking() {
        // The flag is set after the GPS and permission checks, so a call that returned early (no
        // permission yet) can start tracking later, and tracking starts once per activity instance.
        if (isGpsTrackingStarted) return

        // The GPS check comes before the permission check, so with GPS off no permission dialog is
        // shown on this call.
        if (!locationHelper.isGpsEnabled()) {
            tvResult.text = getString(R.string.location_disabled)
            Toast.makeText(this, getString(R.string.location_disabled), Toast.LENGTH_LONG).show()
            return
        }

        if (!locationHelper.checkLocationPermissions()) {
            locationHelper.requestLocationPermissions(this)
            return
        }
        isGpsTrackingStarted = true

        // Get first fresh location
        locationHelper.getFreshLocation(
            timeoutMillis = 30000,
            onFirstFix = {
                updateGpsStatus()
            },
            onTimeout = {
                updateGpsStatus()
            },
            onGpsDisabled = {
                tvResult.text = getString(R.string.location_disabled)
            }
        )

        // Continue tracking in background
        locationHelper.continueTracking {
            // Each tracking update refreshes the status line, which is how the accuracy indicator
            // keeps current.
            updateGpsStatus()
        }
    }

    private fun updateGpsStatus() {
        // While scanning is disabled for a forced update, the line keeps the update message.
        if (!btnScan.isEnabled) return
        // The best fix is preferred and the latest fix is the fallback; the same order is used in
        // instantScan and processScanResultAndReturn.
        val location = locationHelper.bestLocation ?: locationHelper.currentLocation

        val message = if (location == null && !locationHelper.isGpsEnabled()) {
            // With GPS off the line says so, rather than claiming to connect.
            getString(R.string.location_disabled)
        } else if (location == null) {
            "📡 ${getString(R.string.gps_connecting)}"
        } else {
            // Accuracy in metres is truncated, not rounded: 14.8 becomes 14, which falls in the
            // yellow band.
            val accuracy = location.accuracy.toInt()
            // Bands are inclusive upper bounds: 10 is green, 11 to 20 yellow, 21 to 50 orange,
            // anything above 50 red.
            val signalEmoji = when {
                accuracy <= 10 -> "🟢"
                accuracy <= 20 -> "🟡"
                accuracy <= 50 -> "🟠"
                else -> "🔴"
            }
            // The first three branches give the same text; only accuracies above 50 switch to the
            // poor-accuracy string, so 60 m shows red with the poor message.
            val accuracyMsg = when {
                accuracy <= 10 -> getString(R.string.gps_accuracy, accuracy)
                accuracy <= 20 -> getString(R.string.gps_accuracy, accuracy)
                accuracy <= 50 -> getString(R.string.gps_accuracy, accuracy)
                else -> getString(R.string.gps_accuracy_poor, accuracy)
            }
            "✅ ${getString(R.string.ready_to_scan)} - $signalEmoji $accuracyMsg"
        }
        tvResult.text = message
    }

    // ========== PENDING SYNC IN BACKGROUND ==========

    private fun syncPendingScansInBackground() {
        // The sync runs on the IO dispatcher; its callback's first value is the number of scans
        // sent, and the second is ignored.
        GlobalScope.launch(Dispatchers.IO) {
            patrolHelper.syncPendingScans { success, _ ->
                runOnUiThread {
                    // A sync that sends nothing leaves the screen as it was; only one that sends
                    // at least one scan shows a toast and refreshes history and count.
                    if (success > 0) {
                        Toast.makeText(this@MainActivity,
                            getString(R.string.sync_success, success),
                            Toast.LENGTH_SHORT).show()
                        fetchPatrolHistory()
                        updatePendingCount()
                    }
                }
            }
        }
    }

    // ========== INSTANT SCANNER ==========

    private fun instantScan() {
        // Check if force update is required before allowing scan
        val sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The stored flag is checked again here rather than relying only on the disabled button.
        val isForceUpdateRequired = sharedPref.getBoolean(KEY_FORCE_UPDATE_REQUIRED, false)

        if (isForceUpdateRequired) {
            tvResult.text = getString(R.string.update_required_message)
            Toast.makeText(this, getString(R.string.update_required_to_continue), Toast.LENGTH_LONG).show()
            return
        }

        val location = locationHelper.bestLocation ?: locationHelper.currentLocation

        // With no fix yet, it waits up to 5 s; the scanner opens on either a fix or a timeout, and
        // processScanResultAndReturn checks the location again before sending.
        if (location == null) {
            tvResult.text = getString(R.string.gps_waiting)
            Toast.makeText(this, getString(R.string.gps_waiting), Toast.LENGTH_LONG).show()
            locationHelper.getFreshLocation(
                timeoutMillis = 5000,
                onFirstFix = { openScanner() },
                onTimeout = { openScanner() },
                onGpsDisabled = { tvResult.text = getString(R.string.location_disabled) }
            )
            return
        }

        val now = System.currentTimeMillis()
        val ageMs = now - location.time
        // Fixes older than 10 s count as stale: a fix taken 12 s ago gives ageMs 12000, so a fresh
        // fix is requested before the scanner opens.
        if (ageMs > 10000) {
            tvResult.text = getString(R.string.gps_signal_lost)
            locationHelper.getFreshLocation(
                timeoutMillis = 5000,
                onFirstFix = { openScanner() },
                onTimeout = { openScanner() },
                onGpsDisabled = { tvResult.text = getString(R.string.location_disabled) }
            )
            return
        }

        val accuracy = location.accuracy.toInt()
        // Shows the truncated accuracy of the fix that passed the freshness check.
        tvResult.text = getString(R.string.gps_ready_opening, accuracy)
        openScanner()
    }

    /**
     * Uses the request code so the result is routed to onActivityResult.
     */
    private fun openScanner() {
        startActivityForResult(
            Intent(this, MLKitScannerActivity::class.java),
            SCAN_REQUEST_CODE
        )
    }

    private fun changePassword() {
        startActivity(Intent(this, ChangePasswordActivity::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SCAN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK with a non-empty SCAN_RESULT extra is processed; a cancel or an
                // empty result just restores the GPS status line.
                val qrData = data?.getStringExtra("SCAN_RESULT")
                if (!qrData.isNullOrEmpty()) {
                    processScanResultAndReturn(qrData)
                } else {
                    updateGpsStatus()
                }
            } else {
                updateGpsStatus()
            }
        }
    }

    private fun processScanResultAndReturn(qrData: String) {
        // The location is read again at send time, so it may be newer than the one instantScan
        // checked before opening the scanner.
        val location = locationHelper.bestLocation ?: locationHelper.currentLocation

        if (location == null) {
            tvResult.text = getString(R.string.gps_failed)
            Toast.makeText(this, getString(R.string.gps_failed), Toast.LENGTH_LONG).show()
            updateGpsStatus()
            return
        }

        val accuracy = location.accuracy.toInt()
        tvResult.text = getString(R.string.sending_scan, accuracy)

        // On success, the remaining offline scans are synced too; an offline save only refreshes
        // the counter, since nothing reached the server and history would not change.
        patrolHelper.processScanResult(
            qrData, location,
            onSuccess = { message ->
                tvResult.text = message
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                updateGpsStatus()
                fetchPatrolHistory()
                updatePendingCount()
                syncPendingScansInBackground()
            },
            onError = { error ->
                tvResult.text = error
                Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                updateGpsStatus()
            },
            onOfflineSave = {
                tvResult.text = getString(R.string.offline_saved)
                Toast.makeText(this, getString(R.string.offline_saved), Toast.LENGTH_SHORT).show()
                updateGpsStatus()
                updatePendingCount()
            }
        )
    }

    // ========== PENDING COUNT ==========

    private fun updatePendingCount() {
        // The count arrives in a callback and the view update is posted to the main thread; a zero
        // count hides the counter.
        patrolHelper.getPendingCount { count ->
            runOnUiThread {
                if (count > 0) {
                    val message = String.format(getString(R.string.pending_scans), count)
                    tvPendingCount.text = message
                    tvPendingCount.visibility = View.VISIBLE
                } else {
                    tvPendingCount.visibility = View.GONE
                }
            }
        }
    }

    // ========== PATROL HISTORY ==========

    private fun fetchPatrolHistory() {
        // With no network the fetch is skipped and any list already shown stays.
        if (!NetworkMonitor.isNetworkAvailable(this)) return

        GlobalScope.launch(Dispatchers.IO) {
            var connection: java.net.HttpURLConnection? = null
            try {
                val url = java.net.URL("https://patrol.example/api/get_patrol_history.php")
                connection = url.openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "GET"
                // The stored token is sent as a header; if it is empty the request is still made.
                connection.setRequestProperty("X-API-Token", token)
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                // A non-200 response, or a body whose success is false, leaves the shown history
                // untouched.
                if (connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                    val responseText = connection.inputStream.bufferedReader().readText()
                    val json = JSONObject(responseText)

                    if (json.optBoolean("success", false)) {
                        val dataArray = json.optJSONArray("data")
                        val historyList = ArrayList<String>()

                        if (dataArray != null && dataArray.length() > 0) {
                            for (i in 0 until dataArray.length()) {
                                val item = dataArray.getJSONObject(i)
                                val time = item.optString("scan_time", "")
                                val location = item.optString("location_name", "")
                                // The raw scan_time is the default, so a value that is not in
                                // yyyy-MM-dd HH:mm:ss form is shown unchanged; a parsable one is
                                // cut to its HH:mm part.
                                var formattedTime = time
                                try {
                                    // New formatter objects are made per item inside this
                                    // coroutine, so no SimpleDateFormat is shared across threads.
                                    val scanTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                    val scanDate = scanTimeFormat.parse(time)
                                    val localFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                                    if (scanDate != null) formattedTime = localFormat.format(scanDate)
                                } catch (e: Exception) {}
                                historyList.add("$formattedTime - $location")
                            }
                        }

                        // Views are changed only after switching to the main dispatcher.
                        withContext(Dispatchers.Main) {
                            if (historyList.isNotEmpty()) {
                                tvHistoryTitle.visibility = View.VISIBLE
                                layoutHistory.visibility = View.VISIBLE
                                tvHistoryList.text = historyList.joinToString("\n")
                            } else {
                                tvHistoryTitle.visibility = View.GONE
                                layoutHistory.visibility = View.GONE
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, including malformed JSON, is only logged, and the screen keeps its
                // previous history.
                e.printStackTrace()
            } finally {
                // Runs on every path, including exceptions, so the connection is always released.
                connection?.disconnect()
            }
        }
    }

    // ========== NETWORK CALLBACK ==========

    private fun registerNetworkCallback() {
        // Every time the monitor fires, a new sync is started, so several notifications in a row
        // can start several syncs.
        NetworkMonitor.registerCallback(this) {
            runOnUiThread {
                syncPendingScansInBackground()
            }
        }
    }

    // ========== LOGOUT ==========

    private fun logout() {
        // Tracking stops at once, but the preferences are cleared and the login screen opened only
        // when patrolHelper.logout calls back.
        locationHelper.stopTracking()
        patrolHelper.logout {
            // clear() wipes every key in app_prefs, including the token, the profile and the
            // force-update flag.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().clear().apply()
            val intent = Intent(this, LoginActivity::class.java)
            // These flags clear the task, so pressing back from the login screen cannot return to
            // this activity.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    // ========== PERMISSIONS ==========

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Tracking starts only when every requested permission is granted; any denial shows a
        // toast, and the next start attempt asks again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationHelper.handlePermissionResult(
            requestCode, grantResults,
            onAllGranted = {
                startContinuousGpsTracking()
            },
            onDenied = {
                Toast.makeText(this, getString(R.string.permission_location_required), Toast.LENGTH_LONG).show()
            }
        )
    }
}
