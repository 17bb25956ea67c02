package com.briretix.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.briretix.app.utils.ApiConfig
import com.briretix.app.utils.NetworkMonitor

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class ChangePasswordActivity : AppCompatActivity() {

    companion object {
        private const val PREFS_NAME = "app_prefs"
    }

    private lateinit var etCurrentPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        etCurrentPassword = findViewById(R.id.etCurrentPassword)
        etNewPassword = findViewById(R.id.etNewPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btnSave = findViewById(R.id.btnSave)
        btnCancel = findViewById(R.id.btnCancel)
        progressBar = findViewById(R.id.progressBar)

        btnSave.setOnClickListener { attemptChange() }
        btnCancel.setOnClickListener { finish() }
    }

    private fun attemptChange() {
        val current = etCurrentPassword.text.toString()
        val newPassword = etNewPassword.text.toString()
        val confirm = etConfirmPassword.text.toString()

        // Checks run in order; the first failure is shown on its field
        when {
            current.isEmpty() -> etCurrentPassword.error = getString(R.string.current_password_required)
            newPassword.isEmpty() -> etNewPassword.error = getString(R.string.new_password_required)
            confirm.isEmpty() -> etConfirmPassword.error = getString(R.string.confirm_password_required)
            newPassword.length < 4 -> etNewPassword.error = getString(R.string.password_min_4)
            newPassword != confirm -> etConfirmPassword.error = getString(R.string.password_mismatch)
            newPassword == current -> etNewPassword.error = getString(R.string.password_same)
            !NetworkMonitor.isNetworkAvailable(this) -> toast(getString(R.string.no_internet_login))
            else -> sendChange(current, newPassword)
        }
    }

    private fun sendChange(current: String, newPassword: String) {
        val token = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("token", "") ?: ""

        progressBar.visibility = View.VISIBLE
        btnSave.isEnabled = false

        GlobalScope.launch(Dispatchers.IO) {
            // Outcome: 200 changed, 403 wrong current password, -1 exception, other codes failed
            var connection: HttpURLConnection? = null
            val outcome = try {
                connection = URL(ApiConfig.CHANGE_PASSWORD).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("X-API-Token", token)
                connection.doOutput = true
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                val body = JSONObject()
                    .put("current_password", current)
                    .put("new_password", newPassword)
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(body.toString())
                    writer.flush()
                }

                // Only a 200 body is read: other codes are told apart by the code alone
                val code = connection.responseCode
                val success = code == HttpURLConnection.HTTP_OK &&
                    JSONObject(connection.inputStream.bufferedReader().readText()).optBoolean("success", false)

                // A 200 without success:true still counts as a failure
                if (code == HttpURLConnection.HTTP_OK && !success) 0 else code
            } catch (e: Exception) {
                -1
            } finally {
                connection?.disconnect()
            }

            withContext(Dispatchers.Main) {
                progressBar.visibility = View.GONE
                btnSave.isEnabled = true
                when (outcome) {
                    HttpURLConnection.HTTP_OK -> {
                        toast(getString(R.string.password_changed_success))
                        finish()
                    }
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        val message = getString(R.string.wrong_current_password)
                        etCurrentPassword.error = message
                        toast(message)
                    }
                    -1 -> toast(getString(R.string.error_server))
                    else -> toast(getString(R.string.password_change_failed))
                }
            }
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
