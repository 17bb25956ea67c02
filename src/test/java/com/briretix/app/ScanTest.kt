/*
 * Each test drives the main screen through the shared PatrolTest helpers: it scans a QR payload,
 * waits for the toast the app answers with, and then checks what the test server stored and what
 * the screen lists. Scans that are refused or have no position must leave the server's record
 * empty. A scan queued while offline must reach the server later with its original device time and
 * position.
 */
package com.briretix.app

import com.briretix.app.utils.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScanTest : PatrolTest() {

    @Test
    fun onlineScanIsSentWithThePositionAndListed() {
        val main = guardOnPatrol(-6.175392, 106.827153)
        scan(main, GATE_A)
        waitForToast(main.getString(R.string.scan_success, "Gate A"))

        val saved = server.scans().single()
        assertEquals("Gate A", saved["location_name"])
        assertEquals(-6.175392, saved["latitude"] as Double, 1e-9)
        assertEquals(106.827153, saved["longitude"] as Double, 1e-9)
        // Only the suffix is checked, because each history line starts with the scan time in the
        // hh:mm form that the cooldown test matches.
        waitFor { text(main, R.id.tvHistoryList).endsWith(" - Gate A") }
    }

    @Test
    fun codesThatAreNotCheckpointsNeverReachTheServer() {
        val main = guardOnPatrol()
        scan(main, "CP-01 Gate A")
        waitForToast(main.getString(R.string.invalid_qr))
        // Text that is not a JSON payload and JSON that carries only an id get different messages,
        // and neither is sent.
        scan(main, """{"id":"CP-02"}""")
        waitForToast(main.getString(R.string.missing_fields))
        assertTrue(server.scans().isEmpty())
    }

    @Test
    fun serverConfigSetsTheCooldownAndBothScansAreListed() {
        // The server asks for 90 minutes; the app caps any cooldown at 60.
        serverData("users.json") { it.replace("\"cooldown_minutes\":1", "\"cooldown_minutes\":90") }
        val main = guardOnPatrol()
        scan(main, GATE_A)
        waitForToast(main.getString(R.string.scan_success, "Gate A"))
        // The stored setting keeps the server's 90, and the cap only shows up in the warning
        // below, which reads 60.
        assertEquals(90, ConfigManager(app).getCooldownMinutes())

        scan(main, GATE_A)
        waitForToast(main.getString(R.string.cooldown_warning, 60))
        // The cooldown applies per checkpoint: Gate B goes through right after Gate A was refused,
        // so the server holds two scans, not three.
        scan(main, GATE_B)
        waitForToast(main.getString(R.string.scan_success, "Gate B"))
        assertEquals(listOf("Gate A", "Gate B"), server.scans().map { it["location_name"] })
        waitFor(seen = { text(main, R.id.tvHistoryList) }) {
            text(main, R.id.tvHistoryList).matches(Regex("\\d\\d:\\d\\d - Gate A\n\\d\\d:\\d\\d - Gate B"))
        }
    }

    @Test
    fun scanWithoutAGpsFixIsNotSent() {
        grantLocation()
        shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA)
        // Both permissions are granted, but unlike guardOnPatrol this start supplies no position,
        // so the scan has no fix to attach.
        val main = login()
        scan(main, GATE_A)
        waitForToast(main.getString(R.string.gps_failed))
        assertTrue(server.scans().isEmpty())
    }

    @Test
    fun offlineScanIsQueuedAndSentWhenTheNetworkReturns() {
        val main = guardOnPatrol(-6.3, 106.9)
        setOnline(false)
        scan(main, GATE_A)
        waitForToast(main.getString(R.string.offline_saved))
        waitFor { text(main, R.id.tvPendingCount) == String.format(main.getString(R.string.pending_scans), 1) }
        val queued = pendingScans().single()
        assertTrue(server.scans().isEmpty())

        setOnline(true)
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        // Each registered network callback is told by hand that the active network is available,
        // and that call starts the upload of the queue.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        waitForToast(main.getString(R.string.sync_success, 1))
        val sent = server.scans().single()
        // The queued device time is sent unchanged, so the server records when the scan happened
        // and not when it was synced.
        assertEquals(queued.deviceTime, sent["device_time"])
        assertEquals(-6.3, sent["latitude"] as Double, 1e-9)
        assertEquals(106.9, sent["longitude"] as Double, 1e-9)
        waitFor { main.findViewById<android.view.View>(R.id.tvPendingCount).visibility == android.view.View.GONE }
    }
}
