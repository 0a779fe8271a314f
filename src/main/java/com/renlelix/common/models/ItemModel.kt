package com.renlelix.common.models

/** A podcast episode, read from an RSS item. */
data class ItemModel(val title: String?, val author: String?, val url: String?)
