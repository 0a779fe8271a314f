/*
 * Robolectric tests of the podcast download flow. They cover the download notification's queue,
 * progress, completion and failure views, the snackbar that the manager drives through the open
 * TabBarActivity, and the episodes it hands to PlayerApp. They also run the real downloader
 * against a stub server and press the Play, Retry and Cancel buttons. The launcher starts lazily
 * along with the stub server, and the notification manager is built only after it. Asynchronous
 * results are awaited with waitFor, and views are read by inflating the posted notification's big
 * content view.
 */
package com.jrfmradio

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.PlayerApp
import com.activities.ui.tabbar.TabBarActivity
import com.google.android.exoplayer2.Player
import com.jrfmradio.stubs.StationServer
import com.renlelix.common.models.FileModel
import com.renlelix.common.models.ItemModel
import com.syvitra.DownloadPodcastsNotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * The application Robolectric built for the test, cast to the real app class.
     */
    private val app = RuntimeEnvironment.getApplication() as PlayerApp
    /**
     * Two episodes the stub server is expected to serve, and one whose download the tests expect
     * to fail.
     */
    private val morning = ItemModel("Morning Show", "Ana Ruiz", "http://localhost:8765/audio.wav?episode=1")
    private val evening = ItemModel("Evening Talk", "Ben Cole", "http://localhost:8765/audio.wav?episode=2")
    private val missing = ItemModel("Lost Episode", "Ana Ruiz", "http://localhost:8765/missing.wav")

    /** The launcher, started as Android starts it. */
    private val launched by lazy {
        // The settings server stub is started before the launcher.
        StationServer.start(app.getString(R.string.streams_url))
        // Uses the package's launch intent, and setup runs the activity through create, start and
        // resume.
        Robolectric.buildActivity(TabBarActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    }
    private val activity get() = launched.get()
    /** Built once the launcher is open, as the downloader builds it at its first download. */
    private val manager by lazy { activity.let { DownloadPodcastsNotificationManager(app) } }
    private val snackbar get() = activity.findViewById<View>(R.id.snackbar)!!

    /**
     * Reads the download notification by its id from the shadow notification manager; null once it
     * is removed.
     */
    private fun notification(): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(46724)

    /**
     * Inflates the big content view into a throwaway frame to read a view's text or visibility;
     * fails if no notification is posted.
     */
    private fun view(id: Int) = notification()!!.bigContentView.apply(app, FrameLayout(app)).findViewById<View>(id)!!
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun shown(id: Int) = view(id).visibility == View.VISIBLE
    private fun snackbarText() = activity.findViewById<TextView>(R.id.snackbarText)!!.text.toString()
    /**
     * Fires the first action whose title contains the button name.
     */
    private fun press(button: String) = notification()!!.actions.first { it.title.contains(button) }.actionIntent.send()

    @Test
    fun queuedEpisodesShowTheOneEpisodeOrACountWithTheTitles() {
        manager.showNotification(morning)
        assertEquals("Morning Show", text(R.id.podcastTitle))
        assertEquals("Ana Ruiz", text(R.id.podcastAuthor))
        assertFalse(shown(R.id.listEpisodes) || shown(R.id.retryText))
        // A second queued episode switches the title to a count and lists both titles, each
        // followed by a newline.
        manager.showNotification(evening)
        assertEquals("2 files downloading", text(R.id.podcastTitle))
        assertEquals("Morning Show\nEvening Talk\n", text(R.id.listEpisodes))
        assertTrue(shown(R.id.listEpisodes))
    }

    @Test
    fun progressShowsBarPercentAndTimeLeftAndAnInfoSnackbar() {
        manager.showNotification(morning)
        val queued = notification()
        // 97 is below the completion threshold, so the notification stays in progress, with Cancel
        // and no Play.
        manager.updateProgressBar(97, 12, morning, "/tmp/x")
        // Robolectric keeps the posted object, whose views change with the manager's: a new post is a new object.
        waitFor { snackbar.visibility == View.VISIBLE && notification() !== queued }
        assertEquals(97, (view(R.id.determinateBar) as ProgressBar).progress)
        assertEquals("97%", text(R.id.percent))
        assertEquals("12 seconds remaining", text(R.id.timeRemainingTitle))
        assertTrue(shown(R.id.cancelText) && !shown(R.id.playText))
        assertEquals("1 download in progress: 97%", snackbarText())
        assertEquals(app.getColor(R.color.info_light), (snackbar.background as ColorDrawable).color)
        assertEquals(app.getColor(R.color.info_dark), activity.findViewById<TextView>(R.id.snackbarText)!!.currentTextColor)
        // Progress alone hands no episode to the app.
        assertNull(app.downloadedEpisode)
    }

    @Test
    fun completionHandsTheEpisodeToTheAppAndOffersPlayForOneEpisode() {
        manager.showNotification(morning)
        // 98 already counts as finished; the app gets the file record with the given path.
        manager.updateProgressBar(98, 0, morning, "/data/morning")
        waitFor { snackbarText() == "1 download completed" }
        assertEquals(FileModel("Morning Show", "Ana Ruiz", "/data/morning", 2), app.downloadedEpisode)
        assertEquals("1 download completed", text(R.id.podcastTitle))
        assertEquals("Morning Show\n", text(R.id.listEpisodes))
        assertTrue(shown(R.id.playText) && !shown(R.id.determinateBar) && !shown(R.id.cancelText))
        assertEquals(app.getColor(R.color.success_light), (snackbar.background as ColorDrawable).color)
    }

    @Test
    fun completionOfOneOfTwoOffersNoPlayAndTheEpisodeLeavesTheList() {
        manager.showNotification(morning)
        manager.showNotification(evening)
        // Finishing one of two reports 2 completed without Play; finishing the other then reports
        // 1 and lists only that episode.
        manager.updateProgressBar(100, 0, morning, "/data/morning")
        waitFor { snackbarText() == "2 downloads completed" }
        assertFalse(shown(R.id.playText))
        manager.updateProgressBar(100, 0, evening, "/data/evening")
        waitFor { snackbarText() == "1 download completed" }
        assertEquals("Evening Talk\n", text(R.id.listEpisodes))
    }

    @Test
    fun failureShowsRetryAndCancelAndADangerSnackbarCountingTheEpisodeOnce() {
        manager.showNotification(morning)
        // The same episode failing twice is counted once and becomes the app's failed episode.
        manager.showErrorNotification(morning)
        manager.showErrorNotification(morning)
        waitFor { snackbar.visibility == View.VISIBLE && snackbarText() == "Download failed" }
        assertEquals(morning, app.failedEpisode)
        assertEquals("Download failed", text(R.id.podcastTitle))
        assertEquals("Morning Show\n", text(R.id.listEpisodes))
        assertTrue(shown(R.id.retryText) && shown(R.id.cancelText) && !shown(R.id.playText))
        assertEquals(app.getColor(R.color.danger_light), (snackbar.background as ColorDrawable).color)
    }

    @Test
    fun hideRemovesTheNotification() {
        manager.showNotification(morning)
        manager.hideNotification()
        assertNull(notification())
    }

    @Test
    fun withNoActivityOpenTheNotificationStillShowsProgress() {
        // Built before any launcher starts, so there is no activity to post a snackbar to.
        val manager = DownloadPodcastsNotificationManager(app)
        manager.showNotification(morning)
        manager.updateProgressBar(50, 3, morning, "/tmp/x")
        waitFor { notification()?.let { text(R.id.percent) } == "50%" }
    }

    @Test
    fun downloadWritesTheFileAndCompletesAndAMissingFileFails() {
        val messages = ArrayList<String>()
        activity.tabBarViewModel.snackbarMessage.observeForever { messages.add(it) }
        // Runs the real downloader end to end and collects every snackbar message along the way.
        val job = app.podcastDownloader.download(morning)
        waitFor { job.isCompleted && messages.lastOrNull() == "1 download completed" }
        // The saved file must have exactly this many bytes.
        assertEquals(32044L, File(app.downloadedEpisode!!.path).length())
        assertTrue(messages.any { it.startsWith("1 download in progress: ") })
        assertEquals("Morning Show\n", text(R.id.listEpisodes))
        // A failing download sets failedEpisode and the failure title.
        app.podcastDownloader.download(missing)
        waitFor { app.failedEpisode == missing }
        assertEquals("Download failed", text(R.id.podcastTitle))
    }

    @Test
    fun notificationButtonsPlayRetryAndCancel() {
        // client.service gives the test the media service's player holder.
        val client = TestClient(app)
        app.podcastDownloader.download(morning)
        waitFor { notification()?.let { shown(R.id.playText) } == true }
        press("Play")
        val path = app.downloadedEpisode!!.path
        // Play should load the downloaded file's path into the player and play it to the end.
        waitFor { client.service.playerHolder.player!!.currentMediaItem?.localConfiguration?.uri?.toString() == path }
        waitFor { client.service.playerHolder.player!!.playbackState == Player.STATE_ENDED }
        // Stopping the stub server makes the next download fail; restarting it lets Retry succeed.
        StationServer.stop()
        app.podcastDownloader.download(evening)
        waitFor { app.failedEpisode == evening && notification()?.let { shown(R.id.retryText) } == true }
        StationServer.start(app.getString(R.string.streams_url))
        press("Retry")
        waitFor { app.downloadedEpisode?.title == "Evening Talk" }
        val job = app.podcastDownloader.download(morning)
        // Cancel is pressed while progress shows; the job must end cancelled and the notification
        // be gone.
        waitFor { shown(R.id.percent) }
        press("Cancel")
        waitFor { job.isCancelled && notification() == null }
    }

    @Test
    fun launcherOpensTabBarActivityWhichTheAppKnowsUntilItCloses() {
        assertTrue(activity === app.getActivity())
        // The snackbar starts hidden.
        assertTrue(activity.tabBarViewModel.showSnackbar.value == false && snackbar.visibility == View.GONE)
        // Destroying the launcher clears the app's reference to it.
        launched.destroy()
        assertNull(app.getActivity())
    }
}
