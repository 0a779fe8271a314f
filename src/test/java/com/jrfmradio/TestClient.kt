package com.jrfmradio

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import androidx.media.MediaBrowserServiceCompat
import com.jrfmradio.stubs.StationServer
import com.renlelix.common.currentItem
import com.renlelix.common.objects.SettingsDataManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import unnamed.AppMediaService

/** Idles the main looper until the condition holds, letting IO and player threads work meanwhile. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** A media client connected to AppMediaService as a car head unit connects, with the station stand-in serving. */
class TestClient(val app: Application, serve: Boolean = true) {
    val serviceController = Robolectric.buildService(AppMediaService::class.java)
    val service: AppMediaService
    val browser: MediaBrowserCompat
    val controller: MediaControllerCompat

    init {
        SettingsDataManager.mainData = null
        currentItem = MediaMetadataCompat.Builder().build()
        if (serve) StationServer.start(app.getString(R.string.streams_url)) else StationServer.stop()
        service = serviceController.create().get()
        val component = ComponentName(app, AppMediaService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component))
        )
        browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        waitFor { browser.isConnected }
        controller = MediaControllerCompat(app, browser.sessionToken)
    }

    fun children(parentId: String): List<MediaBrowserCompat.MediaItem> {
        var children: List<MediaBrowserCompat.MediaItem>? = null
        browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, items: List<MediaBrowserCompat.MediaItem>) {
                children = items
            }
        })
        waitFor { children != null }
        return children!!
    }
}
