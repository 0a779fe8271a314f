/*
 * Runs audio playback as a media browser service: a MediaSessionCompat receives transport commands
 * through callbackCompat, which requests audio focus, builds metadata with generateMediaMetadata
 * and hands stream URIs to the lazily built PlayerHolder. onCreate must run first, since it
 * creates the session that notificationManager and playerHolder capture when first touched, wires
 * MediaSessionConnector to the player and registers two broadcast receivers that stop playback.
 * Browse and search requests are detached and answered later from IO coroutines using
 * ChannelHelper listings. The notification listener moves the service into and out of the
 * foreground, and onDestroy releases the receivers, focus, player, session and wifi lock.
 */
package com.renlelix.common

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.MediaBrowserServiceCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ShuffleOrder
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.Log
import com.google.gson.Gson
import com.syvitra.ExternalNotificationManager
import com.renlelix.common.database.RenlelixDatabase
import com.renlelix.common.models.FileModel
import com.renlelix.common.models.Players
import com.renlelix.common.objects.ChannelHelper
import com.renlelix.common.objects.SettingsDataManager
import com.renlelix.common.prefsstore.UserPreferencesDataStoreManager
import com.renlelix.common.repositories.StreamsRepository
import com.renlelix.common.repositories.UpdateSongRepository
import com.renlelix.common.streamCustomization.PrefsHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import unnamed.MainData

import kotlin.properties.Delegates

/**
 * Implements MediaMetadataProvider so MediaSessionConnector asks getMetadata for the session
 * metadata, and OnAudioFocusChangeListener so both focus request paths in getAudioFocus report
 * changes to onAudioFocusChange.
 */
open class MediaService : MediaBrowserServiceCompat(), AudioManager.OnAudioFocusChangeListener,
    MediaSessionConnector.MediaMetadataProvider {

    private var contentMediaSource: ConcatenatingMediaSource? = null

    var updateSongRepository: UpdateSongRepository? = null
    private lateinit var userPreferencesDataStoreManager: UserPreferencesDataStoreManager
    var context: Context = this
    var mediaSessionConnector: MediaSessionConnector? = null

    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Built on first access from the session, so it must not be touched before onCreate assigns
     * session; PlayerNotificationListener receives its post and cancel events.
     */
    val notificationManager: ExternalNotificationManager by lazy {
        ExternalNotificationManager(
            this,
            session,
            PlayerNotificationListener()
        )
    }
    /**
     * Lazy for the same reason as notificationManager; createPlayer in onCreate forces it after
     * the session exists, and it shares the same notificationManager instance.
     */
    val playerHolder: PlayerHolder by lazy {
        PlayerHolder(
            this, session, notificationManager
        )
    }
    private val audioManager: AudioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    private val connectedReceiver = ConnectedReceiver()
    private val onAudioNoisyReceiver = OnAudioNoisyReceiver()
    /**
     * Delegates.notNull throws IllegalStateException on any read before onCreate assigns the
     * session.
     */
    var session: MediaSessionCompat by Delegates.notNull()
    val ROOT_ID: String = "root"
    val CAR_ID: String = "car"
    /**
     * Guards onNotificationPosted so startForeground runs once, until onNotificationCancelled
     * resets it while the player is not playing.
     */
    var isForegroundService = false
    var podcast: List<FileModel>? = null

    var streams: MainData? = null
    /**
     * Receives every command the session gets; onPlayFromSearch, onCustomAction and playStation
     * funnel back into the other handlers, and onLoadChildren and getCallbackCompat reach it from
     * outside.
     */
    private val callbackCompat: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {

        // Starts playback only when focus is granted; any other result leaves the session as it
        // was and nothing plays. The URI goes through filledOutStreamUrl both for currentItemUri
        // and for the player.
        fun play(mediaSource: Uri) {
            if (getAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                session.isActive = true
                currentItemUri.postValue(Uri.parse(filledOutStreamUrl(mediaSource.toString())))
                playerHolder.startPlaying(Uri.parse(filledOutStreamUrl(mediaSource.toString())))
            }
        }

        // Same steps as play, but takes a raw URL and calls startUniqueStreamPlaying; the Radio
        // Details branch of onPlayFromMediaId uses it.
        fun playUniqueStream(url: String) {
            if (getAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                session.isActive = true
                currentItemUri.postValue(Uri.parse(filledOutStreamUrl(url)))
                playerHolder.startUniqueStreamPlaying(Uri.parse(filledOutStreamUrl(url)))
            }
        }

        override fun onPlay() {
            // A null media ID, as after onStop resets currentItem, makes onPlay fall back to the
            // first configured player, built as Radio Details at position 0; with no players
            // nothing happens.
            if (currentItem.description.mediaId == null) {
                val player = SettingsDataManager.getMainData()?.players?.firstOrNull()
                player?.let {
                    CoroutineScope(Dispatchers.Main).async {
                        generateMediaMetadata(it, "Radio Details", 0)
                        // Read after generateMediaMetadata has finished, so this is the
                        // players.streams.android value it stored under METADATA_KEY_MEDIA_URI.
                        currentItem.description.mediaUri?.let { mediaUri -> play(mediaUri) }
                    }
                }
            } else {
                currentItem.description.mediaUri?.let { play(Uri.parse(filledOutStreamUrl(it.toString()))) }
            }
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            // The player arrives as JSON under the players key, as playStation writes it; Gson
            // returns null for a null string, so a missing extra leaves player null.
            val playerJson = extras?.getString("players")
            val player =
                Gson().fromJson(playerJson, Players::class.java)
            // Only Radio Details and Episode Details are handled; any other media ID is ignored.
            if (mediaId == "Radio Details") {
                CoroutineScope(Dispatchers.Main).async {
                    if (player != null && playerJson != null) {
                        generateMediaMetadata(player, "Radio Details", 0)
                        playUniqueStream(player.streams.android)
                    }
                }
            } else if (mediaId == "Episode Details") {
                CoroutineScope(Dispatchers.Main).async {
                    // Current playback is stopped first; if player is null no metadata is built
                    // and currentItem keeps its earlier URI, which is then played.
                    playerHolder.stopPlaying()
                    player?.let {
                        generateMediaMetadata(
                            it,
                            "Episode Details",
                            0
                        )
                    }
                    currentItem.let { play(Uri.parse(it.description.mediaUri.toString())) }
                }
            }
        }

        override fun onPause() {

            // Pauses, hides the notification, then logs the pause as a stream only for a live
            // item; a non-live item or no player at all is logged as a podcast.
            playerHolder.pausePlaying()
            notificationManager.hideNotification()

            if (playerHolder.player?.isCurrentMediaItemLive() == true) {
                logFirebaseEvent("paused_stream", this@MediaService, Bundle())
            } else {
                logFirebaseEvent("paused_podcast", this@MediaService, Bundle())
            }
        }

        override fun onStop() {
            // An empty MediaMetadataCompat has a null media ID, so a later onPlay takes the
            // first-player fallback.
            currentItem = MediaMetadataCompat.Builder().build()

            playerHolder.stopPlaying()
            abandonAudioFocus()
            session.isActive = false
            notificationManager.hideNotification()
            // From O on the service leaves the foreground with its notification detached; earlier
            // versions stop the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(Service.STOP_FOREGROUND_DETACH)
            } else {
                stopSelf()
            }
        }

        override fun onSkipToNext() {
            playerHolder.skipNextPlaying()
        }

        override fun onSkipToPrevious() {
            playerHolder.skipPreviousPlaying()
        }

        override fun onFastForward() {
            playerHolder.fastForwardPlaying()
        }

        override fun onRewind() {
            playerHolder.onRewind()
        }

        override fun onSetRating(rating: RatingCompat?) {
            // A null rating does nothing; thumb up goes to likeButton and thumb down to
            // dislikeButton.
            val thumbUp = rating?.isThumbUp
            if (thumbUp == true) {
                playerHolder.likeButton()
            } else if (thumbUp == false) {
                playerHolder.dislikeButton()
            }
        }

        // Keywords match by case-sensitive substring and every match runs in the order below, so
        // one query can trigger several commands. Example: "PLAY NEXT" calls playStation and then
        // onSkipToNext. A null query does nothing.
        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            query?.let {

                if (query.contains("PLAY")) {
                    playStation()
                }

                if (query.contains("STOP")) {
                    onStop()
                }

                if (query.contains("PAUSE")) {
                    onPause()
                }

                if (query.contains("NEXT")) {
                    onSkipToNext()
                }

                if (query.contains("PREVIOUS")) {
                    onSkipToPrevious()
                }

                if (query.contains("BACK FORWARD")) {
                    onRewind()
                }

                if (query.contains("FAST FORWARD")) {
                    onFastForward()
                }

                // "DISLIKE" contains "LIKE", so this test excludes it; a query holding DISLIKE
                // reaches only the next branch.
                if (query.contains("LIKE") && !query.contains("DISLIKE")) {
                    onSetRating(RatingCompat.newThumbRating(true))
                }

                // The else runs only when no keyword matched, so a query such as "jazz", or an
                // empty one, plays the first station.
                if (query.contains("DISLIKE")) {
                    onSetRating(RatingCompat.newThumbRating(false))
                } else if (listOf("PLAY", "STOP", "PAUSE", "NEXT", "PREVIOUS", "BACK FORWARD", "FAST FORWARD", "LIKE").none { query.contains(it) }) {
                    playStation()

                }
            }
        }

        // Serializes the first configured player to JSON and replays it through onPlayFromMediaId.
        // Null main data is written as the JSON text null, which parses back to a null player, so
        // the Radio Details branch plays nothing.
        fun playStation() {
            val extras = Bundle()
            val gson = Gson()

            val player = SettingsDataManager.getMainData()?.players?.first()
            extras.putSerializable("players", gson.toJson(player))
            onPlayFromMediaId("Radio Details", extras)
        }

        override fun onCustomAction(action: String?, extras: Bundle?) {
            // Unknown action strings and a null action match no branch and do nothing.
            when (action) {
                "com.socastappv2.common.custom_action_fast_forward" -> onFastForward()
                "com.socastappv2.common.custom_action_rewind" -> onRewind()
                "com.socastappv2.common.custom.action.next" -> onSkipToNext()
                "com.socastappv2.common.custom.action.previous" -> onSkipToPrevious()
                "com.socastappv2.common.custom_action_dislike" -> onSetRating(RatingCompat.newThumbRating(false))
                "com.socastappv2.common.custom_action_like" -> onSetRating(RatingCompat.newThumbRating(true))
            }
        }

        override fun onAddQueueItem(description: MediaDescriptionCompat?) {
            Log.e("onAddQueueItem", "onAddQueueItem ${description?.title}")
            super.onAddQueueItem(description)
        }
    }

    override fun onCreate() {
        super.onCreate()
        updateSongRepository = UpdateSongRepository.getInstance(RenlelixDatabase.getDatabase(this, CoroutineScope(Dispatchers.IO)))
        userPreferencesDataStoreManager = UserPreferencesDataStoreManager(this)
        mediaService = this
        // Both receivers stop playback: one when the car media status broadcast reports anything
        // but media_connected, the other when audio becomes noisy, such as headphones being
        // unplugged. onDestroy unregisters them.
        registerReceiver(connectedReceiver,
            IntentFilter("com.google.android.gms.car.media.STATUS"))
        registerReceiver(onAudioNoisyReceiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))

        try {
            // With no launch intent pIntent stays null and the session has no activity to open.
            val activityIntent =
                applicationContext.packageManager?.getLaunchIntentForPackage(applicationContext.packageName)
            val pIntent = activityIntent?.let {
                PendingIntent.getActivity(this, 0, it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            session = MediaSessionCompat(baseContext, "MediaService")
            session.setSessionActivity(pIntent)
            // Active from creation; onStop and onDestroy set it inactive, and play and
            // playUniqueStream set it active again.
            session.isActive = true
            session.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            // Thumb ratings match onSetRating, which acts only on thumb up or down.
            session.setRatingType(RatingCompat.RATING_THUMB_UP_DOWN)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Publishing the token lets browser clients connect to this session.
        sessionToken = session.sessionToken

        // The session starts in STATE_NONE at position 0 and speed 0 until the connector reports
        // the player's state; metadata comes from this service's getMetadata.
        mediaSessionConnector = MediaSessionConnector(session).also { mediaSessionConnector ->
            mediaSessionConnector.mediaSession
                ?.setPlaybackState(
                    PlaybackStateCompat.Builder().setState(
                        PlaybackStateCompat.STATE_NONE, 0L, 0F
                    ).build()
                )
            mediaSessionConnector.setMediaMetadataProvider(this)
        }
        session.setCallback(callbackCompat)

        contentMediaSource = ConcatenatingMediaSource(
            false, // isAtomic
            true, // useLazyPreparation
            ShuffleOrder.DefaultShuffleOrder(0)
        )


        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build()

        playerHolder.createPlayer()
        // The player pauses itself when audio becomes noisy.
        playerHolder.player?.setHandleAudioBecomingNoisy(true)
        // Passing true lets the player also request and react to audio focus for these media-usage
        // attributes.
        playerHolder.player?.setAudioAttributes(audioAttributes, true)

        // Requires createPlayer to have run; the connector then mirrors the player's state into
        // the session.
        mediaSessionConnector?.setPlayer(playerHolder.player)

        PrefsHelper.init(this)

        // Not awaited, so onCreate returns before the main data has loaded.
        CoroutineScope(Dispatchers.IO).launch {
            SettingsDataManager.getMainData(this@MediaService)
        }
    }

    /**
     * Every client gets the same root ID with search enabled; clients that pass root hints also
     * get the single-item content style hint.
     */
    override fun onGetRoot(
        clientPackageName: String, clientUid: Int, rootHints: Bundle?,
    ): BrowserRoot {

        val extras = Bundle().apply {
            putBoolean("android.media.browse.SEARCH_SUPPORTED", true)
        }
        return if (rootHints != null) {
            extras.putBoolean("android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT", true)
            BrowserRoot(ROOT_ID, extras)
        } else {
            BrowserRoot(ROOT_ID, extras)
        }
    }

    /**
     * Each branch calls detach before launching an IO coroutine, so the result can be sent after
     * this method returns. ROOT_ID gets the browsable listing, Podcasts and Radio their child
     * listings, and any other ID goes to loadOtherChildren, which receives result and sends it
     * itself.
     */
    override fun onLoadChildren(
        parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>,
    ) {

        if (parentId == ROOT_ID) {
            result.detach()

            CoroutineScope(Dispatchers.IO).async {
                val list = ChannelHelper.createBrowsableListing(this@MediaService)
                // When the root holds exactly one item and it is Radio Details, playback starts at
                // once with that item's extras, to which the single-item hint has just been added,
                // before the list is sent.
                if (list.size == 1) {
                    if (list.first().mediaId == "Radio Details") {
                        val extras = list.first().description.extras
                        extras?.putBoolean("android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT", true)
                        callbackCompat.onPlayFromMediaId(
                            "Radio Details",
                            list.first().description.extras
                        )
                    }
                }
                result.sendResult(list)

                // After the list has been sent, streams are fetched and handed to
                // createPlayerStreamWDiffLogo; a null result skips that step.
                val mainData: MainData? = StreamsRepository().getStreamsList(this@MediaService)
                mainData?.let {
                    createPlayerStreamWDiffLogo(it, this@MediaService)
                }
                list
            }
        } else if (parentId == "Podcasts") {
            result.detach()

            CoroutineScope(Dispatchers.IO).async {
                val list = ChannelHelper.createChildrenListing(this@MediaService, parentId)
                result.sendResult(list)
                list
            }
        } else if (parentId == "Radio") {
            result.detach()

            CoroutineScope(Dispatchers.IO).async {
                val list = ChannelHelper.createChildrenListing(this@MediaService, parentId)
                result.sendResult(list)
                list
            }
        } else {
            result.detach()

            CoroutineScope(Dispatchers.IO).async {
                loadOtherChildren(parentId, this@MediaService, result)
            }
        }
    }

    override fun onSearch(
        query: String,
        extras: Bundle?,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>,
    ) {
        // Detached so the search runs on IO; doSearch fills searchResults in place, which is sent
        // when it returns true and null otherwise.
        result.detach()
        val searchResults = ArrayList<MediaBrowserCompat.MediaItem>()

        CoroutineScope(Dispatchers.IO).async {
            val resultsLoaded: Boolean = doSearch(query, extras, searchResults)

            if (resultsLoaded) {
                result.sendResult(searchResults)
            } else {
                result.sendResult(null)
            }
            resultsLoaded
        }
    }

    /**
     * Keeps Radio items then Podcasts items whose title contains the query, ignoring case; items
     * with no title never match. Example: "rock" matches "Classic Rock". An empty query matches
     * every titled item.
     */
    private fun doSearch(
        query: String,
        extras: Bundle?,
        resultsToFill: MutableList<MediaBrowserCompat.MediaItem>,
    ): Boolean {
        Log.e("query", query)
        resultsToFill.addAll((ChannelHelper.createChildrenListing(this, "Radio") + ChannelHelper.createChildrenListing(this, "Podcasts"))
            .filter { it.description.title?.contains(query, ignoreCase = true) == true })
        return true
    }

    inner class PlayerNotificationListener : PlayerNotificationManager.NotificationListener {
        override fun onNotificationPosted(
            notificationId: Int,
            notification: Notification,
            ongoing: Boolean,
        ) {
            // The first ongoing notification puts the service in the foreground and also starts it
            // as a started service, so it stays alive once clients unbind; the flag stops repeats.
            if (ongoing && !isForegroundService) {
                startForeground(notificationId, notification)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(Intent(applicationContext, javaClass))
                } else {
                    startService(Intent(applicationContext, javaClass))
                }
                isForegroundService = true
            }
        }

        override fun onNotificationCancelled(
            notificationId: Int,
            dismissedByUser: Boolean,
        ) {
            // Leaves the foreground only when a player exists and is not playing; with no player
            // the comparison is false and nothing changes.
            if (playerHolder.player?.isPlaying == false) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(Service.STOP_FOREGROUND_DETACH)
                } else {
                    stopSelf()
                }
                isForegroundService = false
            }
        }
    }

    /**
     * On O and later the stored request is needed, so if getAudioFocus has never run this does
     * nothing.
     */
    fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        } else {
            audioManager.abandonAudioFocus(this)
        }
    }

    /**
     * Gain resumes, a transient loss pauses and a duck-able loss prepares the player again; a
     * permanent AUDIOFOCUS_LOSS matches no branch here.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        Log.e("onAudioFocusChange", "onAudioFocusChange $focusChange")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN ->
                playerHolder.continuePlaying()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                playerHolder.pausePlaying()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Only a live stream goes back to its live edge; an episode keeps its place.
                if (playerHolder.player?.isCurrentMediaItemLive() == true) {
                    playerHolder.player?.seekToDefaultPosition()
                }
                playerHolder.player?.prepare()
            }

        }
    }

    /**
     * Requests full, non-delayed focus and returns the AudioManager result code, which play and
     * playUniqueStream compare with AUDIOFOCUS_REQUEST_GRANTED. On O and later each call replaces
     * audioFocusRequest, and abandonAudioFocus releases the latest one.
     */
    internal fun getAudioFocus(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioFocusRequestBuilder =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(
                    this)
            audioFocusRequest =
                audioFocusRequestBuilder.setAcceptsDelayedFocusGain(false).build()
            audioManager.requestAudioFocus(audioFocusRequest!!)
        } else {
            audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    /**
     * Lets other code issue commands through the same callback the session uses.
     */
    fun getCallbackCompat(): MediaSessionCompat.Callback {
        return callbackCompat
    }

    private inner class OnAudioNoisyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                playerHolder.stopPlaying()
            }
        }
    }

    private inner class ConnectedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any status other than media_connected, including a missing extra, stops playback.
            if (intent.getStringExtra("media_connection_status") != "media_connected") {
                playerHolder.stopPlaying()
            }
        }
    }

    override fun onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; if the first call throws, the second is skipped.
        try {
            unregisterReceiver(connectedReceiver)
            unregisterReceiver(onAudioNoisyReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        // Playback stops and focus is given up before the player and session are released.
        playerHolder.stopPlaying()
        session.isActive = false
        abandonAudioFocus()
        playerHolder.releasePlayer()
        session.release()
        notificationManager.hideNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isForegroundService) {
            stopForeground(Service.STOP_FOREGROUND_DETACH)
        } else {
            stopSelf()
        }
        // Checked first because releasing a reference-counted wifi lock that is not held throws.
        if (playerHolder.wifiLock.isHeld) playerHolder.wifiLock.release()
        super.onDestroy()
    }

    /**
     * Returns a cold flow: nothing runs until it is collected, and then emitAudioProgress is
     * called in a loop on the IO dispatcher.
     */
    fun audioProgress(exoPlayer: ExoPlayer): Flow<Int> = flow {
        while (true) {
            emitAudioProgress(this, exoPlayer)
        }
    }.flowOn(Dispatchers.IO)

    override fun onLowMemory() {
        Log.e("onLowMemory", "onLowMemory")
        playerHolder.player?.apply {
            // Empties the player's playlist, which also ends the current item.
            clearMediaItems()
        }
        super.onLowMemory()
    }

    /**
     * Returns currentItem as it stands at the call; the coroutine runs afterward on Main, so a
     * custom action rebuild or item refresh it makes is not part of this return value.
     */
    override fun getMetadata(player: Player): MediaMetadataCompat {

        CoroutineScope(Dispatchers.Main).launch {
            // Rebuild the playback state when the custom action buttons no longer match the vote status
            if (mediaSessionConnector?.mediaSession?.controller?.playbackState?.customActions?.size != validateCustomActionButtons(
                    getVoteStatus()
                ).size
            ) {
                mediaSessionConnector?.mediaSession?.controller?.playbackState?.let {
                    setStreamPlaybackState(it.state)
                }
            }

            // The current item is refreshed on IO only while the player is playing.
            if (player.isPlaying) {
                withContext(Dispatchers.IO) {
                    refreshCurrentItem(this@MediaService)
                }
            }
        }
        return currentItem
    }

    /**
     * Suspends while album art loads on IO, then builds metadata from the player; position and
     * player_id are stored as strings, so position 0 becomes "0". A null bitmap is replaced by a
     * 1x1 ARGB_8888 bitmap, so the album art key is always set.
     */
    suspend fun generateMediaMetadata(players: Players, mediaId: String, position: Int) {
        val bmp = CoroutineScope(Dispatchers.IO).async {
            loadAlbumArt(players)
        }.await()

        // METADATA_KEY_MEDIA_URI is the player's stream. Duration -1 marks an unknown length.
        val metadata =
            MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                players.name).putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                players.artist).putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                mediaId).putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                players.streams.android).putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                players.logo).putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                players.logo).putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L).putLong(
                    "androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE", 0L)
                .putString("position", "$position")
                .putString("player_id", "${players.id}")
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                    bmp ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)).build()

        // Awaited, so code that reads currentItem right after the call sees the new values.
        CoroutineScope(Dispatchers.IO).async {
            updateMediaSession(metadata, this@MediaService)
        }.await()
    }
}
