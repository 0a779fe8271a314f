package com.syvitra

import android.content.Context
import com.renlelix.common.models.ItemModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.URL

/** Downloads podcast episodes into the app's files, shown by one download notification. */
class PodcastDownloader(private val context: Context) {
    /** Built at the first download, so it finds the activity that is open by then. */
    private val notificationManager by lazy { DownloadPodcastsNotificationManager(context) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun download(episode: ItemModel): Job {
        notificationManager.showNotification(episode)
        return scope.launch {
            val file = File(File(context.filesDir, "podcasts").apply { mkdirs() }, episode.url.orEmpty().substringAfterLast('/').replace(Regex("\\W"), "_"))
            try {
                val connection = URL(episode.url).openConnection()
                val total = connection.contentLengthLong
                val start = System.nanoTime()
                var done = 0L
                var lastUpdate = start - UPDATE_INTERVAL_NANOS
                connection.getInputStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var read = input.read(buffer)
                        while (read >= 0) {
                            ensureActive()
                            output.write(buffer, 0, read)
                            done += read
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            // 98 and above means finished to the notification, so that waits for the end.
                            if (percent < 98 && System.nanoTime() - lastUpdate >= UPDATE_INTERVAL_NANOS) {
                                lastUpdate = System.nanoTime()
                                val secondsLeft = (lastUpdate - start) * (total - done).coerceAtLeast(0) / done / 1_000_000_000
                                notificationManager.updateProgressBar(percent, secondsLeft.toInt(), episode, file.path)
                            }
                            read = input.read(buffer)
                        }
                    }
                }
                // The manager finishes each update in the background, so updates are kept a second apart.
                delay((lastUpdate + UPDATE_INTERVAL_NANOS - System.nanoTime()) / 1_000_000)
                notificationManager.updateProgressBar(100, 0, episode, file.path)
            } catch (e: IOException) {
                file.delete()
                withContext(Dispatchers.Main) { notificationManager.showErrorNotification(episode) }
            }
        }
    }

    /** Stops every download and hides the notification. */
    fun cancel() {
        scope.coroutineContext.cancelChildren()
        notificationManager.hideNotification()
    }

    private companion object {
        const val UPDATE_INTERVAL_NANOS = 1_000_000_000L
    }
}
