/*
 * Wraps the media service's ExoPlayer, which exists only after createPlayer and is dropped again
 * by releasePlayer. Starting playback prepares the player, holds a high-performance Wi-Fi lock and
 * attaches the player to the notification. stopPlaying releases the lock and hides the
 * notification but keeps the player for later use. Like and dislike store a vote for the current
 * item, then republish the session's state and rating.
 */
package com.renlelix.common

import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.renlelix.common.repositories.UpdateSongRepository
import com.syvitra.ExternalNotificationManager

/** Owns the service's ExoPlayer, its Wi-Fi lock and the player notification. */
class PlayerHolder(
    private val service: MediaService,
    private val session: MediaSessionCompat,
    private val notificationManager: ExternalNotificationManager,
) {
    var player: ExoPlayer? = null

    /**
     * Created once per holder; play and stopPlaying check isHeld because Wi-Fi locks are
     * reference-counted by default, so unmatched acquires would keep it held.
     */
    val wifiLock: WifiManager.WifiLock =
        (service.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PlayerHolder")

    fun createPlayer() {
        player = ExoPlayer.Builder(service).build()
    }

    /** Adds the item to the queue and plays it, so next / previous move through played items. */
    fun startPlaying(uri: Uri) {
        player?.apply {
            addMediaItem(MediaItem.fromUri(uri))
            // Example: with two items queued the new one is index 1, so playback jumps to it.
            seekToDefaultPosition(mediaItemCount - 1)
        }
        play()
    }

    /** Replaces the queue with this one stream and plays it. */
    fun startUniqueStreamPlaying(uri: Uri) {
        player?.setMediaItem(MediaItem.fromUri(uri))
        play()
    }

    /**
     * prepare is needed after stop or a new media item before play produces sound.
     */
    private fun play() {
        player?.apply {
            prepare()
            play()
        }
        if (!wifiLock.isHeld) wifiLock.acquire()
        notificationManager.showNotificationForPlayer(player)
    }

    fun stopPlaying() {
        player?.stop()
        if (wifiLock.isHeld) wifiLock.release()
        notificationManager.hideNotification()
    }

    fun pausePlaying() {
        player?.pause()
    }

    fun continuePlaying() {
        player?.play()
    }

    fun skipNextPlaying() {
        player?.seekToNextMediaItem()
    }

    fun skipPreviousPlaying() {
        player?.seekToPreviousMediaItem()
    }

    fun fastForwardPlaying() {
        player?.seekForward()
    }

    fun onRewind() {
        player?.seekBack()
    }

    fun likeButton() {
        vote(UpdateSongRepository.VOTE_LIKED)
    }

    fun dislikeButton() {
        vote(UpdateSongRepository.VOTE_DISLIKED)
    }

    /** Stores the vote for the current item, then refreshes its buttons and rating. */
    private fun vote(vote: Int) {
        service.updateSongRepository?.setVote(
            currentItem.getString(MediaMetadataCompat.METADATA_KEY_TITLE) ?: "",
            currentItem.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) ?: "",
            vote
        )
        // Republishing the current state rebuilds the custom actions from the new vote.
        setStreamPlaybackState(session.controller.playbackState?.state ?: PlaybackStateCompat.STATE_NONE)
        refreshCurrentItem(service)
    }

    fun releasePlayer() {
        player?.release()
        player = null
    }
}
