package de.ralvatro.hermes.shell

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val shopUrl = "https://shop.example.com/index.php?app=android"

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)

    private fun MainActivity.client(): WebViewClient = shadowOf(webView()).webViewClient

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun startShowsSplashLoadsShopAndShowsContentWhenFinished() {
        val activity = start().get()
        val webView = activity.webView()
        assertEquals(shopUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(activity.shown(R.id.splashLayout) && activity.shown(R.id.progress))
        assertTrue(!activity.shown(R.id.content))

        activity.client().onPageFinished(webView, shopUrl)
        assertTrue(!activity.shown(R.id.splashLayout) && !activity.shown(R.id.progress))
        assertTrue(activity.shown(R.id.content))
    }
}
