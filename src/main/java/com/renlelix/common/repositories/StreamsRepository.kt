/*
 * Fetches remote data on the calling thread: the station settings as Gson-parsed JSON from a URL
 * in the string resources, and a podcast's episodes parsed from its RSS feed with a pull parser.
 */
package com.renlelix.common.repositories

import android.content.Context
import android.util.Xml
import com.google.gson.Gson
import com.jrfmradio.R
import com.renlelix.common.models.ItemModel
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import unnamed.MainData
import java.io.IOException
import java.net.URL

class StreamsRepository {
    /** The station's settings, or null when the server can't be read. */
    fun getStreamsList(context: Context): MainData? = try {
        Gson().fromJson(URL(context.getString(R.string.streams_url)).readText(), MainData::class.java)
    } catch (e: IOException) {
        null
    }

    /** The episodes of a podcast's RSS feed; none when it can't be read. */
    fun getEpisodes(feedUrl: String): List<ItemModel> {
        val episodes = ArrayList<ItemModel>()
        try {
            URL(feedUrl).openStream().use { stream ->
                val parser = Xml.newPullParser()
                // With namespace processing off, the prefixed tag name itunes:author is matched as
                // written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(stream, null)
                var item: ItemModel? = null
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    // An episode is added when its item closes; its title, author and enclosure
                    // URL are copied in as their tags start.
                    if (parser.eventType == XmlPullParser.END_TAG && parser.name == "item") {
                        item?.let { episodes.add(it) }
                        item = null
                    }
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    // Tags outside an item, such as the channel's own title, find item null and
                    // are dropped.
                    when (parser.name) {
                        "item" -> item = ItemModel(null, null, null)
                        "title" -> item = item?.copy(title = parser.nextText())
                        "itunes:author" -> item = item?.copy(author = parser.nextText())
                        "enclosure" -> item = item?.copy(url = parser.getAttributeValue(null, "url"))
                    }
                }
            }
        } catch (e: IOException) {
            // A read or parse error also drops any episodes already parsed.
            return emptyList()
        } catch (e: XmlPullParserException) {
            return emptyList()
        }
        return episodes
    }
}
