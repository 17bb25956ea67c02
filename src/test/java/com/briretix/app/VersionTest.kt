/*
 * Tests of the update check: publish rewrites the version file the test server answers from, and
 * each test watches the dialog a screen shows and whether the scan button is enabled. A forced
 * update must keep scanning off, and the required message on the status line, across new screens
 * until the server stops asking. An optional update can be put off or accepted.
 */
package com.briretix.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class VersionTest : PatrolTest() {

    // The server reads version.json on each request.
    private fun publish(code: Int, force: Boolean) = java.nio.file.Files.writeString(dataDir.resolve("version.json"),
        """{"success":true,"version_code":$code,"version_name":"0.2","download_url":"https://updates.example/patrol-0.2.apk","force_update":$force,"whats_new":"Faster sync"}""")

    private fun dialog(): AlertDialog {
        // The dialog appears only after the server has answered, so this polls until the newest
        // one is showing.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // Running the main looper lets the button's handler finish, for example the preference
        // write or the activity start, before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun scanEnabled(main: MainActivity) = main.findViewById<android.view.View>(R.id.btnScan).isEnabled

    @Test
    fun forcedUpdateBlocksScanningUntilTheServerNoLongerAsks() {
        publish(7, force = true)
        grantLocation()
        val main = login()
        assertEquals(main.getString(R.string.update_mandatory_title), shadowOf(dialog()).title)
        waitFor { !scanEnabled(main) }
        assertEquals(main.getString(R.string.update_required_message), text(main, R.id.tvResult))

        // The next start is blocked before any reply arrives.
        val again = launch(MainActivity::class.java)
        assertFalse(scanEnabled(again))
        // Neither the resume nor a GPS fix takes the message off the status line.
        feedFix(8f)
        assertEquals(main.getString(R.string.update_required_message), text(again, R.id.tvResult))
        // Each screen checks twice (create and resume); all four answers are in before the server changes.
        waitFor { org.robolectric.shadows.ShadowDialog.getShownDialogs().size == 4 }

        // Code 6 draws no dialog at all while 7 does, so the app treats 6 as not newer than
        // itself.
        publish(6, force = false)
        // Clearing the recorded dialogs lets the null check below see only what the new screen
        // shows.
        ShadowAlertDialog.reset()
        val current = launch(MainActivity::class.java)
        waitFor { scanEnabled(current) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun optionalUpdateCanWaitOrBeDownloaded() {
        publish(7, force = false)
        val main = login()
        val offer = dialog()
        assertEquals(main.getString(R.string.update_available_title), shadowOf(offer).title)
        click(offer, DialogInterface.BUTTON_NEGATIVE)
        // Choosing later stores the offered version name, here 0.2, under update_version.
        assertEquals("0.2", prefs().getString("update_version", ""))
        assertTrue(scanEnabled(main))

        val again = launch(MainActivity::class.java)
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        val view = popStarted(again).intent
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://updates.example/patrol-0.2.apk", view.dataString)
    }
}
