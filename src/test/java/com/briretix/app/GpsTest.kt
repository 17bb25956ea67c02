package com.briretix.app

import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GpsTest : PatrolTest() {

    private fun ready(main: MainActivity, emoji: String, accuracy: String) =
        "✅ ${main.getString(R.string.ready_to_scan)} - $emoji $accuracy"

    @Test
    fun statusLineFollowsTheFixAccuracyBands() {
        grantLocation()
        val main = login()
        assertEquals("📡 ${main.getString(R.string.gps_connecting)}", text(main, R.id.tvResult))
        // Each fix is better than the last, as the app keeps the most accurate one.
        for ((accuracy, emoji) in listOf(80 to "🔴", 50.4f to "🟠", 20.9f to "🟡", 8 to "🟢")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            feedFix(accuracy.toFloat())
            val metres = accuracy.toInt()
            val band = if (metres > 50) R.string.gps_accuracy_poor else R.string.gps_accuracy
            assertEquals(ready(main, emoji, main.getString(band, metres)), text(main, R.id.tvResult))
        }
    }

    @Test
    fun gpsOffIsShownOnTheStatusLine() {
        grantLocation()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val main = login()
        assertEquals(main.getString(R.string.location_disabled), text(main, R.id.tvResult))
    }

    @Test
    fun deniedPermissionIsExplainedAndAGrantStartsTracking() {
        val main = login()
        val request = shadowOf(main).lastRequestedPermission
        val answer = { result: Int -> IntArray(request.requestedPermissions.size) { result } }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer(PackageManager.PERMISSION_DENIED))
        assertEquals(main.getString(R.string.permission_location_required), ShadowToast.getTextOfLatestToast())

        grantLocation()
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer(PackageManager.PERMISSION_GRANTED))
        feedFix(8f)
        assertEquals(ready(main, "🟢", main.getString(R.string.gps_accuracy, 8)), text(main, R.id.tvResult))
    }

    @Test
    fun aScanWaitingForAFixKeepsTrackingPastTheStartsTimeout() {
        grantLocation()
        shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA)
        val main = login()
        // The start waits 30 s for a first fix; the tap asks for one as well, and gets it.
        tap(main, R.id.btnScan)
        feedFix(20f, -6.1, 106.1)
        popStarted(main)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        feedFix(5f, -6.3, 106.9)
        scan(main, GATE_A)
        waitForToast(main.getString(R.string.scan_success, "Gate A"))
        assertEquals(-6.3, server.scans().single()["latitude"] as Double, 1e-9)
    }
}
