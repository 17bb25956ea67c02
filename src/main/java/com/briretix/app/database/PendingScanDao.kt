package com.briretix.app.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PendingScanDao {
    @Insert
    fun insert(pendingScan: PendingScanEntity)

    @Query("SELECT * FROM pending_scans ORDER BY id")
    fun getAllPendingScans(): List<PendingScanEntity>

    @Delete
    fun delete(pendingScan: PendingScanEntity)

    @Query("SELECT COUNT(*) FROM pending_scans")
    fun getCount(): Int

    @Query("DELETE FROM pending_scans")
    fun deleteAll()
}
