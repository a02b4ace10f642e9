package ai.lv3.emily.chat

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat

import org.json.JSONObject

/**
 * Fullscreen Activity that hosts the Emily chat inside an Android [WebView].
 *
 * Commands are built by [EmilyChatBridge] and injected via
 * [WebView.evaluateJavascript]; events arrive from JS through
 * `EmilyAndroid.postMessage(json)`, exposed with [WebView.addJavascriptInterface].
 *
 * Key invariants:
 *  - **Handshake** — `init` is sent once the page has finished loading; other
 *    commands are buffered until the page reports `ready`, then flushed.
 *  - **Navigation** — URLs on another host, or with a non-http(s) scheme, are
 *    handed off to the system instead of loading in the WebView.
 *  - **Purity** — every message posted to JS goes through [EmilyChatBridge], so
 *    this class only orchestrates the WebView.
 */
internal class EmilyChatActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var loadingView: View

    private val mainHandler = Handler(Looper.getMainLooper())
    private var options: EmilyChatOptions? = null
    private var isReady = false
    private var didSendInit = false
    private val pendingScripts = ArrayDeque<String>()
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val opts = EmilyChat.consumePendingOptions()
        // This returns before bindActivity, so an activity with no options is never bound.
        if (opts == null) {
            // No pending options: there is nothing to init, so close rather than
            // show an empty web view.
            finish()
            return
        }
        // This must be set before loadUrl: sendInitIfNeeded and the host check read it once the
        // page loads.
        options = opts
        EmilyChat.bindActivity(this)

        applyStatusBarColor()

        // Build the layout (web view + loading indicator).
        val root = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.WHITE)
        }
        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        loadingView = buildLoadingView()
        root.addView(webView)
        root.addView(loadingView)
        setContentView(root)

        // The bridge and clients must be installed before loadUrl, or the first page loads without
        // EmilyAndroid or the navigation policy.
        configureWebView()
        registerBackHandler()

        webView.loadUrl(opts.resolvedContainerUrl)
    }

    // MARK: - Commands

    internal fun sendOpen() = enqueue(EmilyOutboundType.OPEN, EmilyChatBridge.emptyPayload())
    internal fun sendClose() = enqueue(EmilyOutboundType.CLOSE, EmilyChatBridge.emptyPayload())

    internal fun updateAttributes(attributes: Map<String, Any?>) {
        try {
            // An encoding failure becomes a BridgeError event, and nothing is enqueued.
            val payload = EmilyChatBridge.encodeAttributesPayload(attributes)
            enqueue(EmilyOutboundType.SET_ATTRIBUTES, payload)
        } catch (e: EmilyChatBridge.EncodingException) {
            emit(
                EmilyChatEvent.BridgeError(
                    stage = "setAttributes",
                    message = e.message ?: "encode failed"
                )
            )
        }
    }

    internal fun sendLogout() = enqueue(EmilyOutboundType.LOGOUT, EmilyChatBridge.emptyPayload())

    // MARK: - WebView setup

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Media may autoplay without a user tap.
            mediaPlaybackRequiresUserGesture = false
            // Both settings are needed for target="_blank" and window.open to reach onCreateWindow
            // instead of loading in this view.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            useWideViewPort = false
            loadWithOverviewMode = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }

        webView.addJavascriptInterface(JsBridge(), "EmilyAndroid")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // onPageFinished can fire more than once, for example on reloads. sendInitIfNeeded
                // sends init at most once.
                sendInitIfNeeded()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                return handleExternalNavigation(request.url)
            }

            @Deprecated("Used on API < 24")
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return handleExternalNavigation(Uri.parse(url ?: return false))
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Subresource failures are ignored. Only a main-frame failure hides the spinner
                // and reports LoadFailed.
                if (request == null || !request.isForMainFrame) return
                // WebResourceError's getters exist only from API 23, so older devices always
                // report -1 and "load failed".
                val code: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    error?.errorCode ?: -1
                } else {
                    -1
                }
                val desc: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    error?.description?.toString() ?: "load failed"
                } else {
                    "load failed"
                }
                stopLoadingIndicator()
                emit(EmilyChatEvent.LoadFailed(errorCode = code, description = desc))
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request == null || !request.isForMainFrame) return
                errorResponse?.let {
                    stopLoadingIndicator()
                    emit(
                        EmilyChatEvent.LoadFailed(
                            errorCode = it.statusCode,
                            description = it.reasonPhrase ?: "HTTP error"
                        )
                    )
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Answer any earlier chooser request with null before replacing it, so the page is
                // never left waiting on a callback that would otherwise be overwritten and never
                // answered.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                return try {
                    startFileChooser(intent)
                    true
                } catch (e: Exception) {
                    // Returning false tells the WebView no chooser was shown, so the stored
                    // callback is dropped rather than answered.
                    fileChooserCallback = null
                    false
                }
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // New windows (e.g. target="_blank") load into a throwaway WebView
                // whose first navigation is passed to handleExternalNavigation.
                val transport = (resultMsg?.obj as? WebView.WebViewTransport) ?: return false
                val probeView = WebView(this@EmilyChatActivity)
                probeView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        v: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        // The result is not used: the probe always blocks its own load, whatever
                        // the policy decides.
                        handleExternalNavigation(request.url)
                        v.destroy()
                        return true
                    }

                    @Deprecated("Used on API < 24")
                    override fun shouldOverrideUrlLoading(v: WebView, url: String?): Boolean {
                        url?.let { handleExternalNavigation(Uri.parse(it)) }
                        v.destroy()
                        return true
                    }
                }
                transport.webView = probeView
                // Send only after the transport holds the probe, since the WebView reads the
                // transport when the message arrives.
                resultMsg!!.sendToTarget()
                return true
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun startFileChooser(intent: Intent) {
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_FILE_CHOOSER) {
            val cb = fileChooserCallback
            // Clear the field before invoking, so a late or repeated result cannot answer the same
            // callback twice.
            fileChooserCallback = null
            if (cb == null) return
            // A cancelled or failed pick passes null, which the page sees as no file chosen.
            val results = if (resultCode == RESULT_OK) WebChromeClient.FileChooserParams.parseResult(resultCode, data) else null
            cb.onReceiveValue(results)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // MARK: - Navigation policy

    /**
     * Decide whether `uri` should navigate inside the WebView (same host as the
     * container URL) or be handed off to the system.
     *
     * Rules:
     *  - `http`/`https` whose host differs from the container host → system handler.
     *  - Any other scheme (`mailto`, `tel`, ...) → system handler.
     *
     * @return `true` to block the navigation in the WebView (it was handed off,
     *         or it is not http(s)), `false` to let the WebView load it.
     */
    private fun handleExternalNavigation(uri: Uri?): Boolean {
        if (uri == null) return false
        // If the container URL has no parsable host, this is null, and every http(s) URL with a
        // host goes to the system.
        val containerHost = options?.resolvedContainerUrl?.let(Uri::parse)?.host

        if (!shouldOpenExternally(uri, containerHost)) {
            return false // let WebView handle it (stay in chat)
        }

        val launched = try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (_: Exception) {
            false
        }

        // An http(s) URL that no app could take still loads in the WebView.
        return launched || !isWebScheme(uri)
    }

    private fun registerBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back is always consumed here. It never steps back through the WebView's history.
            override fun handleOnBackPressed() {
                sendClose()
                EmilyChat.notifyActivityClosing()
                finish()
            }
        })
    }

    // MARK: - JS bridge

    private inner class JsBridge {
        @JavascriptInterface
        @Suppress("unused")
        fun postMessage(json: String?) {
            // The WebView calls this on a background thread; marshal back to the
            // main thread.
            mainHandler.post { handleInbound(json) }
        }
    }

    private fun enqueue(type: EmilyOutboundType, payload: JSONObject) {
        val script = EmilyChatBridge.script(type, payload)
        // Commands may come from any thread. isReady and pendingScripts are only touched on the
        // main thread, so they need no lock.
        runOnUiThread {
            if (isReady) evaluate(script) else pendingScripts.addLast(script)
        }
    }

    private fun sendInitIfNeeded() {
        if (didSendInit) return
        val opts = options ?: return
        // This is set before encoding, so a failed encode is reported once and not retried on the
        // next page finish.
        didSendInit = true
        try {
            val payload = EmilyChatBridge.encodeInitPayload(opts)
            val script = EmilyChatBridge.script(EmilyOutboundType.INIT, payload)
            evaluate(script)

            // Report attribute keys that collide with reserved init option names.
            val shadowed = EmilyChatBridge.reservedAttributeKeys(opts)
            if (shadowed.isNotEmpty()) {
                emit(
                    EmilyChatEvent.BridgeError(
                        stage = "init.attributes",
                        message = "Ignored attribute(s) ${shadowed.joinToString(", ")}: " +
                            "the name is reserved for Emily's own init options."
                    )
                )
            }
        } catch (e: EmilyChatBridge.EncodingException) {
            emit(
                EmilyChatEvent.BridgeError(
                    stage = "init",
                    message = e.message ?: "encode failed"
                )
            )
        }
    }

    private fun evaluate(script: String) = webView.evaluateJavascript(script, null)

    private fun handleInbound(raw: String?) {
        // Messages that do not parse are dropped without an event.
        val event = EmilyChatBridge.parseInbound(raw) ?: return

        // React to lifecycle events that the Activity itself owes the SDK.
        if (event is EmilyChatEvent.Ready) {
            // Set isReady before draining, so anything enqueued from here on runs at once, after
            // the buffered scripts. The buffer drains in arrival order. Init is evaluated
            // directly, never queued.
            isReady = true
            stopLoadingIndicator()
            while (pendingScripts.isNotEmpty()) {
                evaluate(pendingScripts.removeFirst())
            }
        }

        // Forward the event to the host.
        emit(event)

        // The host receives CloseRequest before the activity finishes.
        if (event is EmilyChatEvent.CloseRequest) {
            EmilyChat.notifyActivityClosing()
            finish()
        }
    }

    private fun emit(event: EmilyChatEvent) {
        // Hosts always receive events on the main thread. On the main thread the event is
        // dispatched synchronously, otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            EmilyChat.dispatchEvent(event)
        } else {
            mainHandler.post { EmilyChat.dispatchEvent(event) }
        }
    }

    // MARK: - Visual chrome

    private fun applyStatusBarColor() {
        window.statusBarColor = DEFAULT_HEADER_COLOR
        // The default color 0xFF4F46E5 has a luminance of about 0.12, which is under 0.5, so the
        // status bar uses light icons.
        val isDark = ColorUtils.calculateLuminance(DEFAULT_HEADER_COLOR) < 0.5
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightStatusBars = !isDark
    }

    private fun buildLoadingView(): View = ProgressBar(this).apply {
        isIndeterminate = true
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER }
    }

    private fun stopLoadingIndicator() {
        loadingView.visibility = View.GONE
    }

    // MARK: - Cleanup

    override fun onDestroy() {
        EmilyChat.notifyActivityClosing(this)
        // The options-missing path finishes before webView is assigned, so this check avoids an
        // UninitializedPropertyAccessException.
        if (::webView.isInitialized) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.removeJavascriptInterface("EmilyAndroid")
            webView.destroy()
        }
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_FILE_CHOOSER = 15889 // arbitrary

        // Default Emily header color, used for the status bar.
        private const val DEFAULT_HEADER_COLOR = 0xFF4F46E5.toInt()

        // MARK: - Pure helpers (unit-testable, no Android UI required beyond Uri)

        /** True when the scheme is http or https. */
        internal fun isWebScheme(uri: Uri): Boolean {
            // Lowercasing makes "HTTPS:" match too.
            val scheme = uri.scheme?.lowercase()
            return scheme == "http" || scheme == "https"
        }

        /**
         * Pure navigation policy (testable without Android UI).
         *
         * `containerHost` is the host of the resolved container URL. Returns `true`
         * when the URL must be handed off to the system (non-http(s) scheme, or a
         * http(s) host different from `containerHost`); `false` when the WebView
         * should keep navigating in-place (same host, or no host).
         */
        internal fun shouldOpenExternally(uri: Uri, containerHost: String?): Boolean {
            if (!isWebScheme(uri)) return true
            val host = uri.host
            // Hostless http(s) URLs stay in the WebView.
            if (host.isNullOrEmpty()) return false
            // This is an exact string match, so a subdomain of the container host counts as
            // another host.
            return host != containerHost
        }
    }
}
