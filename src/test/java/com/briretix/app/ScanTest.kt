package com.briretix.app

import org.junit.Assert.assertEquals
import org.junit.Test

class ScanTest : PatrolTest() {

    @Test
    fun onlineScanIsSentWithThePositionAndListed() {
        val main = guardOnPatrol(-6.175392, 106.827153)
        scan(main, """{"id":"CP-01","name":"Gate A"}""")
        waitForToast(main.getString(R.string.scan_success, "Gate A"))

        val saved = server.scans().single()
        assertEquals("Gate A", saved["location_name"])
        assertEquals(-6.175392, saved["latitude"] as Double, 1e-9)
        assertEquals(106.827153, saved["longitude"] as Double, 1e-9)
        waitFor { text(main, R.id.tvHistoryList).endsWith(" - Gate A") }
    }
}
