/*
 * SQLite helper for the vote table, shared through one instance created on first use.
 */
package com.renlelix.common.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.CoroutineScope

/** The app's database: one table of song votes, keyed by title and artist. */
class RenlelixDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, "renlelix.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The composite primary key keeps one row per title and artist; the repository's
        // replace-on-conflict insert relies on it.
        db.execSQL(
            "CREATE TABLE song_votes (title TEXT NOT NULL, artist TEXT NOT NULL, " +
                "vote INTEGER NOT NULL, PRIMARY KEY (title, artist))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        @Volatile
        private var instance: RenlelixDatabase? = null

        fun getDatabase(context: Context, scope: CoroutineScope): RenlelixDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock so that two threads can't build two helpers; the
                // application context keeps no activity alive.
                instance ?: RenlelixDatabase(context.applicationContext).also { instance = it }
            }
    }
}
