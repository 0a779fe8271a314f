/*
 * Stores and reads one vote per song in the vote table, through a single shared instance.
 */
package com.renlelix.common.repositories

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.renlelix.common.database.RenlelixDatabase

/** The listener's like / dislike vote for each song. */
class UpdateSongRepository private constructor(private val database: RenlelixDatabase) {

    fun setVote(title: String, artist: String, vote: Int) {
        val values = ContentValues().apply {
            put("title", title)
            put("artist", artist)
            put("vote", vote)
        }
        // Replace on conflict overwrites an earlier vote for the same title and artist.
        database.writableDatabase.insertWithOnConflict("song_votes", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * No row means VOTE_NONE; use closes the cursor.
     */
    fun getVote(title: String, artist: String): Int =
        database.readableDatabase.rawQuery(
            "SELECT vote FROM song_votes WHERE title = ? AND artist = ?", arrayOf(title, artist)
        ).use { if (it.moveToFirst()) it.getInt(0) else VOTE_NONE }

    companion object {
        /**
         * These values are what the vote column stores.
         */
        const val VOTE_NONE = 0
        const val VOTE_LIKED = 1
        const val VOTE_DISLIKED = 2

        @Volatile
        private var instance: UpdateSongRepository? = null

        fun getInstance(database: RenlelixDatabase): UpdateSongRepository =
            instance ?: synchronized(this) {
                // The first database passed is kept; later calls return that instance whatever
                // they pass.
                instance ?: UpdateSongRepository(database).also { instance = it }
            }
    }
}
