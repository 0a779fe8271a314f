package com.jrfmradio

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Looper
import android.os.Process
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
import java.lang.reflect.Method
import java.time.Duration
import java.lang.reflect.Proxy

/** Runs the main looper, 10 ms of the system clock at a time, until the condition holds; IO and player threads work meanwhile. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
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
        relaySession()
    }

    /**
     * Robolectric has no system session service: its session and controller binders do nothing.
     * This does that service's part: the controller's calls reach the session's callback stub (as
     * from another process), and the metadata that the session sets reaches the controller.
     */
    private fun relaySession() {
        val session = service.session.mediaSession as MediaSession
        val fwController = controller.mediaController as MediaController
        val stub = field(MediaSession::class.java, "mCbStub").get(session)
        relay(MediaController::class.java, "mSessionBinder", fwController) { method, args ->
            val name = "on" + method.name.removePrefix("send").replaceFirstChar { it.uppercase() }
            val target = stub.javaClass.methods.find { it.name == name && it.parameterCount == args.size + 2 }
            target?.invoke(stub, args[0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray()) != null || target != null
        }
        relay(MediaSession::class.java, "mBinder", session) { method, args ->
            if (method.name == "setMetadata") shadowOf(fwController).setMetadata(args[0] as MediaMetadata?)
            false
        }
    }

    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    /** Wraps a binder proxy: handle() runs first and, when it returns false, the original answers. */
    private fun relay(type: Class<*>, name: String, owner: Any, handle: (Method, Array<Any?>) -> Boolean) {
        val original = field(type, name).get(owner)
        val proxy = Proxy.newProxyInstance(original.javaClass.classLoader, original.javaClass.interfaces) { _, method, args ->
            if (handle(method, args ?: emptyArray())) null else method.invoke(original, *(args ?: emptyArray()))
        }
        field(type, name).set(owner, proxy)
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
