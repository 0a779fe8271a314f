/*
 * Application object that shares state between the launcher, the download notification and its
 * buttons: the open TabBarActivity, the last finished and last failed episode, and one
 * PodcastDownloader built on first use. onCreate publishes the instance through appInstance, which
 * the notification receiver reads.
 */
package com

import android.app.Application
import com.activities.ui.tabbar.TabBarActivity
import com.renlelix.common.models.FileModel
import com.renlelix.common.models.ItemModel
import com.syvitra.PodcastDownloader

class PlayerApp : Application() {
    private var activity: TabBarActivity? = null

    /** The finished download that the notification's Play button plays. */
    var downloadedEpisode: FileModel? = null
        private set

    /** The failed download that the notification's Retry button downloads again. */
    var failedEpisode: ItemModel? = null
        private set

    val podcastDownloader: PodcastDownloader by lazy { PodcastDownloader(this) }

    override fun onCreate() {
        super.onCreate()
        appInstance = this
    }

    fun getActivity(): TabBarActivity? = activity

    fun setActivity(activity: TabBarActivity?) {
        this.activity = activity
    }

    fun setEpisode(episode: FileModel) {
        downloadedEpisode = episode
    }

    fun setEpisodeModel(episode: ItemModel) {
        failedEpisode = episode
    }

    companion object {
        /**
         * Set in onCreate; reading it before then throws, as with any unset lateinit.
         */
        lateinit var appInstance: PlayerApp
    }
}
