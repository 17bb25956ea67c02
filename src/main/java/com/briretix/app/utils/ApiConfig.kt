/*
 * Builds every endpoint URL at compile time by appending a fixed path to one shared host, so
 * changing BASE_URL retargets all of them.
 */
package com.briretix.app.utils

object ApiConfig {
    /**
     * No trailing slash, so each path supplies its own.
     */
    private const val BASE_URL = "https://guard-service.example"

    // Core Endpoints
    const val LOGIN = "$BASE_URL/api/login.php"
    const val LOGOUT = "$BASE_URL/api/logout.php"
    const val SAVE_PATROL = "$BASE_URL/api/save_patrol.php"

    // Version Json
    const val VERSION_JSON = "$BASE_URL/api/version.json"

    const val PATROL_HISTORY = "$BASE_URL/api/get_patrol_history.php"

    // Security
    const val CHANGE_PASSWORD = "$BASE_URL/api/change_password.php"
}
