package com.briretix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : PatrolTest() {

    @Test
    fun launcherOpensTheLoginScreen() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java)
        val screen = launch(type, intent)
        assertEquals(LoginActivity::class.java, screen.javaClass)
        assertEquals(screen.getString(R.string.login_button), text(screen, R.id.btnLogin))
    }

    @Test
    fun wrongPasswordStaysAndRightOneShowsTheGuard() {
        val login = launch(LoginActivity::class.java)
        type(login, R.id.etUsername, "budi")
        type(login, R.id.etPassword, "wrong")
        tap(login, R.id.btnLogin)
        waitFor { text(login, R.id.tvError).isNotEmpty() }
        assertEquals("Invalid username or password", text(login, R.id.tvError))

        val main = login()
        assertEquals("Budi Santoso", text(main, R.id.tvGuardName))
        assertEquals(main.getString(R.string.guard_role), text(main, R.id.tvGuardRole))
        assertEquals("Version: 0.1 (rev 6)", text(main, R.id.tvAppVersion))
    }

    @Test
    fun emptyFieldOrNoNetworkStopsTheLoginBeforeAnyRequest() {
        val login = launch(LoginActivity::class.java)
        type(login, R.id.etUsername, "budi")
        tap(login, R.id.btnLogin)
        assertEquals(login.getString(R.string.login_error), text(login, R.id.tvError))

        setOnline(false)
        type(login, R.id.etPassword, "patrol123")
        tap(login, R.id.btnLogin)
        assertEquals(login.getString(R.string.no_internet_login), text(login, R.id.tvError))
        assertTrue(login.findViewById<android.view.View>(R.id.btnLogin).isEnabled)
        assertTrue(prefs().all.isEmpty())
    }

    @Test
    fun logoutEndsTheSessionAndForgetsQueuedScansAndCooldowns() {
        val main = guardOnPatrol()
        scan(main, GATE_A)
        waitForToast(main.getString(R.string.scan_success, "Gate A"))
        setOnline(false)
        scan(main, GATE_B)
        waitForToast(main.getString(R.string.offline_saved))
        setOnline(true)
        val token = prefs().getString("token", "")!!

        tap(main, R.id.ivLogout)
        waitFor { main.isFinishing }
        assertFalse(server.isLive(token))
        assertTrue(pendingScans().isEmpty())
        assertTrue(prefs().all.isEmpty())
        assertTrue(next(main) is LoginActivity)
        assertFalse(launch(LoginActivity::class.java).isFinishing)

        // The app no longer remembers Gate A, so the server's own cooldown answers.
        val again = guardOnPatrol()
        scan(again, GATE_A)
        waitFor(seen = { ShadowToast.getTextOfLatestToast() }) {
            ShadowToast.getTextOfLatestToast().orEmpty().contains("already scanned")
        }
    }
}
