package com.briretix.app.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PendingScanEntity::class, RecentScanEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pendingScanDao(): PendingScanDao
    abstract fun recentScanDao(): RecentScanDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // One database file, and one instance per process.
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "patrol_database")
                    .build().also { INSTANCE = it }
            }
    }
}
