package com.renlelix.common.objects

import android.content.Context
import com.renlelix.common.repositories.StreamsRepository
import unnamed.MainData

object SettingsDataManager {
    @JvmField
    var mainData: MainData? = null

    fun getMainData(): MainData? = mainData

    /** Loads the settings from the station's server the first time they are needed. */
    fun getMainData(context: Context): MainData? {
        if (mainData == null) {
            mainData = StreamsRepository().getStreamsList(context)
        }
        return mainData
    }
}
