package com.renlelix.common.streamCustomization

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object PrefsHelper {
    private lateinit var prefs: SharedPreferences

    /** Opens the app's preferences; the first run stores a random listener id. */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("renlelix_prefs", Context.MODE_PRIVATE)
        if (!prefs.contains("listener_id")) {
            prefs.edit().putString("listener_id", UUID.randomUUID().toString()).apply()
        }
    }

    fun getString(key: String): String? = prefs.getString(key, null)
}
