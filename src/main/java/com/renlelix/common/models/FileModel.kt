package com.renlelix.common.models

/** A downloaded episode stored at path. */
data class FileModel(val title: String?, val author: String?, val path: String, val status: Int)
