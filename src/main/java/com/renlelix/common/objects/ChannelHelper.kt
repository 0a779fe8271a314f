/*
 * Turns the cached station settings into the media browse tree: the root, the children of Radio
 * and of Podcasts, and the media items themselves. Playable items carry their station or episode
 * as Gson JSON under the players extra.
 */
package com.renlelix.common.objects

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import com.google.gson.Gson
import com.renlelix.common.models.Players

/** Builds the browse tree that media clients show from the station's settings. */
object ChannelHelper {

    fun createBrowsableListing(context: Context): List<MediaItem> {
        val mainData = SettingsDataManager.getMainData(context) ?: return emptyList()
        val players = mainData.players.orEmpty()
        val podcasts = mainData.podcasts.orEmpty()
        // A lone station with no podcasts is listed at the root as playable, skipping the Radio
        // folder.
        if (players.size == 1 && podcasts.isEmpty()) {
            return listOf(playerItem(players.first()))
        }
        // Each folder appears only if it has entries.
        return listOfNotNull(
            if (players.isNotEmpty()) mediaItem("Radio", "Radio", null, null, null, MediaItem.FLAG_BROWSABLE) else null,
            if (podcasts.isNotEmpty()) mediaItem("Podcasts", "Podcasts", null, null, null, MediaItem.FLAG_BROWSABLE) else null
        )
    }

    fun createChildrenListing(context: Context, parentId: String): List<MediaItem> {
        val mainData = SettingsDataManager.getMainData(context)
        return if (parentId == "Radio") {
            mainData?.players.orEmpty().map { playerItem(it) }
        } else {
            // Any parent other than Radio lists the podcasts, each browsable under its own id,
            // which loadOtherChildren then matches.
            mainData?.podcasts.orEmpty().map {
                mediaItem("${it.id}", it.name, it.artist, it.logo, null, MediaItem.FLAG_BROWSABLE)
            }
        }
    }

    /**
     * All stations share the media id Radio Details; the JSON extra tells them apart.
     */
    private fun playerItem(player: Players): MediaItem =
        mediaItem("Radio Details", player.name, player.artist, player.logo, Gson().toJson(player), MediaItem.FLAG_PLAYABLE)

    /** A listing item; playerJson, when given, is the "players" extra that playFromMediaId reads. */
    fun mediaItem(mediaId: String, title: String?, subtitle: String?, icon: String?, playerJson: String?, flags: Int): MediaItem {
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(mediaId)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setIconUri(icon?.let { Uri.parse(it) })
            .setExtras(playerJson?.let { Bundle().apply { putString("players", it) } })
            .build()
        return MediaItem(description, flags)
    }
}
