/*
 * Holds a context; the class declares no members.
 */
package com.renlelix.common.prefsstore

import android.content.Context

class UserPreferencesDataStoreManager(private val context: Context)
