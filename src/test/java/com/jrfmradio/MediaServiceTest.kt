/*
 * Robolectric tests that drive AppMediaService as a media client would, through the TestClient
 * below. Each test browses with children(), sends transport controls, custom actions or voice
 * queries, then uses waitFor to poll until the player, the session metadata or the playback state
 * reaches the expected value. Polling is needed because the service works across the main looper,
 * IO and player threads. The helpers read the same state from two sides: the controller's view of
 * the session, and the service's own player, repository and global currentItem. Each TestClient
 * resets SettingsDataManager.mainData and currentItem, so every test starts from an unloaded
 * settings state.
 */
package com.jrfmradio

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.gson.Gson
import com.renlelix.common.currentItem
import com.renlelix.common.mediaService
import com.renlelix.common.models.Players
import com.renlelix.common.models.Streams
import com.renlelix.common.objects.SettingsDataManager
import com.renlelix.common.repositories.UpdateSongRepository
import com.renlelix.common.streamCustomization.PrefsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.AppMediaService
import unnamed.MainData

@RunWith(RobolectricTestRunner::class)
class MediaServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Lazy, so the first use of service, player, controls or any helper builds the client.
     * Building it starts the HTTP server on localhost, creates the service and connects the
     * browser. A test that builds its own TestClient and never touches this property runs with
     * only that client.
     */
    private val client by lazy { TestClient(app) }
    /**
     * These getters are read again on every use, so they always follow the current client. After
     * destroy sets the holder's player to null, player!! throws.
     */
    private val service get() = client.service
    private val player get() = service.playerHolder.player!!
    private val controls: MediaControllerCompat.TransportControls get() = client.controller.transportControls
    /**
     * The expected stream URI is the station's template with the stored listener_id put in. For
     * example, the template ".../audio.wav?station=1&listener={listener_id}" with listener_id
     * "abc" must play as ".../audio.wav?station=1&listener=abc".
     */
    private val stationUrl get() = "http://localhost:8765/audio.wav?station=1&listener=" + PrefsHelper.getString("listener_id")

    private fun title() = client.controller.metadata?.description?.title?.toString()
    private fun playingUri() = player.currentMediaItem?.localConfiguration?.uri?.toString()
    /**
     * Reduces each custom action string to the text after its last underscore, so
     * "com.socastappv2.common.custom_action_dislike" becomes "dislike". The tests can then compare
     * only which vote button is offered.
     */
    private fun customActions() = client.controller.playbackState.customActions.map { it.action.substringAfterLast('_') }
    /**
     * The vote is stored under the title of the current item and the artist "JR FM", so it only
     * finds votes cast while a station with that artist is current.
     */
    private fun vote() = service.updateSongRepository!!.getVote(currentItem.description.title.toString(), "JR FM")

    /** Plays the item through to its end, after which the player's state settles. */
    private fun play(item: MediaBrowserCompat.MediaItem, uri: String) {
        controls.playFromMediaId(item.mediaId, item.description.extras)
        // All three conditions must hold in the same poll. This stops an earlier item that has
        // ended, or stale metadata, from ending the wait.
        waitFor { playingUri() == uri && title() == item.description.title && player.playbackState == Player.STATE_ENDED }
    }

    private fun playStation() = play(client.children("Radio")[0], stationUrl)

    /** Plays both episodes, so the queue holds two, and pauses. */
    private fun queueEpisodes() {
        // Each episode's URI is read from the "players" JSON in its extras (streams.android).
        // Playing the second episode after the first leaves both in the player's queue, with the
        // second at index 1.
        client.children("10").forEach { play(it, Gson().fromJson(it.description.extras!!.getString("players"), Players::class.java).streams.android) }
        controls.pause()
        // Pause is applied on the player's side, so the test waits for playWhenReady to drop
        // before the queue is used.
        waitFor { !player.playWhenReady }
    }

    @Test
    fun startSetsUpSessionPlayerReceiversAndSettings() {
        assertEquals(service.sessionToken, client.browser.sessionToken)
        assertTrue(mediaService === service && service.session.isActive)
        assertNotNull(service.playerHolder.player)
        // Compares simple class names, so only the presence of the two receivers is checked, not
        // their package.
        val receivers = shadowOf(app).registeredReceivers.map { it.broadcastReceiver.javaClass.simpleName }
        assertTrue(receivers.containsAll(listOf("ConnectedReceiver", "OnAudioNoisyReceiver")))
        // Settings are fetched in the background after the service starts, so the test waits for
        // the loaded name instead of reading it at once.
        waitFor { SettingsDataManager.getMainData()?.name == "JR FM Radio" }
    }

    @Test
    fun browseRootListsRadioAndPodcasts() {
        val root = client.children("root")
        assertEquals(listOf("Radio", "Podcasts"), root.map { it.mediaId })
        assertTrue(root.all { it.isBrowsable })
    }

    @Test
    fun browseRootWithOneStationAndNoPodcastsListsItAloneAndPlaysIt() {
        // Touching client.service starts the service. The test then waits for the first settings
        // load, so the mainData set below is not overwritten when that load finishes.
        waitFor { client.service.let { SettingsDataManager.getMainData() != null } }
        // One station and an empty podcast list. With this data the root must collapse to the
        // station itself.
        SettingsDataManager.mainData = MainData("One", listOf(Players(1, "Solo", "JR FM", null, Streams("http://localhost:8765/audio.wav?station=1&listener={listener_id}"))), emptyList())
        val root = client.children("root")
        assertEquals(listOf("Radio Details"), root.map { it.mediaId })
        assertTrue(root[0].isPlayable)
        // No play command is sent: browsing a root that holds a single station starts it, with the
        // listener id filled in.
        waitFor { playingUri() == stationUrl }
    }

    @Test
    fun browseRootWithTheServerDownListsNothing() {
        // serve = false stops the HTTP server, so the root load fails. The callback still arrives,
        // with an empty list.
        val client = TestClient(app, serve = false)
        assertEquals(emptyList<String>(), client.children("root").map { it.mediaId })
    }

    @Test
    fun browseRadioListsEveryStationAsPlayable() {
        val radio = client.children("Radio")
        assertEquals(listOf("JR FM Live", "JR FM Classics"), radio.map { it.description.title })
        assertTrue(radio.all { it.isPlayable && it.mediaId == "Radio Details" })
        val player = Gson().fromJson(radio[1].description.extras!!.getString("players"), Players::class.java)
        // Browse extras keep the unfilled {listener_id} template; it is only replaced when the
        // station is played.
        assertEquals("http://localhost:8765/audio.wav?station=2&listener={listener_id}", player.streams.android)
    }

    @Test
    fun browsePodcastsListsEveryPodcastByItsId() {
        val podcasts = client.children("Podcasts")
        assertEquals(listOf("10"), podcasts.map { it.mediaId })
        assertTrue(podcasts[0].isBrowsable && podcasts[0].description.title == "JR FM Talks")
    }

    @Test
    fun browseAPodcastListsItsEpisodesAndAnUnknownIdNothing() {
        val episodes = client.children("10")
        assertEquals(listOf("Morning Show", "Evening Talk"), episodes.map { it.description.title })
        assertEquals(listOf("Ana Ruiz", "Ben Cole"), episodes.map { it.description.subtitle })
        assertTrue(episodes.all { it.isPlayable && it.mediaId == "Episode Details" })
        // An unknown podcast id still answers, with an empty list. If it did not answer,
        // children() would time out in waitFor.
        assertEquals(emptyList<Any>(), client.children("99"))
    }

    @Test
    fun searchFindsStationsAndPodcastsByName() {
        // Search returns through a callback on the looper, so the result is captured in a local
        // and polled for.
        fun search(query: String): List<String> {
            var found: List<String>? = null
            client.browser.search(query, null, object : MediaBrowserCompat.SearchCallback() {
                override fun onSearchResult(query: String, extras: Bundle?, items: List<MediaBrowserCompat.MediaItem>) {
                    found = items.map { it.description.title.toString() }
                }
            })
            waitFor { found != null }
            return found!!
        }
        assertEquals(listOf("JR FM Classics"), search("classics"))
        // "classics" matched only one station, so matching ignores case. "JR FM" matches both
        // stations and then the podcast, with stations listed first.
        assertEquals(listOf("JR FM Live", "JR FM Classics", "JR FM Talks"), search("JR FM"))
        assertEquals(emptyList<String>(), search("jazz"))
    }

    @Test
    fun playAStationFillsItsListenerIdAndPlaysIt() {
        playStation()
        val metadata = client.controller.metadata!!
        assertEquals("JR FM", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        // The album art arrives as a decoded bitmap in the metadata, not only as a URI.
        assertEquals(48, metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).width)
        assertTrue(service.session.isActive && player.playWhenReady && player.playerError == null)
        // Playback must go through an audio focus request.
        assertNotNull(shadowOf(audioManager).lastAudioFocusRequest)
    }

    @Test
    fun aRefusedFocusRequestPlaysNothing() {
        // Only the next focus request is refused. The assertion below shows that the metadata
        // still changes while nothing is added to the player.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        val station = client.children("Radio")[0]
        controls.playFromMediaId(station.mediaId, station.description.extras)
        waitFor { title() == "JR FM Live" }
        assertEquals(0, player.mediaItemCount)
    }

    @Test
    fun playAnEpisodeStopsTheStreamAndPlaysTheEpisode() {
        playStation()
        play(client.children("10")[1], "http://localhost:8765/audio.wav?episode=2")
        assertEquals("Ben Cole", client.controller.metadata!!.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals("Episode Details", currentItem.description.mediaId)
        // The station item stays in the queue at index 0, and the episode plays at index 1.
        assertEquals(1, player.currentMediaItemIndex)
    }

    @Test
    fun playWithNoMediaIdPlaysTheFirstStationAgainAfterAStop() {
        // The root is browsed first so that the station list is loaded; play() with no media id
        // then has a first station to pick.
        client.children("root")
        controls.play()
        waitFor { playingUri() == stationUrl && title() == "JR FM Live" }
        controls.stop()
        waitFor { player.playbackState == Player.STATE_IDLE }
        // After stop has cleared the player, play() must queue the station again rather than
        // resume an empty player.
        controls.play()
        waitFor { player.playbackState != Player.STATE_IDLE && playingUri() == stationUrl }
    }

    @Test
    fun pauseHidesTheNotificationAndLogsIt() {
        playStation()
        controls.pause()
        waitFor { !player.playWhenReady }
        assertNull(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).getNotification(45881))
        // The analytics logger writes "name params" under its own log tag, so the text before the
        // first space is the event name. Pausing a station logs "paused_podcast".
        assertEquals("paused_podcast", ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg.substringBefore(' '))
    }

    @Test
    fun stopClearsTheItemAndLeavesFocusSessionAndForeground() {
        playStation()
        controls.stop()
        waitFor { player.playbackState == Player.STATE_IDLE }
        // Stop resets the global current item, so its media id reads null.
        assertNull(currentItem.description.mediaId)
        assertNotNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)
        assertFalse(service.session.isActive)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun skipAndSeekMoveThroughTheQueueAndTheEpisode() {
        queueEpisodes()
        controls.skipToPrevious()
        waitFor { player.currentMediaItemIndex == 0 }
        controls.skipToNext()
        waitFor { player.currentMediaItemIndex == 1 }
        controls.fastForward()
        // The fast-forward step must move well past one second; rewind then goes back to the very
        // start of the episode.
        waitFor { player.currentPosition > 1000L }
        controls.rewind()
        waitFor { player.currentPosition == 0L }
    }

    @Test
    fun thumbRatingStoresTheVoteAndSwapsTheButtons() {
        playStation()
        controls.setRating(RatingCompat.newThumbRating(true))
        // After a thumbs-up only the opposite button is offered; the stored vote and the item's
        // rating follow it.
        waitFor { customActions() == listOf("dislike") }
        assertEquals(UpdateSongRepository.VOTE_LIKED, vote())
        assertTrue(currentItem.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).isThumbUp)
        controls.setRating(RatingCompat.newThumbRating(false))
        waitFor { customActions() == listOf("like") }
        assertEquals(UpdateSongRepository.VOTE_DISLIKED, vote())
        assertFalse(currentItem.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).isThumbUp)
    }

    @Test
    fun customActionsRunTheirSteps() {
        queueEpisodes()
        // The like and dislike action strings use underscores, while previous and next use dots.
        // Each must be sent exactly as written to be recognised.
        controls.sendCustomAction("com.socastappv2.common.custom_action_like", null)
        waitFor { customActions() == listOf("dislike") }
        controls.sendCustomAction("com.socastappv2.common.custom_action_dislike", null)
        waitFor { customActions() == listOf("like") }
        controls.sendCustomAction("com.socastappv2.common.custom.action.previous", null)
        waitFor { player.currentMediaItemIndex == 0 }
        controls.sendCustomAction("com.socastappv2.common.custom.action.next", null)
        waitFor { player.currentMediaItemIndex == 1 }
        controls.sendCustomAction("com.socastappv2.common.custom_action_fast_forward", null)
        waitFor { player.currentPosition > 1000L }
        controls.sendCustomAction("com.socastappv2.common.custom_action_rewind", null)
        waitFor { player.currentPosition == 0L }
    }

    @Test
    fun voiceCommandsRunOnlyTheirStepAndOtherWordsPlayTheStation() {
        client.children("root")
        // A query that is not a command word falls back to playing the station.
        controls.playFromSearch("some music", null)
        waitFor { playingUri() == stationUrl && player.playbackState == Player.STATE_ENDED }
        controls.playFromSearch("PAUSE", null)
        waitFor { !player.playWhenReady }
        controls.playFromSearch("STOP", null)
        waitFor { player.playbackState == Player.STATE_IDLE }
        // DISLIKE only changes the vote. The assertion below checks that it does not restart the
        // player that STOP left idle.
        controls.playFromSearch("DISLIKE", null)
        waitFor { customActions() == listOf("like") }
        assertEquals(Player.STATE_IDLE, player.playbackState)
        controls.playFromSearch("PLAY", null)
        waitFor { player.playWhenReady && playingUri() == stationUrl }
    }

    @Test
    fun audioFocusChangesPauseResumeAndDuck() {
        playStation()
        // onAudioFocusChange is called directly and acts synchronously, so it is asserted without
        // waitFor.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(player.playWhenReady)
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(player.playWhenReady)
        // Ducking keeps an episode, which is not live, where it was.
        queueEpisodes()
        player.seekTo(1000)
        waitFor { player.currentPosition == 1000L && player.playbackState == Player.STATE_READY }
        // For an episode, which is not live, ducking keeps the position. waitFor { true } runs one
        // looper slice so that any posted work happens before the check.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        waitFor { true }
        assertEquals(1000L, player.currentPosition)
    }

    @Test
    fun unpluggedHeadphonesOrADisconnectedCarStopPlayback() {
        playStation()
        // A connected-status broadcast must leave playback alone; only the disconnected status and
        // the noisy broadcast stop it.
        app.sendBroadcast(Intent("com.google.android.gms.car.media.STATUS").putExtra("media_connection_status", "media_connected"))
        waitFor { true }
        assertTrue(player.playbackState != Player.STATE_IDLE)
        app.sendBroadcast(Intent("com.google.android.gms.car.media.STATUS").putExtra("media_connection_status", "media_disconnected"))
        waitFor { player.playbackState == Player.STATE_IDLE }
        playStation()
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        waitFor { player.playbackState == Player.STATE_IDLE }
    }

    @Test
    fun playerNotificationStartsTheServiceInForegroundUntilCancelledWhileNotPlaying() {
        playStation()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The service was also started with startService, so it outlives the client's binding
        // while the notification is shown.
        assertEquals(AppMediaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(service.isForegroundService)
        controls.pause()
        // Pausing takes the service out of the foreground; the notification is handled on the
        // looper, hence the wait.
        waitFor { shadowOf(service).isForegroundStopped }
        assertFalse(service.isForegroundService)
    }

    @Test
    fun metadataProviderReturnsTheCurrentItemAndRefreshesTheButtons() {
        playStation()
        service.updateSongRepository!!.setVote("JR FM Live", "JR FM", UpdateSongRepository.VOTE_DISLIKED)
        // getMetadata must return the current item itself. Calling it also refreshes the buttons
        // from the stored vote, here to "like" after a dislike.
        assertTrue(service.getMetadata(player) === currentItem)
        waitFor { customActions() == listOf("like") }
    }

    @Test
    fun browsingTheRootBringsAStationsNewLogoToTheNowPlayingMetadata() {
        val stale = Players(1, "JR FM Live", "JR FM", "http://localhost:8765/old.png", Streams("http://localhost:8765/audio.wav?station=1&listener={listener_id}"))
        // Plays a station whose extras carry an old logo URL, so the metadata starts with that
        // logo.
        controls.playFromMediaId("Radio Details", Bundle().apply { putString("players", Gson().toJson(stale)) })
        waitFor { title() == "JR FM Live" }
        client.children("root")
        // Loading the root fetches the settings again; the station's logo there must replace the
        // art URI of the item now playing.
        waitFor { client.controller.metadata!!.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI) == "http://localhost:8765/logo.png" }
    }

    @Test
    fun audioProgressEmitsThePlayedPercentage() {
        queueEpisodes()
        player.seekTo(500)
        // first() takes one value from the flow. It runs in async on IO, so the main looper can
        // keep running in waitFor while the value is awaited.
        val percent = CoroutineScope(Dispatchers.IO).async { service.audioProgress(player).first() }
        waitFor { percent.isCompleted }
        // 25 is expected after seeking to 500 ms, which holds only if the served episode lasts
        // 2000 ms (500 / 2000 = 25 %).
        assertEquals(25, percent.getCompleted())
    }

    @Test
    fun lowMemoryClearsTheQueue() {
        queueEpisodes()
        service.onLowMemory()
        // Clearing is synchronous, so the count is zero as soon as onLowMemory returns.
        assertEquals(0, player.mediaItemCount)
    }

    @Test
    fun destroyReleasesReceiversPlayerSessionAndWifiLock() {
        playStation()
        // The wifi lock is taken while a stream plays, and destroy must release it.
        assertTrue(service.playerHolder.wifiLock.isHeld)
        client.serviceController.destroy()
        // Only receivers whose class is in the app's own com.renlelix package are checked, so
        // receivers registered by libraries do not count.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver.javaClass.name.startsWith("com.renlelix") })
        assertNull(service.playerHolder.player)
        assertFalse(service.session.isActive || service.playerHolder.wifiLock.isHeld)
    }

    @Test
    fun appCommandReceiverIsRegisteredOnTheConnector() {
        playStation()
        // The connector keeps its command receivers in a private field, which is read by
        // reflection. single() fails unless exactly one receiver is registered.
        val receivers = MediaSessionConnector::class.java.getDeclaredField("customCommandReceivers")
            .apply { isAccessible = true }.get(service.mediaSessionConnector) as List<*>
        val receiver = receivers.single() as MediaSessionConnector.CommandReceiver
        // onCommand returns true when it handles the command. The same PAUSE and PLAY words used
        // in voice search work here.
        assertTrue(receiver.onCommand(player, "PAUSE", null, null))
        assertFalse(player.playWhenReady)
        assertTrue(receiver.onCommand(player, "PLAY", null, null))
        assertTrue(player.playWhenReady)
    }
}
