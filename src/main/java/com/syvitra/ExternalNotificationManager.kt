/*
 * Wraps ExoPlayer's PlayerNotificationManager for the media service. It shows a notification for
 * whichever player is set and fills the title, text, icon and tap action from the session's
 * current metadata, so publishing new metadata changes the notification.
 */
package com.syvitra

import android.app.PendingIntent
import android.graphics.Bitmap
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.jrfmradio.R
import com.renlelix.common.MediaService

/** The player notification, with its texts from the session's metadata. */
class ExternalNotificationManager(
    service: MediaService,
    session: MediaSessionCompat,
    listener: PlayerNotificationManager.NotificationListener,
) {
    /**
     * Fixed notification id and channel id; the channel is named from a string resource.
     */
    private val playerNotificationManager = PlayerNotificationManager.Builder(service, 45881, "com.renlelix.common.PLAYER")
        .setChannelNameResourceId(R.string.player_channel_name)
        .setSmallIconResourceId(R.drawable.ic_radio)
        .setNotificationListener(listener)
        .setMediaDescriptionAdapter(object : PlayerNotificationManager.MediaDescriptionAdapter {
            override fun getCurrentContentTitle(player: Player): CharSequence =
                session.controller.metadata?.description?.title ?: ""

            override fun createCurrentContentIntent(player: Player): PendingIntent? = session.controller.sessionActivity

            override fun getCurrentContentText(player: Player): CharSequence? =
                session.controller.metadata?.description?.subtitle

            // Returns the bitmap already in the metadata and never calls the callback.
            override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? =
                session.controller.metadata?.description?.iconBitmap
        })
        .build()
        .apply { setMediaSessionToken(session.sessionToken) }

    /**
     * The notification follows this player's state until it is replaced or cleared.
     */
    fun showNotificationForPlayer(player: Player?) {
        playerNotificationManager.setPlayer(player)
    }

    fun hideNotification() {
        // Setting a null player removes the notification.
        playerNotificationManager.setPlayer(null)
    }
}
