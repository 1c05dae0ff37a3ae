/*
 * Drives MainActivity under Robolectric and checks the splash and content switch, the toolbar and
 * JavaScript bridges as the host changes, sharing, dial links, load errors with retry, the menu,
 * back, state restore, reloading on resume and push registration. Every test builds a fresh
 * activity with start() and reads it through the small extension helpers below. WebView callbacks
 * are fired by calling the activity's own WebViewClient directly, because Robolectric's WebView
 * loads nothing itself. Time-based behaviour is driven by passMinutes, which advances the main
 * looper's clock.
 */
package de.ralvatro.hermes.shell

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pushwoosh.Pushwoosh
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

// The app's own classes are instrumented so that their System.currentTimeMillis() follows Robolectric's clock
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["de.ralvatro.hermes.shell"])
class MainActivityTest {

    /**
     * The URL the activity loads on start and on the home action; later tests also use it as the
     * page that counts as the shop.
     */
    private val shopUrl = "https://shop.example.com/index.php?app=android"
    private val otherUrl = "https://other.org/page"

    /**
     * setup() takes the activity through create, start, post-create, resume and visible. The
     * controller is returned so that tests can later pause, resume or recreate the same activity.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)

    /**
     * This returns the client the activity installed on its WebView, so a test can call its
     * callbacks in the order a real load would.
     */
    private fun MainActivity.client(): WebViewClient = shadowOf(webView()).webViewClient

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The favicon argument is null because none of the checks here look at it.
     */
    private fun MainActivity.pageStarted(url: String) = client().onPageStarted(webView(), url, null)

    /**
     * The result always has two entries: index 0 is the "Android" interface and index 1 is the
     * other name. An entry is null while that interface is not registered.
     */
    private fun MainActivity.bridges() =
        listOf("Android", "shell_jdskfndhs").map { shadowOf(webView()).getJavascriptInterface(it) }

    /**
     * Robolectric removes each intent from the queue as it is read. A call therefore returns only
     * activities started since the last call, or null if there were none.
     */
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity

    /**
     * The main looper is idled for the given span, and any tasks that fall due in that span run.
     */
    private fun passMinutes(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test
    fun startShowsSplashLoadsShopAndShowsContentWhenFinished() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest, so the assertion proves that MainActivity is
        // the launcher entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = start(launch).get()
        val webView = activity.webView()
        assertEquals(shopUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // Until onPageFinished arrives, the splash and spinner cover the page and the content
        // stays hidden.
        assertTrue(activity.shown(R.id.splashLayout) && activity.shown(R.id.progress))
        assertFalse(activity.shown(R.id.content))

        activity.client().onPageFinished(webView, shopUrl)
        assertFalse(activity.shown(R.id.splashLayout) || activity.shown(R.id.progress))
        assertTrue(activity.shown(R.id.content))
    }

    @Test
    fun toolbarHiddenOnShopHostsAndShownElsewhere() {
        val activity = start().get()
        // A host outside the shop's domain shows the toolbar. A subdomain of the shop's domain
        // hides it.
        activity.pageStarted(otherUrl)
        assertTrue(activity.shown(R.id.toolbar))
        activity.pageStarted("https://pay.example.com/checkout")
        assertFalse(activity.shown(R.id.toolbar))
        // The test moves to a foreign host first, so the toolbar is hidden again only because of
        // the shop URL with an extra query parameter, not because it was left hidden.
        activity.pageStarted(otherUrl)
        activity.pageStarted("$shopUrl&page=2")
        assertFalse(activity.shown(R.id.toolbar))
        // A market: URL has no shop host, so the toolbar comes back.
        activity.pageStarted("market://details?id=com.example.app")
        assertTrue(activity.shown(R.id.toolbar))
    }

    @Test
    fun bridgesRemovedOffTheShopAndPutBackOnReturn() {
        val activity = start().get()
        assertTrue(activity.bridges().all { it != null })
        // The activity object itself is registered under the second bridge name.
        assertTrue(activity.bridges()[1] === activity)
        // Being sent to a foreign host through shouldOverrideUrlLoading removes both bridges.
        activity.client().shouldOverrideUrlLoading(activity.webView(), otherUrl)
        assertTrue(activity.bridges().all { it == null })
        // A www subdomain of the shop's domain puts both bridges back.
        activity.pageStarted("https://www.example.com/")
        assertTrue(activity.bridges().all { it != null })
        activity.pageStarted(otherUrl)
        activity.pageStarted(shopUrl)
        assertTrue(activity.bridges().all { it != null })
    }

    @Test
    fun shareSendsTextOnlyWhileBridgesAreOn() {
        val activity = start().get()
        activity.share("Look at this")
        val sent = activity.started()
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertEquals("Look at this", sent.getStringExtra(Intent.EXTRA_TEXT))

        // Once a foreign page starts, the bridges are off, so share launches nothing.
        activity.pageStarted(otherUrl)
        activity.share("Look at this")
        assertNull(activity.started())
    }

    @Test
    fun telLinkDialsAndHttpLinkLoadsInWebView() {
        val activity = start().get()
        // A true result means the client handled the tel: link itself by starting ACTION_DIAL with
        // the same URI. The http link returns false and is left to the WebView.
        assertTrue(activity.client().shouldOverrideUrlLoading(activity.webView(), "tel:+4930123456"))
        val dial = activity.started()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+4930123456", dial.dataString)

        assertFalse(activity.client().shouldOverrideUrlLoading(activity.webView(), otherUrl))
        assertNull(activity.started())
    }

    @Test
    fun loadErrorShowsErrorLayoutAndRetryReloads() {
        val activity = start().get()
        // mainFrame can be changed, so the same request is first reported as a subresource failure
        // and then as a main-frame failure.
        val request = object : WebResourceRequest {
            var mainFrame = false
            override fun getUrl() = Uri.parse(shopUrl)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        activity.pageStarted(shopUrl)
        activity.client().onReceivedError(activity.webView(), request, error)
        activity.client().onPageFinished(activity.webView(), shopUrl)
        // A failed subresource leaves the error layout hidden.
        assertFalse(activity.shown(R.id.errorLayout))

        request.mainFrame = true
        activity.pageStarted(shopUrl)
        activity.client().onReceivedError(activity.webView(), request, error)
        activity.client().onPageFinished(activity.webView(), shopUrl)
        // After a main-frame error, the error layout stays over the splash even after
        // onPageFinished, and the spinner is hidden.
        assertTrue(activity.shown(R.id.errorLayout) && activity.shown(R.id.splashLayout))
        assertFalse(activity.shown(R.id.progress))

        // Retry hides the error, brings back the splash and spinner, and reloads the WebView
        // exactly once.
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertFalse(activity.shown(R.id.errorLayout))
        assertTrue(activity.shown(R.id.splashLayout) && activity.shown(R.id.progress))
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
    }

    @Test
    fun menuReloadsAndGoesHome() {
        val activity = start().get()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // The WebView first moves to a foreign page, so the home check can only pass if home loads
        // the shop URL again.
        activity.webView().loadUrl(otherUrl)
        assertTrue(menu.performIdentifierAction(R.id.action_reload, 0))
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
        assertTrue(menu.performIdentifierAction(R.id.action_home, 0))
        assertEquals(shopUrl, shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInWebViewThenLeaves() {
        val activity = start().get()
        // Back steps through WebView history while it can go back. Without history, back finishes
        // the activity.
        shadowOf(activity.webView()).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView()).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedActivityLoadsSavedUrlWithItsBridgesAndLoadTime() {
        val controller = start()
        controller.get().webView().loadUrl(otherUrl)
        // Six minutes pass before recreation, so the restored page is more than five minutes old.
        passMinutes(6)
        val activity = controller.recreate().get()
        // The recreated activity reopens the saved foreign page instead of the shop URL, keeps the
        // bridges off for it, and reloads it once because its saved load time is stale.
        assertEquals(otherUrl, shadowOf(activity.webView()).lastLoadedUrl)
        assertTrue(activity.bridges().all { it == null })
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
    }

    @Test
    fun resumeReloadsOnlyPagesOlderThanFiveMinutes() {
        val controller = start()
        val activity = controller.get()
        // The finished load sets the time against which resume measures the page's age.
        activity.client().onPageFinished(activity.webView(), shopUrl)
        // At 4 minutes the page is not yet five minutes old, so resume leaves it and the content
        // stays visible.
        passMinutes(4)
        controller.pause().resume()
        assertEquals(0, shadowOf(activity.webView()).reloadInvocations)
        assertTrue(activity.shown(R.id.content))

        // The total is now 6 minutes, past five, so resume reloads once and shows the splash and
        // spinner again.
        passMinutes(2)
        controller.pause().resume()
        assertEquals(1, shadowOf(activity.webView()).reloadInvocations)
        assertTrue(activity.shown(R.id.splashLayout) && activity.shown(R.id.progress))
    }

    @Test
    fun startRegistersForPushAndNewsExtraOpensNews() {
        // The Pushwoosh instance is a static singleton that outlives earlier tests, so its flag is
        // cleared first.
        Pushwoosh.getInstance().registered = false
        // With OPEN_NEWS_FLAG set to true, the start URL gets "&openNews=true" added to its query.
        val activity = start(Intent().putExtra(MainActivity.OPEN_NEWS_FLAG, true)).get()
        assertTrue(Pushwoosh.getInstance().registered)
        assertEquals("$shopUrl&openNews=true", shadowOf(activity.webView()).lastLoadedUrl)
    }
}
