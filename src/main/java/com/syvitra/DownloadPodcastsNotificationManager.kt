/*
 * Shows a single download notification with a fixed id and mirrors its state into a snackbar on
 * the tab-bar activity's view model. Callers register downloads with showNotification, report
 * progress through updateProgressBar and report failures through showErrorNotification. All three
 * edit one shared RemoteViews and then re-post the same builder, so the latest call decides what
 * the notification shows. The episodes list holds the downloads the notification describes: an
 * episode is added on show or error and removed once its progress reaches the completion
 * threshold. The init block must build the builder, layout, button intents and channel before any
 * method runs.
 */
package com.syvitra

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.PlayerApp
import com.activities.ui.tabbar.TabBarActivity
import com.broadcasts.DownloadNotificationBroadcast
import com.converters.convertToLocalEpisode
import com.jrfmradio.R
import com.renlelix.common.models.ItemModel
import com.renlelix.common.objects.SettingsDataManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The context supplies strings, drawables, the package name for the layout, the pending intents
 * and the notification system service.
 */
class DownloadPodcastsNotificationManager(private val context: Context) {
    private val notificationCompatBuilder: NotificationCompat.Builder
    private val notificationManager: NotificationManager
    /**
     * Kept in the order episodes were added. showNotification appends without checking, so the
     * same episode can appear twice, while showErrorNotification adds only when it is absent.
     */
    private val episodes = ArrayList<ItemModel>()
    /**
     * The builder was handed this same instance in init, so every change made here appears on the
     * next build() and notify().
     */
    private val remoteViews: RemoteViews
    /**
     * Scratch buffer shared by all three methods; each use clears it before and after building the
     * title list.
     */
    private val list = StringBuilder()
    /**
     * Read once, when the manager is constructed; a later activity is never picked up. Every
     * snackbar update goes through safe calls, so all of them are skipped when this is null.
     */
    private val activity: TabBarActivity? = PlayerApp.appInstance.getActivity()
    /**
     * With one episode the notification shows its author and title. With more, it shows a count
     * and one title per line; for example, a third call gives "3 files downloading" above three
     * titles.
     */
    fun showNotification(episode: ItemModel) {
        episodes.add(episode)
        // Restores the normal button row after an error layout left the retry button visible.
        remoteViews.setViewVisibility(R.id.linearButtons, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.retryText, View.GONE)
        if (episodes.size == 1) {
            remoteViews.setTextViewText(R.id.podcastAuthor, episode.author)
            remoteViews.setTextViewText(R.id.podcastTitle, episode.title)
            remoteViews.setViewVisibility(R.id.listEpisodes, View.GONE)
        } else {
            // Blanked because the heading now covers several episodes rather than one author.
            remoteViews.setTextViewText(R.id.podcastAuthor, "")
            remoteViews.setTextViewText(R.id.podcastTitle, episodes.size.toString() + " files downloading")
            remoteViews.setViewVisibility(R.id.listEpisodes, View.VISIBLE)
            list.clear()
            for (e in episodes) {
                list.append(e.title + "\n")
            }
            remoteViews.setTextViewText(R.id.listEpisodes, list.toString())
            list.clear()
        }
        // Posting under the same id replaces any notification already shown, so there is only ever
        // one download notification.
        notificationManager.notify(46724, notificationCompatBuilder.build())
    }

    /**
     * Only removes the notification; episodes is left as it is, so the count on the next show
     * continues from the old list.
     */
    fun hideNotification() {
        notificationManager.cancel(46724)
    }

    @SuppressLint("MissingPermission", "StringFormatInvalid")
    fun updateProgressBar(
        percent: Int,
        time: Int,
        episode: ItemModel,
        path: String
    ) {
        // Runs on the main dispatcher in a fresh scope whose result is not kept, so this method
        // returns before any view or snackbar changes.
        CoroutineScope(Dispatchers.Main).async {
            // Anything from 98 counts as finished: 98 takes the completed path, and 97 still shows
            // progress.
            if (percent >= 98) {
                // When nothing is tracked, for example after every episode has already completed,
                // the current views are simply re-posted.
                if (episodes.isNotEmpty()) {
                    // The downloaded file path is folded into a local episode, which is then
                    // passed to PlayerApp.appInstance.setEpisode.
                    val localEpisode = convertToLocalEpisode(episode, path, 2)
                    PlayerApp.appInstance.setEpisode(localEpisode)
                    remoteViews.setImageViewResource(
                        R.id.smallIcon,
                        R.drawable.ic_radio
                    )
                    // Hides the progress widgets and the cancel button, because this download is
                    // finished.
                    remoteViews.setViewVisibility(R.id.determinateBar, View.GONE)
                    remoteViews.setViewVisibility(R.id.timeRemainingTitle, View.GONE)
                    remoteViews.setViewVisibility(R.id.podcastAuthor, View.GONE)
                    remoteViews.setViewVisibility(R.id.percent, View.GONE)
                    remoteViews.setViewVisibility(R.id.cancelText, View.GONE)
                    remoteViews.setTextViewText(R.id.text_appname, SettingsDataManager.mainData?.name)
                    Log.e("TAG", "updateProgressBar1: " + episodes.size)
                    // The plural suffix depends on the count, which still includes this episode
                    // because removal happens later. For example, three tracked episodes give the
                    // arguments "3" and "s", while one gives "1" and "".
                    remoteViews.setTextViewText(
                        R.id.podcastTitle,
                        if (episodes.size > 1) context.getString(
                            R.string.download_completed_title,
                            episodes.size.toString(),
                            "s"
                        )
                        else context.getString(
                            R.string.download_completed_title,
                            episodes.size.toString(),
                            ""
                        )
                    )
                    remoteViews.setTextViewText(R.id.percent, "")
                    // The list shows every title still tracked, including the episode that just
                    // finished.
                    remoteViews.setViewVisibility(R.id.listEpisodes, View.VISIBLE)
                    list.clear()
                    for (e in episodes) {
                        list.append(e.title + "\n")
                    }
                    remoteViews.setTextViewText(R.id.listEpisodes, list.toString())
                    list.clear()
                    // Play is offered only for a single download. The progress and error layouts
                    // hide it again.
                    if (episodes.size == 1) {
                        remoteViews.setViewVisibility(R.id.playText, View.VISIBLE)
                    }
                    // The LiveData values are set with postValue, which may be called from this
                    // background thread. showSnackbar is turned on only when it currently reads
                    // false.
                    withContext(Dispatchers.IO) {
                        if (activity?.tabBarViewModel?.showSnackbar?.value == false) {
                            activity?.tabBarViewModel?.showSnackbar?.postValue(true)
                        }
                        if (episodes.isNotEmpty()) {
                            activity?.tabBarViewModel?.snackbarMessage?.postValue(
                                if (episodes.size > 1) {
                                    activity.getString(
                                        R.string.download_completed_title,
                                        episodes.size.toString(),
                                        "s"
                                    )
                                } else activity.getString(
                                    R.string.download_completed_title,
                                    episodes.size.toString(),
                                    ""
                                )
                            )
                        } else {
                            activity?.tabBarViewModel?.snackbarMessage?.postValue(
                                if (episodes.size > 1) {
                                    activity?.getString(
                                        R.string.download_completed_title,
                                        episodes.size.toString(),
                                        "s"
                                    )
                                } else activity.getString(
                                    R.string.download_completed_title,
                                    episodes.size.toString(),
                                    ""
                                )
                            )
                        }
                        // Success colours and a check icon mark the snackbar as a completion
                        // message.
                        activity?.tabBarViewModel?.itemsColor?.postValue(R.color.success_dark)
                        activity?.tabBarViewModel?.backgroundColor?.postValue(R.color.success_light)
                        activity?.tabBarViewModel?.snackbarIcon?.postValue(
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.ic_check_underline_2x
                            ) as Drawable
                        )
                    }
                    // Removed only after the messages are built, so the counts above still include
                    // it. An episode that is not in the list leaves it unchanged.
                    episodes.remove(episode)
                    notificationManager.notify(46724, notificationCompatBuilder.build())
                } else {
                    notificationManager.notify(46724, notificationCompatBuilder.build())
                }
            } else {
                // While the download is in progress, the snackbar gets the count, the percent and
                // the plural suffix. For example, two episodes at 45 give "2", "45%" and "s".
                withContext(Dispatchers.IO) {
                    if (activity?.tabBarViewModel?.showSnackbar?.value == false) {
                        activity?.tabBarViewModel?.showSnackbar?.postValue(true)
                    }
                    activity?.tabBarViewModel?.snackbarMessage?.postValue(
                        if (episodes.size > 1) context.getString(
                            R.string.downloads_in_progress,
                            episodes.size.toString(),
                            "$percent%",
                            "s"
                        )
                        else context.getString(
                            R.string.downloads_in_progress,
                            episodes.size.toString(),
                            "$percent%",
                            ""
                        )
                    )
                    // Info colours and a download icon distinguish progress from the success and
                    // danger styles.
                    activity?.tabBarViewModel?.itemsColor?.postValue(R.color.info_dark)
                    activity?.tabBarViewModel?.backgroundColor?.postValue(R.color.info_light)
                    activity?.tabBarViewModel?.snackbarIcon?.postValue(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_progress_download
                        ) as Drawable
                    )
                }
                // The new progress is posted under the same id 46724 below.
                remoteViews.setViewVisibility(R.id.determinateBar, View.VISIBLE)
                // Brings back the progress widgets that the completed and error layouts hide, and
                // hides play, since the download is not finished.
                remoteViews.setViewVisibility(R.id.timeRemainingTitle, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.podcastAuthor, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.percent, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.playText, View.GONE)
                remoteViews.setViewVisibility(R.id.cancelText, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.divider, View.GONE)
                // The maximum is 100, so percent is used as given, and the bar is determinate.
                remoteViews.setProgressBar(R.id.determinateBar, 100, percent, false)
                remoteViews.setTextViewText(R.id.percent, "$percent%")
                remoteViews.setTextViewText(
                    R.id.timeRemainingTitle,
                    context.getString(R.string.time_remaining, time)
                )
                notificationManager.notify(46724, notificationCompatBuilder.build())
            }
        }
    }

    /**
     * Records the episode with PlayerApp.appInstance.setEpisodeModel and switches the shared views
     * to the error layout. The snackbar is updated in GlobalScope, which is tied to no lifecycle,
     * while the notification is updated on the caller's thread. The notification can therefore be
     * posted before the snackbar values are.
     */
    @SuppressLint("MissingPermission")
    fun showErrorNotification(episode: ItemModel) {
        PlayerApp.appInstance.setEpisodeModel(episode)
        if (!episodes.contains(episode)) {
            episodes.add(episode)
        }
        GlobalScope.launch(Dispatchers.IO) {
            if (!episodes.isEmpty()) {
                if (activity?.tabBarViewModel?.showSnackbar?.value == false) {
                    activity?.tabBarViewModel?.showSnackbar?.postValue(true)
                }
                activity?.tabBarViewModel?.snackbarMessage?.postValue(
                    if (episodes.size > 1) {
                        // The failure message follows the same count and suffix rule as the other
                        // messages, with "s" when more than one episode is tracked.
                        context.getString(
                            R.string.download_failed_title,
                            episodes.size.toString(),
                            "s"
                        )
                    } else context.getString(
                        R.string.download_failed_title,
                        episodes.size.toString(),
                        ""
                    )
                )
                // Danger colours and an alert icon mark the snackbar as a failure.
                activity?.tabBarViewModel?.itemsColor?.postValue(R.color.danger_dark)
                activity?.tabBarViewModel?.backgroundColor?.postValue(R.color.danger_light)
                activity?.tabBarViewModel?.snackbarIcon?.postValue(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_alert_circle_outline
                    )!!
                )
            }
        }
        // In the error layout retry and cancel are visible, and the progress widgets and play are
        // hidden.
        remoteViews.setViewVisibility(R.id.linearButtons, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.retryText, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.cancelText, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.divider, View.GONE)
        remoteViews.setViewVisibility(R.id.text_appname, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.playText, View.GONE)
        remoteViews.setViewVisibility(R.id.determinateBar, View.GONE)
        remoteViews.setViewVisibility(R.id.timeRemainingTitle, View.GONE)
        remoteViews.setViewVisibility(R.id.percent, View.GONE)
        remoteViews.setImageViewResource(R.id.smallIcon, R.drawable.ic_radio)
        // The list shows every tracked episode, including downloads still in progress, and not
        // only the one that failed.
        remoteViews.setViewVisibility(R.id.listEpisodes, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.podcastAuthor, View.VISIBLE)
        remoteViews.setTextViewText(R.id.podcastTitle, context.getString(R.string.download_failed_title))
        remoteViews.setTextViewText(R.id.podcastAuthor, episode.author)
        list.clear()
        for (e in episodes) {
            list.append(e.title + "\n")
        }
        remoteViews.setTextViewText(R.id.listEpisodes, list.toString())
        list.clear()
        // Replaces the header text set in init, just as the completion path does.
        remoteViews.setTextViewText(R.id.text_appname, SettingsDataManager.mainData?.name)
        notificationManager.notify(46724, notificationCompatBuilder.build())
    }

    /**
     * Every val above without an initializer must be assigned here. The builder and views come
     * first because the actions and channel setup use them.
     */
    init {
        notificationCompatBuilder = NotificationCompat.Builder(context, "com.renlelix.socastappv2.PODCAST_DOWNLOAD")
        remoteViews = RemoteViews(context.packageName, R.layout.notification_layout)
        // Each button sends a broadcast to DownloadNotificationBroadcast. The action string tells
        // the receiver which button was pressed, and the extra carries the value 0.
        val cancelIntent = Intent(context, DownloadNotificationBroadcast::class.java)
        cancelIntent.action = "com.renlelix.socastappv2.PODCAST_DOWNLOAD.CANCEL"
        cancelIntent.putExtra("com.renlelix.socastappv2.PODCAST_DOWNLOAD", 0)
        // All three use request code 0, but their actions differ, so Android treats them as
        // separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an existing match,
        // and an explicit mutability flag is required on newer API levels.
        val cancelDownloadPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            cancelIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val playDownloadIntent = Intent(context, DownloadNotificationBroadcast::class.java)
        playDownloadIntent.action = "com.renlelix.socastappv2.PODCAST_DOWNLOAD.PLAY"
        playDownloadIntent.putExtra("com.renlelix.socastappv2.PODCAST_DOWNLOAD", 0)
        val playDownloadPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            playDownloadIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val retryNotificationIntent = Intent(context, DownloadNotificationBroadcast::class.java)
        retryNotificationIntent.action = "com.renlelix.socastappv2.PODCAST_DOWNLOAD.RETRY"
        retryNotificationIntent.putExtra("com.renlelix.socastappv2.PODCAST_DOWNLOAD", 0)
        val retryDownloadPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            retryNotificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Initial header. It is overwritten with SettingsDataManager.mainData's name once a
        // download completes or fails.
        remoteViews.setTextViewText(R.id.text_appname, context.getString(R.string.download_manager_title))
        // The same three pending intents drive both the buttons inside the custom layout and the
        // standard actions added below.
        remoteViews.setOnClickPendingIntent(R.id.playText, playDownloadPendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.cancelText, cancelDownloadPendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.retryText, retryDownloadPendingIntent)
        notificationCompatBuilder.setSmallIcon(R.drawable.ic_radio)
        // The shared RemoteViews becomes the expanded layout, so every mutation above is shown
        // there on the next notify.
        notificationCompatBuilder.setCustomBigContentView(remoteViews)
        // Silent, so the frequent progress re-posts under the same id make no sound.
        notificationCompatBuilder.setSilent(true)
        notificationCompatBuilder.setAutoCancel(true)
        notificationCompatBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
        // Ongoing, so the user cannot swipe the notification away while downloads are tracked.
        // hideNotification removes it.
        notificationCompatBuilder.setOngoing(true)
        notificationCompatBuilder.addAction(R.drawable.ic_thumb_up, "Broadcats Cancel Action", cancelDownloadPendingIntent)
        notificationCompatBuilder.addAction(R.drawable.ic_thumb_down, "Broadcats Play Action", playDownloadPendingIntent)
        notificationCompatBuilder.addAction(R.drawable.ic_cog, "Broadcats Retry Action", retryDownloadPendingIntent)
        // Assigned after the builder setup but before any method can run, because every method
        // calls notify or cancel on it.
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not change its importance, so constructing the manager again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(
                "com.renlelix.socastappv2.PODCAST_DOWNLOAD",
                "NOTIFICATION_CHANNEL_NAME",
                importance
            )
            notificationCompatBuilder.setChannelId("com.renlelix.socastappv2.PODCAST_DOWNLOAD")
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }
}
