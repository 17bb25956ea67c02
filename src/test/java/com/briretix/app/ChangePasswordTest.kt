package com.briretix.app

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ChangePasswordTest : PatrolTest() {

    @Test
    fun guardChangesThePasswordWithTheRightCurrentOne() {
        val main = login()
        tap(main, R.id.ivChangePassword)
        val screen = next(main)
        type(screen, R.id.etCurrentPassword, "patrol123")
        type(screen, R.id.etNewPassword, "gerbang7")
        type(screen, R.id.etConfirmPassword, "gerbang8")
        tap(screen, R.id.btnSave)
        assertEquals(screen.getString(R.string.password_mismatch), screen.findViewById<EditText>(R.id.etConfirmPassword).error)
        assertFalse(screen.isFinishing)

        type(screen, R.id.etConfirmPassword, "gerbang7")
        type(screen, R.id.etCurrentPassword, "patrol124")
        tap(screen, R.id.btnSave)
        waitForToast(screen.getString(R.string.wrong_current_password))

        type(screen, R.id.etCurrentPassword, "patrol123")
        tap(screen, R.id.btnSave)
        waitFor { screen.isFinishing }
        assertEquals(screen.getString(R.string.password_changed_success), ShadowToast.getTextOfLatestToast())

        prefs().edit().clear().commit()
        val old = launch(LoginActivity::class.java)
        type(old, R.id.etUsername, "budi")
        type(old, R.id.etPassword, "patrol123")
        tap(old, R.id.btnLogin)
        waitFor { text(old, R.id.tvError).isNotEmpty() }
        assertEquals("Budi Santoso", text(login(password = "gerbang7"), R.id.tvGuardName))
    }
}
