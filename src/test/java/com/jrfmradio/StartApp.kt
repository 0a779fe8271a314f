/*
 * Runs the whole app once and prints each stage: the browse tree, station playback, an episode
 * download with its notification and snackbar, and finally playback of the downloaded file started
 * from the notification's Play action. Each stage waits with waitFor until its result is visible.
 * printPlaying shows the controller's state next to the player's item, so the two views can be
 * compared.
 */
package com.jrfmradio

import android.app.NotificationManager
import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.widget.FrameLayout
import android.widget.TextView
import com.PlayerApp
import com.activities.ui.tabbar.TabBarActivity
import com.renlelix.common.models.ItemModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: Robolectric plays Android's part. It launches the app with the station
 * stand-in serving, connects a media client as a car head unit does, and prints what the app did.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as PlayerApp
        val client = TestClient(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup() takes the activity through create, start and resume, so its view model exists
        // when the download later posts the snackbar message.
        val activity = Robolectric.buildActivity(TabBarActivity::class.java, launch).setup().get()
        println("Launched ${app.javaClass.simpleName} and ${launch!!.component!!.shortClassName}; media client connected to ${client.browser.serviceComponent.shortClassName}")

        val root = client.children("root")
        println("root: " + root.map { it.mediaId })
        // Each root folder is listed one level down. Podcasts lists browsable podcast ids, so
        // their episodes are fetched separately below.
        root.forEach { folder -> println("${folder.mediaId}: " + client.children(folder.mediaId!!).map { "${it.mediaId} ${it.description.title}" }) }
        val podcast = client.children("Podcasts").first()
        println("podcast ${podcast.description.title}: " + client.children(podcast.mediaId!!).map { "${it.description.title} by ${it.description.subtitle}" })

        val station = client.children("Radio").first()
        println("\nplayFromMediaId(${station.mediaId}, ${station.description.title})")
        client.controller.transportControls.playFromMediaId(station.mediaId, station.description.extras)
        val player = client.service.playerHolder.player!!
        // The metadata and the player's item are updated on separate paths, so the wait needs both
        // before printing.
        waitFor { client.controller.metadata != null && player.currentMediaItem != null }
        printPlaying(client)

        println("\ndownload ${podcast.description.title}: Morning Show")
        // The episode URL is served by StationServer, so the download reads the same local file as
        // playback.
        app.podcastDownloader.download(ItemModel("Morning Show", "Ana Ruiz", "http://localhost:8765/audio.wav?episode=1"))
        // The downloaded file and the snackbar message are set on separate paths, so both are
        // waited for before the notification is read.
        waitFor { app.downloadedEpisode != null && activity.tabBarViewModel.snackbarMessage.value?.contains("completed") == true }
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(46724)
        // The notification's big RemoteViews are inflated into a FrameLayout that is not attached
        // to anything, so its TextViews can be read.
        val views = notification.bigContentView.apply(app, FrameLayout(app))
        println("notification: " + views.findViewById<TextView>(R.id.podcastTitle)!!.text + " | list: " + views.findViewById<TextView>(R.id.listEpisodes)!!.text.trim())
        println("snackbar in TabBarActivity: " + activity.findViewById<TextView>(R.id.snackbarText)!!.text)
        println("file: ${app.downloadedEpisode!!.path}")

        println("\npress Play in the notification")
        // Sends the PendingIntent of the first action whose title contains "Play", as a tap would.
        notification.actions.first { it.title.contains("Play") }.actionIntent.send()
        // The player's URI must become the downloaded file's path, which shows it plays the local
        // copy and not the stream.
        waitFor { player.currentMediaItem?.localConfiguration?.uri?.toString() == app.downloadedEpisode!!.path }
        printPlaying(client)
    }

    /**
     * Reads the state and metadata from the session through the controller, and the item from the
     * service's player directly.
     */
    private fun printPlaying(client: TestClient) {
        val state = client.controller.playbackState
        val metadata = client.controller.metadata!!
        println("playback state: ${state.state}, custom actions: ${state.customActions.map { it.action }}")
        println("metadata: ${metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)} / ${metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)} / ${metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)}")
        println("player's current media item: ${client.service.playerHolder.player!!.currentMediaItem?.localConfiguration?.uri}")
    }
}
