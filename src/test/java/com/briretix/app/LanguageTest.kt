package com.briretix.app

import android.widget.Spinner
import com.briretix.app.utils.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LanguageTest : PatrolTest() {

    private fun choose(main: MainActivity, position: Int): MainActivity {
        main.findViewById<Spinner>(R.id.spinnerLanguage).setSelection(position)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return next(main) as MainActivity
    }

    @Test
    fun spinnerSwitchesTheScreenBetweenEnglishAndIndonesian() {
        val main = login()
        assertEquals("Pindai titik patroli", text(main, R.id.btnScan))

        val english = choose(main, 1)
        assertEquals("en", ConfigManager(app).getLanguage())
        assertEquals("Scan checkpoint", text(english, R.id.btnScan))
        assertEquals("Security Guard", text(english, R.id.tvGuardRole))

        val indonesian = choose(english, 0)
        assertEquals("in", ConfigManager(app).getLanguage())
        assertEquals("Pindai titik patroli", text(indonesian, R.id.btnScan))
    }
}
