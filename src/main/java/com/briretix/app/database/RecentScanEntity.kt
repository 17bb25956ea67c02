package com.briretix.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey

// A recorded scan, used for the local cooldown check.
@Entity(tableName = "recent_scans")
data class RecentScanEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val locationId: String,
    val locationName: String,
    val scannedAt: Long
)
