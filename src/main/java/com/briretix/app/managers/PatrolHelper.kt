/*
 * Turns scanned QR text into patrol check-ins. The text must be JSON with an id and a name, and a
 * repeat scan of the same location is refused while it is inside a cooldown window that is tracked
 * in a local recent-scan table. An accepted scan is posted to the server when the network is up,
 * or queued in a pending-scan table when it is not. syncPendingScans later replays that queue one
 * row at a time, and logout empties both tables. setToken should be called first, because every
 * request sends the stored token as a header, and all result callbacks run on the main dispatcher.
 */
package com.briretix.app.managers

import android.content.Context
import android.location.Location
import com.google.gson.Gson
import com.briretix.app.R
import com.briretix.app.database.AppDatabase
import com.briretix.app.database.PendingScanEntity
import com.briretix.app.database.RecentScanEntity
import com.briretix.app.models.AppConfig
import com.briretix.app.utils.ConfigManager
import com.briretix.app.utils.NetworkMonitor
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The configManager both supplies the cooldown length and receives any new config that the server
 * returns with a successful scan.
 */
class PatrolHelper(
    private val context: Context,
    private val configManager: ConfigManager
) {
    private val database = AppDatabase.getDatabase(context)
    private val gson = Gson()
    /**
     * Read at the moment each request is built, so a token set later is used by later requests
     * only.
     */
    private var token = ""
    // Max cooldown limit in minutes
    private val MAX_COOLDOWN_MINUTES =  60
    
    // Flag to prevent concurrent sync operations
    private var isSyncing = false

    fun setToken(authToken: String) { token = authToken }
    
    // Calculate effective cooldown in milliseconds (capped at MAX_COOLDOWN_MINUTES)
    private fun getEffectiveCooldownMillis(): Long {
        val cooldownMinutes = configManager.getCooldownMinutes()
        // Caps the configured value, e.g. a configured 90 minutes becomes 60, while 15 stays 15.
        val effectiveMinutes = minOf(cooldownMinutes, MAX_COOLDOWN_MINUTES)
        // 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms, and 15 minutes gives 900,000 ms.
        return effectiveMinutes * 60 * 1000L
    }
    
    // Check if enough time has passed since last scan (offline cooldown check)
    private suspend fun isInCooldown(locationId: String): Boolean {
        // Cleanup old entries first
        cleanupOldScans()
        
        // The cutoff sits one window before now, e.g. with a 30-minute window at 12:00 the cutoff
        // is 11:30, and hasRecentScan compares stored scan times against it.
        val cooldownMillis = getEffectiveCooldownMillis()
        val cutoffTime = System.currentTimeMillis() - cooldownMillis
        return database.recentScanDao().hasRecentScan(locationId, cutoffTime)
    }
    
    // Cleanup entries older than cooldown period
    private suspend fun cleanupOldScans() {
        val cooldownMillis = getEffectiveCooldownMillis()
        val cutoffTime = System.currentTimeMillis() - cooldownMillis
        // Pruning with the same cutoff keeps in the table only scans that can still block a
        // repeat, so getLastScanTime reads from live rows.
        database.recentScanDao().deleteOldScans(cutoffTime)
    }
    
    // Record scan for offline cooldown tracking
    private suspend fun recordScanForCooldown(locationId: String, locationName: String) {
        // Stamped with the current time, which later drives both the cooldown check and the
        // remaining-minutes message.
        database.recentScanDao().insert(
            RecentScanEntity(
                locationId = locationId,
                locationName = locationName,
                scannedAt = System.currentTimeMillis()
            )
        )
    }

    fun processScanResult(
        qrData: String,
        currentLocation: Location?,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
        onOfflineSave: () -> Unit
    ) {
        try {
            // Non-JSON text throws here and reaches the catch below, which reports invalid_qr;
            // optString turns a missing key into the empty default.
            val json = JSONObject(qrData)
            val locationId = json.optString("id", "")
            val locationName = json.optString("name", "")
            // Both fields are required, and this error is reported on the caller's thread before
            // any coroutine is launched.
            if (locationId.isEmpty() || locationName.isEmpty()) {
                onError(context.getString(R.string.missing_fields))
                return
            }
            // The database reads run on IO, and the outcome is decided on Main, where the
            // callbacks are invoked.
            GlobalScope.launch(Dispatchers.IO) {
                val inCooldown = isInCooldown(locationId)
                // Falls back to 0L when no row exists, but the value is only used when inCooldown
                // is true.
                val lastScanAt = database.recentScanDao().getLastScanTime(locationId) ?: 0L
                withContext(Dispatchers.Main) {
                    // Example: with a 30-minute window and the last scan 10 min 20 s ago,
                    // 1,180,000 ms remain; adding 59,999 and dividing by 60,000 gives 20 minutes.
                    if (inCooldown) {
                        // Whole minutes left since the last scan, rounded up.
                        val remainingMinutes = (lastScanAt + getEffectiveCooldownMillis() - System.currentTimeMillis() + 59999) / (60 * 1000)
                        onError(context.getString(R.string.cooldown_warning, remainingMinutes.toInt()))
                        return@withContext
                    }
                    // Without a fix the scan is still sent, with 0.0 for both coordinates.
                    val lat = currentLocation?.latitude ?: 0.0
                    val lng = currentLocation?.longitude ?: 0.0
                    // Formatted in device local time with no zone in the string.
                    val deviceTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                    val scanData = mapOf(
                        "location_id" to locationId, "location_name" to locationName,
                        "latitude" to lat, "longitude" to lng, "device_time" to deviceTime
                    )
                    // The cooldown row is recorded only after a server success, or when the scan
                    // is queued offline, so a failed online attempt does not block a retry.
                    if (NetworkMonitor.isNetworkAvailable(context)) {
                        sendScanToServer(scanData, locationId, locationName, onSuccess, onError)
                    } else {
                        saveScanOffline(locationId, locationName, lat, lng, deviceTime, onOfflineSave)
                    }
                }
            }
        } catch (e: Exception) {
            onError(context.getString(R.string.invalid_qr))
        }
    }

    private fun sendScanToServer(
        scanData: Map<String, Any>,
        locationId: String,
        locationName: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Network I/O runs in its own IO coroutine, because this method is called from the Main
        // block above.
        GlobalScope.launch(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("https://scanserver.example/api/save_patrol.php")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("X-API-Token", token)
                connection.doOutput = true
                // Both connecting and reading are limited to 15 seconds, and exceeding either
                // throws into the catch, which reports error_server.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                val jsonData = gson.toJson(scanData)
                // The use block closes the writer, and with it the request body, before the
                // response code is read.
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(jsonData)
                    writer.flush()
                }

                // Any non-200 status reads the error body instead, and a missing body becomes
                // "{}", which parses with success false and yields the scan_failed text.
                val response = if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.bufferedReader().readText()
                } else {
                    connection.errorStream?.bufferedReader()?.readText() ?: "{}"
                }

                withContext(Dispatchers.Main) {
                    // A response that is not JSON throws out of this block to the outer catch, so
                    // it is reported as error_server.
                    val json = JSONObject(response)
                    if (json.optBoolean("success", false)) {
                        // Record scan for offline cooldown tracking (runs in IO context)
                        launch(Dispatchers.IO) {
                            recordScanForCooldown(locationId, locationName)
                        }
                        
                        val message = String.format(context.getString(R.string.scan_success), locationName)
                        onSuccess(message)
                        // Server-sent config is saved after onSuccess, so a new cooldown applies
                        // from the next scan onward.
                        if (json.has("config")) {
                            val configStr = json.getJSONObject("config").toString()
                            val config = gson.fromJson(configStr, AppConfig::class.java)
                            configManager.saveConfig(config)
                        }
                    } else {
                        onError(json.optString("message", context.getString(R.string.scan_failed)))
                    }
                }
            } catch (e: Exception) {
                // Any exception is reported as the same error_server message.
                withContext(Dispatchers.Main) {
                    onError(context.getString(R.string.error_server))
                }
            } finally {
                connection?.disconnect()
            }
        }
    }

    private fun saveScanOffline(
        locationId: String,
        locationName: String,
        latitude: Double,
        longitude: Double,
        deviceTime: String,
        onOfflineSave: () -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            // Record for offline cooldown tracking first
            recordScanForCooldown(locationId, locationName)
            
            // Then save to pending scans for later sync
            database.pendingScanDao().insert(
                PendingScanEntity(
                    locationId = locationId,
                    locationName = locationName,
                    latitude = latitude,
                    longitude = longitude,
                    deviceTime = deviceTime
                )
            )
            // Runs only after both inserts have finished.
            withContext(Dispatchers.Main) { onOfflineSave() }
        }
    }

    fun syncPendingScans(onSyncComplete: (successCount: Int, failCount: Int) -> Unit) {
        // Prevent concurrent sync operations using flag
        if (isSyncing) {
            // Returns without calling onSyncComplete, as do the offline and empty-queue paths.
            return
        }
        
        if (!NetworkMonitor.isNetworkAvailable(context)) {
            return
        }
        
        isSyncing = true
        
        GlobalScope.launch(Dispatchers.IO) {
            val pendingScans = database.pendingScanDao().getAllPendingScans()
            if (pendingScans.isEmpty()) {
                // The flag is cleared here too, so a later call can run.
                isSyncing = false
                return@launch
            }
            
            var successCount = 0
            var failCount = 0
            
            // Scans are sent one after another, each on its own connection, and a failure on one
            // does not stop the rest.
            pendingScans.forEach { pendingScan ->
                var connection: HttpURLConnection? = null
                try {
                    val scanData = mapOf(
                        "location_id" to pendingScan.locationId,
                        "location_name" to pendingScan.locationName,
                        "latitude" to pendingScan.latitude,
                        "longitude" to pendingScan.longitude,
                        "device_time" to pendingScan.deviceTime
                    )
                    
                    val url = URL("https://scanserver.example/api/save_patrol.php")
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("X-API-Token", token)
                    connection.doOutput = true
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    
                    val jsonData = gson.toJson(scanData)
                    OutputStreamWriter(connection.outputStream).use { writer ->
                        writer.write(jsonData)
                        writer.flush()
                    }
                    
                    // Uses the same status and error-body handling as sendScanToServer.
                    val response = if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        connection.inputStream.bufferedReader().readText()
                    } else {
                        connection.errorStream?.bufferedReader()?.readText() ?: "{}"
                    }
                    
                    val json = JSONObject(response)
                    // Only rows the server accepts leave the queue, and the rest stay for the next
                    // sync.
                    if (json.optBoolean("success", false)) {
                        // Delete from database after successful sync
                        database.pendingScanDao().delete(pendingScan)
                        successCount++
                    } else {
                        // Check if it's "already scanned" error - can be deleted
                        val message = json.optString("message", "")
                        // The server already holds this scan, so the row is removed and counted as
                        // a success rather than retried forever.
                        if (message.contains("already scanned", ignoreCase = true)) {
                            database.pendingScanDao().delete(pendingScan)
                            successCount++
                        } else {
                            failCount++
                        }
                    }
                } catch (e: Exception) {
                    // Network or parse errors leave the row queued and count as a failure.
                    failCount++
                } finally {
                    connection?.disconnect()
                }
            }
            
            withContext(Dispatchers.Main) {
                onSyncComplete(successCount, failCount)
            }
            // Cleared only after the callback has been dispatched to Main.
            isSyncing = false
        }
    }

    /**
     * The row count is read on IO, and the result is delivered on Main.
     */
    fun getPendingCount(onCountReceived: (Int) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            val count = database.pendingScanDao().getCount()
            withContext(Dispatchers.Main) { onCountReceived(count) }
        }
    }

    fun logout(onComplete: () -> Unit) {
        // The server logout is best-effort: its errors are swallowed, and the local cleanup below
        // runs either way.
        GlobalScope.launch(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("https://scanserver.example/api/logout.php")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("X-API-Token", token)
                connection.connectTimeout = 5000
                // Reading the response code sends the request; connect() alone does not.
                connection.responseCode
            } catch (e: Exception) {
            } finally {
                connection?.disconnect()
            }
            
            // Clears the offline queue and the cooldown history, so the next session starts with
            // neither, including any scans that were never synced.
            database.pendingScanDao().deleteAll()
            database.recentScanDao().deleteAll()
            withContext(Dispatchers.Main) { onComplete() }
        }
    }
}
