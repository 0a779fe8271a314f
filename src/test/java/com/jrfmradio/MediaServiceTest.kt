package com.jrfmradio

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaServiceTest {
    private val client = TestClient(RuntimeEnvironment.getApplication())

    @Test
    fun browseRootListsRadioAndPodcasts() {
        assertEquals(listOf("Radio", "Podcasts"), client.children("root").map { it.mediaId })
    }
}
