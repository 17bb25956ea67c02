package com.briretix.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.briretix.app.managers.LanguageManager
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

class LoginActivity : AppCompatActivity() {

    companion object {
        private const val PREFS_NAME = "app_prefs"
    }

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Apply the saved language before inflating, like MainActivity
        val languageManager = LanguageManager(this)
        languageManager.applyLocale(languageManager.getCurrentLanguage())

        // Already logged in: go straight to the main screen
        val token = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("token", "") ?: ""
        if (token.isNotEmpty()) {
            openMain()
            return
        }

        setContentView(R.layout.activity_login)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        progressBar = findViewById(R.id.progressBar)
        tvError = findViewById(R.id.tvError)

        btnLogin.setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString()

        if (username.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_error))
            return
        }
        if (!NetworkMonitor.isNetworkAvailable(this)) {
            showError(getString(R.string.no_internet_login))
            return
        }

        tvError.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        btnLogin.isEnabled = false

        GlobalScope.launch(Dispatchers.IO) {
            // null means logged in; otherwise the message to show
            var connection: HttpURLConnection? = null
            val error: String? = try {
                connection = URL(ApiConfig.LOGIN).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                val body = JSONObject()
                    .put("username", username)
                    .put("password", password)
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(body.toString())
                    writer.flush()
                }

                val response = if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.bufferedReader().readText()
                } else {
                    connection.errorStream?.bufferedReader()?.readText() ?: "{}"
                }

                val json = JSONObject(response)
                if (json.optBoolean("success", false)) {
                    // Save the session for MainActivity
                    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putString("token", json.optString("token", ""))
                        .putString("full_name", json.optString("full_name", ""))
                        .putBoolean("is_admin", json.optBoolean("is_admin", false))
                        .apply()
                    null
                } else {
                    json.optString("message", "").ifEmpty { getString(R.string.login_error) }
                }
            } catch (e: Exception) {
                getString(R.string.error_server)
            } finally {
                connection?.disconnect()
            }

            withContext(Dispatchers.Main) {
                progressBar.visibility = View.GONE
                btnLogin.isEnabled = true
                if (error == null) openMain() else showError(error)
            }
        }
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
