package com.briretix.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface RecentScanDao {
    @Insert
    fun insert(recentScan: RecentScanEntity)

    @Query("SELECT EXISTS(SELECT 1 FROM recent_scans WHERE locationId = :locationId AND scannedAt > :cutoffTime)")
    fun hasRecentScan(locationId: String, cutoffTime: Long): Boolean

    @Query("SELECT MAX(scannedAt) FROM recent_scans WHERE locationId = :locationId")
    fun getLastScanTime(locationId: String): Long?

    @Query("DELETE FROM recent_scans WHERE scannedAt <= :cutoffTime")
    fun deleteOldScans(cutoffTime: Long)

    @Query("DELETE FROM recent_scans")
    fun deleteAll()
}
