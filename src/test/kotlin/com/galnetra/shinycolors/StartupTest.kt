package com.galnetra.shinycolors

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Before
    fun host() {
        startHost()
        GameServer.reset()
    }

    @Test
    fun startLoadsTheHomeUrl() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitMain { activity.binding.webView.url != null }
        assertEquals(activity.getString(R.string.cs_server_web_home), activity.binding.webView.url)
    }
}
