/*
 * Hosts the shop website in a WebView and handles the native parts around it: a splash and spinner
 * until a page finishes, an error panel with a retry button when the main frame fails, a toolbar
 * shown only off the shop's hosts, and the phone dialer for tel links. Two JavaScript bridges
 * (WebAppInterface as "Android" and this activity's share method) are attached in onCreate, then
 * added or removed by updateBridges as navigation crosses the shop-host boundary. onReceivedError
 * sets hasError and onPageFinished reads it, while isLoaded and lastUpdated drive the splash and
 * the five-minute reload in onResume. The URL and timestamp are kept across recreation through
 * onSaveInstanceState.
 */
package de.ralvatro.hermes.shell

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import de.ralvatro.hermes.shell.shared.WebAppInterface

import java.net.URL
import java.nio.charset.Charset

class MainActivity : AppCompatActivity() {

    /**
     * Set only by main-frame failures and cleared at every page start or retry, so onPageFinished
     * can choose between the error panel and the content.
     */
    private var hasError: Boolean = false
    /**
     * Epoch milliseconds of the last full load; 0 means no load has been timed, and onResume then
     * skips the staleness check.
     */
    private var lastUpdated: Long = 0
    /**
     * Stays false until onPageFinished runs; while false, onResume puts the splash back over the
     * content.
     */
    private var isLoaded: Boolean = false
    /**
     * Starts true because onCreate attaches both interfaces without a check; updateBridges
     * compares against it so each add or remove happens only on a change. Volatile because share
     * reads it from the JavaScript bridge thread.
     */
    @Volatile
    private var bridgeEnabled: Boolean = true

    /**
     * Matching is exact: the host must equal one of the space-separated names in R.string.domains
     * or the host of customerShopUrl, so a subdomain matches only if listed. A null host, as from
     * a URL without one, gives false.
     */
    private fun isShopHost(host: String?): Boolean {
        if (host == null) return false
        val baseHost = URL(getString(R.string.customerShopUrl)).host
        return getString(R.string.domains).split(" ").contains(host) || baseHost == host
    }

    // The native interfaces are only available to pages of the shop's own domains
    private fun updateBridges(view: WebView, url: String?) {
        // A null URL or a URL without a host disables the bridges.
        val enabled = url != null && isShopHost(Uri.parse(url).host)
        if (enabled == bridgeEnabled) return
        bridgeEnabled = enabled
        if (enabled) {
            view.addJavascriptInterface(WebAppInterface(this), "Android")
            view.addJavascriptInterface(this, "shell_jdskfndhs")
        } else {
            view.removeJavascriptInterface("Android")
            view.removeJavascriptInterface("shell_jdskfndhs")
        }
    }

    /**
     * onResume calls this with true, and onPageFinished later reverses the same three views.
     */
    private fun showLoadingView(isShow: Boolean) {
        if (isShow) {
            findViewById<LinearLayout>(R.id.content).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.content).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        }
    }

    // Pushwoosh is called via reflection so the SDK is only needed when push is enabled
    private fun registerNotifications() {
        // Throws if the class is absent, so onCreate calls this only when useGoogleServices is
        // true. The instance from getInstance receives the argument-less
        // registerForPushNotifications call.
        val cPushwoosh = Class.forName("com.pushwoosh.Pushwoosh")
        val mGetInstance = cPushwoosh.getMethod("getInstance")
        val mRegisterForPushNotifications = cPushwoosh.getMethod("registerForPushNotifications")
        mRegisterForPushNotifications.invoke(mGetInstance.invoke(cPushwoosh))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_main)
        title = String(title.toString().toByteArray(Charsets.UTF_8), Charset.forName("utf-8"))
        isLoaded = false

        val baseHost = URL(getString(R.string.customerShopUrl)).host

        findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<WebView>(R.id.webView).settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this), "Android")
        findViewById<WebView>(R.id.webView).addJavascriptInterface(this, "shell_jdskfndhs")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<WebView>(R.id.webView).setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        }
        findViewById<WebView>(R.id.webView).setWebViewClient(object : WebViewClient() {

            // Runs before every page load, so the error flag, bridges and toolbar always follow
            // the page now loading.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {

                hasError = false
                updateBridges(view, url)
                super.onPageStarted(view, url, favicon)
                val currentHost = Uri.parse(url).host
                val domains = getString(R.string.domains)
                // The toolbar is only shown for pages outside the shop's own domains
                if (domains.split(" ").contains(currentHost) || baseHost == currentHost) {
                    findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
                } else {
                    findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
                }
            }

            // tel links go to the dialer and return true so the WebView does not load them. For
            // http(s) links the bridges are set for the target before it loads; every other scheme
            // returns false and loads unchanged.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return if (url.startsWith("tel")) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                    true
                } else {
                    if (url.startsWith("http")) {
                        updateBridges(view, url)
                    }
                    false
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // On failure the splash stays up with the error panel over it and the spinner
                // hidden; the content view keeps its current visibility.
                if (hasError) {
                    findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.VISIBLE
                } else {
                    findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.content).visibility = View.VISIBLE
                }

                // Set even after an error, so onResume does not cover the error panel with the
                // splash again.
                isLoaded = true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Failures of images, scripts and other subresources are ignored; only the main
                // document counts as an error.
                if (request?.isForMainFrame == true) hasError = true
                super.onReceivedError(view, request, error)
            }

        })
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        // The news extra is read only when push is enabled, so without it a news intent opens the
        // normal start page.
        var hasNewsIntent = false
        if (resources.getBoolean(R.bool.useGoogleServices)) {
            registerNotifications()
            hasNewsIntent = intent.getBooleanExtra(OPEN_NEWS_FLAG, false)
        }

        if (hasNewsIntent) {
            findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.customerShopUrl) + "&" + OPEN_NEWS_FLAG + "=true")
            lastUpdated = System.currentTimeMillis()
        } else if (savedInstanceState == null) {
            findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.customerShopUrl))
            lastUpdated = System.currentTimeMillis()
        } else if (findViewById<WebView>(R.id.webView).url != savedInstanceState.getString("url")) {
            updateBridges(findViewById<WebView>(R.id.webView), savedInstanceState.getString("url"))
            findViewById<WebView>(R.id.webView).loadUrl(savedInstanceState.getString("url"))
            lastUpdated = savedInstanceState.getLong("LAST_UPDATED")
        }

        findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.ac_main)

        findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Returns true only for the two handled items, so other items fall through to
                // default handling.
                when (item.itemId) {
                    R.id.action_reload -> {

                        findViewById<WebView>(R.id.webView).reload()
                    }
                    R.id.action_home -> {
                        findViewById<WebView>(R.id.webView).loadUrl(getString(R.string.customerShopUrl))
                    }
                    else -> return false
                }
                return true
            }
        })
        findViewById<Button>(R.id.retryButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Clears the flag before reloading so the coming onPageFinished shows content
                // unless the reload fails again.
                hasError = false
                findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                findViewById<WebView>(R.id.webView).reload()
            }
        })
    }

    override fun onBackPressed() {
        // Back moves through the WebView's history first and leaves the activity only when none is
        // left.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both keys are read back in onCreate when the activity is recreated.
        outState.putString("url", findViewById<WebView>(R.id.webView).url)
        outState.putLong("LAST_UPDATED", lastUpdated)
    }

    override fun onResume() {
        super.onResume()
        // Reload the page if it was last loaded more than five minutes ago
        if (lastUpdated != 0L && System.currentTimeMillis() - lastUpdated > 1000 * 60 * 5) {
            // Example: loaded at 10:00:00 and resumed at 10:05:01, the difference is 301000 ms,
            // which is over 300000, so the page reloads and the splash shows until it finishes.
            isLoaded = false
            findViewById<WebView>(R.id.webView).reload()
            lastUpdated = System.currentTimeMillis()
        }

        if (!isLoaded) {
            showLoadingView(true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    @JavascriptInterface
    fun share(message: String) {
        // Returns without sharing while the current page is off the shop's hosts.
        if (!bridgeEnabled) return
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, message)
            type = "text/plain"
        }

        startActivity(sendIntent)
    }
    companion object {
        /**
         * Used both as the intent extra key and as the query parameter name.
         */
        const val OPEN_NEWS_FLAG = "openNews"
    }

}
