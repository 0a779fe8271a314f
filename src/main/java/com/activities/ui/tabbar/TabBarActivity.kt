/*
 * Launcher activity that binds each snackbar field of its TabBarViewModel to one view and
 * registers itself with PlayerApp, so other code can reach the model through the app and post
 * snackbar state. The views are looked up once, and every later LiveData value is written straight
 * onto them. onDestroy clears the app's reference only if it still points to this instance.
 */
package com.activities.ui.tabbar

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.PlayerApp
import com.jrfmradio.R

/** The launcher: shows the snackbar that the download notification manager posts. */
class TabBarActivity : Activity() {
    val tabBarViewModel = TabBarViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_bar)
        val snackbar = findViewById<View>(R.id.snackbar)!!
        val text = findViewById<TextView>(R.id.snackbarText)!!
        val icon = findViewById<ImageView>(R.id.snackbarIcon)!!
        tabBarViewModel.showSnackbar.observeForever { snackbar.visibility = if (it) View.VISIBLE else View.GONE }
        tabBarViewModel.snackbarMessage.observeForever { text.text = it }
        tabBarViewModel.itemsColor.observeForever { text.setTextColor(getColor(it)) }
        tabBarViewModel.backgroundColor.observeForever { snackbar.setBackgroundColor(getColor(it)) }
        tabBarViewModel.snackbarIcon.observeForever { icon.setImageDrawable(it) }
        (application as PlayerApp).setActivity(this)
    }

    override fun onDestroy() {
        val app = application as PlayerApp
        // A newer instance may already have registered itself; clearing only on a match keeps that
        // one.
        if (app.getActivity() == this) app.setActivity(null)
        super.onDestroy()
    }
}
