package com.briretix.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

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
}
