/*
 * Receiver for the download notification's buttons. Play rebuilds a Players record from the
 * finished download and hands it as JSON under "players" to the media service's session callback.
 * Retry restarts the failed episode through the shared downloader, and Cancel stops every
 * download.
 */
package com.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.PlayerApp
import com.google.gson.Gson
import com.renlelix.common.mediaService
import com.renlelix.common.models.Players
import com.renlelix.common.models.Streams

/** The download notification's Play, Retry and Cancel buttons. */
class DownloadNotificationBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = PlayerApp.appInstance
        when (intent.action) {
            "com.renlelix.socastappv2.PODCAST_DOWNLOAD.PLAY" -> app.downloadedEpisode?.let {
                // Id is 0 and there is no logo; the stream is the downloaded file's local path.
                val player = Players(0, it.title, it.author, null, Streams(it.path))
                val extras = Bundle().apply { putString("players", Gson().toJson(player)) }
                mediaService?.getCallbackCompat()?.onPlayFromMediaId("Episode Details", extras)
            }
            "com.renlelix.socastappv2.PODCAST_DOWNLOAD.RETRY" -> app.failedEpisode?.let { app.podcastDownloader.download(it) }
            "com.renlelix.socastappv2.PODCAST_DOWNLOAD.CANCEL" -> app.podcastDownloader.cancel()
        }
    }
}
