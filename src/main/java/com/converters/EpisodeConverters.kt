/*
 * Turns a feed episode into a downloaded-file record at path, keeping its title and author.
 */
package com.converters

import com.renlelix.common.models.FileModel
import com.renlelix.common.models.ItemModel

fun convertToLocalEpisode(episode: ItemModel, path: String, status: Int): FileModel =
    FileModel(episode.title, episode.author, path, status)
