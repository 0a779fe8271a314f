package com.renlelix.common.models

/** A radio station, or a podcast whose streams.android is its RSS feed. */
data class Players(val id: Int, val name: String?, val artist: String?, val logo: String?, val streams: Streams)

data class Streams(val android: String)
