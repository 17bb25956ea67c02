/*
 * Holds the app's tunable settings as an immutable value that Gson reads and writes under the
 * snake_case keys named in each SerializedName annotation.
 */
package com.briretix.app.models

import com.google.gson.annotations.SerializedName

/**
 * These constructor defaults differ from ConfigManager's fallback, which uses a 1-minute cooldown
 * and 20 pending scans.
 */
data class AppConfig(
    @SerializedName("app_name")
    val appName: String = "Security Patrol",

    @SerializedName("cooldown_minutes")
    val cooldownMinutes: Int = 30,

    @SerializedName("gps_timeout_seconds")
    val gpsTimeoutSeconds: Int = 15,

    @SerializedName("max_pending_scans")
    val maxPendingScans: Int = 100,

    @SerializedName("geofence_radius")
    val geofenceRadius: Int = 10,

    @SerializedName("geofence_enabled")
    val geofenceEnabled: Boolean = true,

    @SerializedName("api_base_url")
    val apiBaseUrl: String = "https://guard-service.example/api/"
)
