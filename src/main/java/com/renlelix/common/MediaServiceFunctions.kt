/*
 * Top-level helpers shared by the media service and its player. They keep the playing item's
 * metadata in currentItem and publish it and the playback state to the service's session. They
 * also read the listener's vote for the playing song and show it as buttons and a rating.
 * getVoteStatus keys the vote by currentItem's title and artist, so updateMediaSession must run
 * before the buttons or rating are rebuilt. Helpers that need the service fall back or do nothing
 * while mediaService is null.
 */
package com.renlelix.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.jrfmradio.R
import com.renlelix.common.models.Players
import com.renlelix.common.models.Streams
import com.renlelix.common.objects.ChannelHelper
import com.renlelix.common.objects.SettingsDataManager
import com.renlelix.common.repositories.StreamsRepository
import com.renlelix.common.repositories.UpdateSongRepository
import com.renlelix.common.streamCustomization.PrefsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import unnamed.MainData
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

/** The running media service; set by its onCreate. */
var mediaService: MediaService? = null

val currentItemUri = MutableLiveData<Uri>()

/**
 * Starts as empty metadata, so title, artist and player_id read as null until the first
 * updateMediaSession.
 */
var currentItem: MediaMetadataCompat = MediaMetadataCompat.Builder().build()

/**
 * Every published playback state advertises this same action set, whatever the state is.
 */
private const val PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
    PlaybackStateCompat.ACTION_FAST_FORWARD or PlaybackStateCompat.ACTION_REWIND or
    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or
    PlaybackStateCompat.ACTION_SET_RATING

/** Replaces each {name} in the URL with the URL-encoded stored value of that name. */
fun filledOutStreamUrl(url: String): String =
    Regex("\\{(\\w+)\\}").replace(url) { URLEncoder.encode(PrefsHelper.getString(it.groupValues[1]) ?: "", "UTF-8") }

fun logFirebaseEvent(name: String, context: Context, bundle: Bundle) {
    FirebaseAnalytics.getInstance(context).logEvent(name, bundle)
}

/**
 * Null when the station has no logo or the read fails; it blocks the calling thread on the
 * network.
 */
fun loadAlbumArt(players: Players): Bitmap? = try {
    players.logo?.let { logo -> URL(logo).openStream().use { BitmapFactory.decodeStream(it) } }
} catch (e: IOException) {
    null
}

fun updateMediaSession(metadata: MediaMetadataCompat, context: Context) {
    // Set before publishing, so getVoteStatus and refreshCurrentItem, which read currentItem, see
    // the new song.
    currentItem = metadata
    mediaService?.session?.setMetadata(metadata)
}

/** The stored vote for the song now playing. */
fun getVoteStatus(): Int = mediaService?.updateSongRepository?.getVote(
    currentItem.getString(MediaMetadataCompat.METADATA_KEY_TITLE) ?: "",
    currentItem.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) ?: ""
) ?: UpdateSongRepository.VOTE_NONE

/** Like is offered unless the song is liked, dislike unless it is disliked. */
fun validateCustomActionButtons(voteStatus: Int): List<PlaybackStateCompat.CustomAction> = listOfNotNull(
    if (voteStatus != UpdateSongRepository.VOTE_LIKED) PlaybackStateCompat.CustomAction.Builder(
        "com.socastappv2.common.custom_action_like", "Like", R.drawable.ic_thumb_up
    ).build() else null,
    if (voteStatus != UpdateSongRepository.VOTE_DISLIKED) PlaybackStateCompat.CustomAction.Builder(
        "com.socastappv2.common.custom_action_dislike", "Dislike", R.drawable.ic_thumb_down
    ).build() else null
)

fun setStreamPlaybackState(state: Int) {
    val service = mediaService ?: return
    // Position comes from the player, or 0 when none exists; the speed is always 1.
    val builder = PlaybackStateCompat.Builder()
        .setState(state, service.playerHolder.player?.currentPosition ?: 0L, 1f)
        .setActions(PLAYBACK_ACTIONS)
    // Example: a liked song gets only the Dislike action, and an unrated one gets both.
    validateCustomActionButtons(getVoteStatus()).forEach { builder.addCustomAction(it) }
    service.session.setPlaybackState(builder.build())
}

/** Puts the stored vote into the current item as its user rating. */
fun refreshCurrentItem(context: Context) {
    // Maps the stored vote onto a thumb rating, unrated for VOTE_NONE or any other value.
    val rating = when (getVoteStatus()) {
        UpdateSongRepository.VOTE_LIKED -> RatingCompat.newThumbRating(true)
        UpdateSongRepository.VOTE_DISLIKED -> RatingCompat.newThumbRating(false)
        else -> RatingCompat.newUnratedRating(RatingCompat.RATING_THUMB_UP_DOWN)
    }
    // The builder starts from a copy of currentItem, so only the rating key changes.
    updateMediaSession(
        MediaMetadataCompat.Builder(currentItem).putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, rating).build(),
        context
    )
}

/** Keeps the fresh settings; a new logo of the station now playing reaches its metadata. */
suspend fun createPlayerStreamWDiffLogo(mainData: MainData, context: Context) {
    // Stored even when nothing is playing, so later lookups use these settings.
    SettingsDataManager.mainData = mainData
    val playerId = currentItem.getString("player_id") ?: return
    // Ids are compared as text because player_id is read back from the metadata as a string.
    val player = mainData.players?.firstOrNull { "${it.id}" == playerId } ?: return
    // Metadata is rebuilt only when the logo differs from the album art URI now published.
    if (player.logo != currentItem.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)) {
        mediaService?.generateMediaMetadata(player, "Radio Details", 0)
    }
}

/** The episodes of the podcast whose id is parentId; sends the detached result once. */
fun loadOtherChildren(
    parentId: String,
    context: Context,
    result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>,
) {
    // getMainData may first fetch the settings from the server and getEpisodes reads the feed, so
    // this blocks on the network.
    val podcast = SettingsDataManager.getMainData(context)?.podcasts?.firstOrNull { "${it.id}" == parentId }
    if (podcast == null) {
        // An unknown podcast id still sends a result, so the browser's request is answered.
        result.sendResult(emptyList())
        return
    }
    result.sendResult(StreamsRepository().getEpisodes(podcast.streams.android).map {
        // Each episode carries its podcast's id and logo; an episode with no enclosure URL gets an
        // empty stream.
        val player = Players(podcast.id, it.title, it.author, podcast.logo, Streams(it.url ?: ""))
        // Every episode shares the media id Episode Details and is told apart by its players JSON.
        ChannelHelper.mediaItem(
            "Episode Details", it.title, it.author, podcast.logo, Gson().toJson(player),
            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
        )
    })
}

/** Emits the played percentage, then waits a second. */
suspend fun emitAudioProgress(collector: FlowCollector<Int>, exoPlayer: ExoPlayer) {
    // The player is read on the main thread. Example: position 30000 ms of 120000 ms gives 25; a
    // zero or unknown duration gives 0.
    val percent = withContext(Dispatchers.Main) {
        if (exoPlayer.duration > 0) (exoPlayer.currentPosition * 100 / exoPlayer.duration).toInt() else 0
    }
    collector.emit(percent)
    // The one-second pause sets the sample rate when this is called repeatedly.
    delay(1000)
}
