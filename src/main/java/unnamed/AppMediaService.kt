/*
 * Extends MediaService so its media session accepts two custom commands, PAUSE and PLAY, and
 * applies them to the player. Preferences are set up first, then the base service is created, then
 * the command receiver is registered on the session connector.
 */
package unnamed

import android.os.Bundle
import android.os.ResultReceiver
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.renlelix.common.MediaService
import com.renlelix.common.streamCustomization.PrefsHelper

class AppMediaService : MediaService() {
    override fun onCreate() {
        PrefsHelper.init(this)
        super.onCreate()
        // If the connector is null, no receiver is registered and custom commands go unanswered.
        mediaSessionConnector?.registerCustomCommandReceiver(AppCommandReceiver())
    }

    private inner class AppCommandReceiver : MediaSessionConnector.CommandReceiver {
        override fun onCommand(player: Player, command: String, extras: Bundle?, callback: ResultReceiver?): Boolean {
            if (command == "PAUSE") {
                player.pause()
                return true
            } else if (command == "PLAY") {
                // PLAY on a player that is already playing does nothing but still counts as
                // handled.
                if (!player.isPlaying) {
                    player.play()
                }
                return true
            } else {
                // Unknown commands get result code -1 with an empty bundle. Returning false tells
                // the connector they were not handled.
                callback?.send(-1, Bundle.EMPTY)
                return false
            }
        }
    }
}
