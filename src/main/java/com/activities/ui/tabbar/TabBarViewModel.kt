package com.activities.ui.tabbar

import android.graphics.drawable.Drawable
import androidx.lifecycle.MutableLiveData

/** The snackbar's state; the download notification manager posts to it. */
class TabBarViewModel {
    val showSnackbar = MutableLiveData(false)
    val snackbarMessage = MutableLiveData<String>()
    val itemsColor = MutableLiveData<Int>()
    val backgroundColor = MutableLiveData<Int>()
    val snackbarIcon = MutableLiveData<Drawable>()
}
