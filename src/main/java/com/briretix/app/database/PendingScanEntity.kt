package com.briretix.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey

// A scan made offline, kept until it is synced.
@Entity(tableName = "pending_scans")
data class PendingScanEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val locationId: String,
    val locationName: String,
    val latitude: Double,
    val longitude: Double,
    val deviceTime: String
)
