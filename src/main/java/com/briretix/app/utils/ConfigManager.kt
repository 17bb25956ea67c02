/*
 * Persists an AppConfig as a single JSON string, plus a language code, in a private
 * SharedPreferences file, and returns a built-in fallback config when nothing valid is stored.
 * Every getter reparses the stored JSON, so a saveConfig is seen by the next read.
 */
package com.briretix.app.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.briretix.app.models.AppConfig

class ConfigManager(private val context: Context) {
    private val pref: SharedPreferences = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val KEY_CONFIG = "app_config"
        private const val KEY_LANGUAGE = "app_language"
        private const val DEFAULT_LANGUAGE = "in"
    }

    private fun getDefaultConfig(): AppConfig {
        return AppConfig(
            appName = "Security Patrol",
            cooldownMinutes = 1,
            gpsTimeoutSeconds = 15,
            maxPendingScans = 20,
            geofenceRadius = 10,
            geofenceEnabled = true,
            apiBaseUrl = "https://guard-service.example/api/"
        )
    }

    fun getConfig(): AppConfig {
        val json = pref.getString(KEY_CONFIG, null)
        return if (json != null) {
            try {
                gson.fromJson(json, AppConfig::class.java)
            } catch (e: Exception) {
                getDefaultConfig()
            }
        } else {
            getDefaultConfig()
        }
    }

    fun saveConfig(config: AppConfig) {
        val json = gson.toJson(config)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        pref.edit().putString(KEY_CONFIG, json).apply()
    }

    fun getCooldownMinutes(): Int = getConfig().cooldownMinutes

    /**
     * Multiplying by a Long keeps the product in Long arithmetic, for example 15 seconds becomes
     * 15000 milliseconds.
     */
    fun getGpsTimeoutMillis(): Long = getConfig().gpsTimeoutSeconds * 1000L

    fun getAppName(): String = getConfig().appName

    fun setLanguage(languageCode: String) {
        pref.edit().putString(KEY_LANGUAGE, languageCode).apply()
    }

    fun getLanguage(): String {
        // The elvis covers the null that getString's signature allows even when a default is
        // given.
        return pref.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
    }
}
