/*
 * Drives the chat end to end under Robolectric: EmilyChat is configured and opened as a host
 * would, the activity is built from the intent it started, and StubChatPage answers the bridge's
 * scripts as the page would. Tests read the messages the page received, the events
 * EmilyChat.onEvent delivered, and the activity's views and started intents. EmilyChat is a single
 * object, so setUp clears its stored options by reflection and tearDown closes any window and
 * drops the listener, keeping tests apart.
 */
package ai.lv3.emily.chat

import ai.lv3.emily.chat.stubs.StubChatPage
import ai.lv3.emily.chat.stubs.StubFileChooserParams
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/**
 * StubChatPage finishes each load on the main looper and answers scripts; StubFileChooserParams
 * supplies the parseResult that a chooser result passes through.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StubChatPage::class, StubFileChooserParams::class])
class EmilyChatTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every event the library gives the host, in order; JUnit makes a new instance per test, so
     * each starts empty.
     */
    private val events = mutableListOf<EmilyChatEvent>()

    @Before
    fun setUp() {
        // EmilyChat is one object for the whole sandbox: start each test unconfigured.
        EmilyChat::class.java.getDeclaredField("currentOptions").apply { isAccessible = true }.set(EmilyChat, null)
        // Set after the reset so every event of the test is recorded.
        EmilyChat.onEvent = { events += it }
    }

    @After
    fun tearDown() {
        // Closes any window the test left bound, so the next test starts with none.
        EmilyChat.close()
        EmilyChat.onEvent = null
    }

    /** What a host app and Android do: configure, open, and the started activity comes up. */
    private fun launch(options: EmilyChatOptions = EmilyChatOptions("IS-1", userToken = "t")): ActivityController<EmilyChatActivity> {
        // Opening from the application context, not an activity, is why the started intent must
        // carry FLAG_ACTIVITY_NEW_TASK.
        EmilyChat.configure(options)
        EmilyChat.open(app)
        // Returned unstarted: create() leaves StubChatPage's posted page-finished pending until
        // idle(), while after setup() INIT has already gone out.
        return Robolectric.buildActivity(EmilyChatActivity::class.java, shadowOf(app).nextStartedActivity)
    }

    /**
     * The content view's first child is the WebView and the second the spinner; the helpers below
     * rely on that order.
     */
    private fun root(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private fun webView(activity: Activity) = root(activity).getChildAt(0) as WebView
    private fun spinner(activity: Activity) = root(activity).getChildAt(1)
    private fun page(activity: Activity) = Shadow.extract<StubChatPage>(webView(activity))
    private fun types(activity: Activity) = page(activity).received.map { it.first }
    /**
     * Runs pending main-looper tasks, such as the page-finished that StubChatPage posts after
     * loadUrl.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A bare request; mainFrame decides whether a load error counts as the chat failing.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun openStartsTheChatActivity() {
        // Built without open's intent and with nothing configured, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(EmilyChatActivity::class.java).setup().get().isFinishing)
        EmilyChat.open(app)
        // Opening while unconfigured starts nothing and reports a BridgeError instead.
        assertEquals("open", (events.single() as EmilyChatEvent.BridgeError).stage)

        val controller = launch(EmilyChatOptions(serviceSid = "S 1"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, controller.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        val activity = controller.setup().get()
        // The default container URL takes the sid as a query parameter, its space encoded as %20.
        assertEquals("https://sdk.chatvendor.example/native/mobile.html?sid=S%201", shadowOf(webView(activity)).lastLoadedUrl)
        assertEquals(0xFF4F46E5.toInt(), activity.window.statusBarColor)
    }

    @Test
    fun handshakeSendsInitOnceAndReportsBadAttributes() {
        // Positional: serviceSid, userToken, locale, metadata, attributes; "style" clashes with a
        // reserved name.
        val options = EmilyChatOptions("IS-1", "t", "en", mapOf("k" to 1), mapOf("plan" to "pro", "style" to "x"))
        val activity = launch(options).setup().get()
        // setup() already finished the load once; this second page-finished must not resend INIT,
        // so one message is still all the page has.
        webView(activity).webViewClient.onPageFinished(webView(activity), null)
        val (type, init) = page(activity).received.single()
        assertEquals("INIT", type)
        // Attributes come first, then the session fields with metadata nested; "style" is left
        // out.
        assertEquals(
            """{"plan":"pro","serviceSid":"IS-1","userToken":"t","locale":"en","metadata":{"k":1}}""",
            init.toString(),
        )
        // Dropping the reserved key is reported to the host as the first event, naming it.
        val reserved = events[0] as EmilyChatEvent.BridgeError
        assertEquals("init.attributes", reserved.stage)
        assertTrue(reserved.message.contains("style"))

        EmilyChat.close()
        events.clear()
        // A value with no JSON form fails the whole INIT: one error at stage "init" and nothing
        // sent to the page.
        val broken = launch(EmilyChatOptions("IS-1", attributes = mapOf("when" to Any()))).setup().get()
        assertEquals("init", (events.single() as EmilyChatEvent.BridgeError).stage)
        assertTrue(page(broken).received.isEmpty())
    }

    @Test
    fun pageEventsReachTheHost() {
        // create() only: the page has not finished loading, so nothing has been sent yet.
        val activity = launch().create().get()
        // Sent before the page has loaded: they wait for READY, then go out in order after INIT.
        EmilyChat.open(app)
        EmilyChat.setAttributes(mapOf("a" to 1))
        // Delivers the page-finished: INIT goes first, then the two queued messages in order.
        idle()
        assertEquals(listOf("INIT", "OPEN", "SET_ATTRIBUTES"), types(activity))
        // READY hides the spinner and reaches the host once.
        assertEquals(View.GONE, spinner(activity).visibility)
        assertEquals(EmilyChatEvent.Ready(StubChatPage.VERSION), events.single())

        // An error, malformed JSON, an unknown type and the close button, all sent through
        // EmilyAndroid.postMessage.
        page(activity).reportError("send", "offline")
        page(activity).post("{")
        page(activity).post("""{"type":"PING"}""")
        page(activity).pressClose()
        idle()
        // The malformed message and PING are dropped silently; only the error and the close
        // request reach the host.
        assertEquals(listOf(EmilyChatEvent.BridgeError("send", "offline"), EmilyChatEvent.CloseRequest), events.drop(1))
        // The close request also finishes the window.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reopenSendsOpenToTheLiveWindow() {
        val activity = launch().setup().get()
        EmilyChat.open(app)
        // With a window bound, open starts no activity and sends OPEN to the page already there.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf("INIT", "OPEN"), types(activity))
    }

    @Test
    fun closeAndBackSendCloseAndFinish() {
        val closed = launch().setup().get()
        // close() sends CLOSE to the page before the window finishes.
        EmilyChat.close()
        assertEquals("CLOSE", types(closed).last())
        assertTrue(closed.isFinishing)

        val backed = launch().setup().get()
        // The back button takes the same path as close().
        backed.onBackPressedDispatcher.onBackPressed()
        assertEquals("CLOSE", types(backed).last())
        assertTrue(backed.isFinishing)
        // The window is unbound: the next open starts a new one.
        EmilyChat.open(app)
        assertEquals(EmilyChatActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun setAttributesUpdatesThePageAndTheStoredOptions() {
        EmilyChat.setAttributes(mapOf("a" to 1))
        // Before configure there are no options to update, so they stay null.
        assertNull(EmilyChat.getOptions())

        val activity = launch(EmilyChatOptions("IS-1", attributes = mapOf("a" to 1, "b" to 2))).setup().get()
        EmilyChat.setAttributes(mapOf("b" to 3))
        // The page gets only the keys passed, while the stored options merge them: a kept, b
        // replaced.
        assertEquals("SET_ATTRIBUTES" to """{"b":3}""", page(activity).received.last().let { it.first to it.second.toString() })
        assertEquals(mapOf("a" to 1, "b" to 3), EmilyChat.getOptions()!!.attributes)

        // An unencodable value is reported at stage setAttributes and not sent: the page's last
        // message is still the earlier one.
        EmilyChat.setAttributes(mapOf("c" to Any()))
        assertEquals("setAttributes", (events.last() as EmilyChatEvent.BridgeError).stage)
        assertEquals("SET_ATTRIBUTES", types(activity).last())
    }

    @Test
    fun logoutClearsTheSession() {
        val activity = launch(EmilyChatOptions("IS-1", "t", attributes = mapOf("a" to 1))).setup().get()
        // Logout sends LOGOUT, the page drops its token, and the stored options keep only
        // serviceSid, with token and attributes back to defaults.
        EmilyChat.logout()
        assertEquals("LOGOUT", types(activity).last())
        assertFalse(page(activity).session.has("userToken"))
        assertEquals(EmilyChatOptions("IS-1"), EmilyChat.getOptions())
    }

    @Test
    fun linksLeaveTheChatByPolicy() {
        val activity = launch().setup().get()
        val view = webView(activity)
        val client = view.webViewClient
        // Takes the next started activity, so each call sees a new one, and gives its data only
        // for ACTION_VIEW.
        fun opened() = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.toString()

        // The container's own host loads in the WebView and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://sdk.chatvendor.example/help")))
        assertNull(opened())
        // Another host and a mailto link both go to an outside app through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://other.example/x")))
        assertEquals("https://other.example/x", opened())
        assertTrue(client.shouldOverrideUrlLoading(view, request("mailto:help@other.example")))
        assertEquals("mailto:help@other.example", opened())

        // target=_blank: the page's new window is a probe whose first navigation takes the same way.
        val transport = view.WebViewTransport()
        // onCreateWindow accepts the window and puts a probe WebView into the transport.
        assertTrue(view.webChromeClient!!.onCreateWindow(view, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val probe = transport.webView
        assertTrue(shadowOf(probe).webViewClient.shouldOverrideUrlLoading(probe, request("https://other.example/blank")))
        assertEquals("https://other.example/blank", opened())

        // An http(s) link that no app takes stays in the WebView; other schemes never do.
        shadowOf(app).checkActivities(true)
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://other.example/x")))
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:123")))
    }

    @Test
    fun fileChooserResultAnswersThePage() {
        val activity = launch().setup().get()
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        val chrome = webView(activity).webChromeClient!!
        val file = Uri.parse("content://files/1")

        // The chooser is started for a result and wraps an ACTION_GET_CONTENT intent; null params
        // are accepted.
        assertTrue(chrome.onShowFileChooser(webView(activity), callback, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_GET_CONTENT, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        // StubFileChooserParams turns the OK result into the one picked file's URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))

        chrome.onShowFileChooser(webView(activity), callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Each chooser call answers its callback exactly once: the picked file, then null for the
        // cancel.
        assertEquals(listOf(listOf(file), null), answers)
    }

    @Test
    fun mainFrameLoadFailuresReachTheHost() {
        // create() only, so the spinner still shows.
        val activity = launch().create().get()
        val view = webView(activity)
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed subframe resource is ignored: no event and the spinner stays.
        view.webViewClient.onReceivedError(view, request("https://cdn.example/a.js", mainFrame = false), error)
        assertTrue(events.isEmpty())
        assertEquals(View.VISIBLE, spinner(activity).visibility)

        // A main-frame network error and an HTTP 404 each become LoadFailed, carrying the error
        // code and description or the status code and reason.
        view.webViewClient.onReceivedError(view, request("https://sdk.chatvendor.example/"), error)
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        view.webViewClient.onReceivedHttpError(view, request("https://sdk.chatvendor.example/"), notFound)
        assertEquals(
            listOf(EmilyChatEvent.LoadFailed(-2, "net::ERR_NAME_NOT_RESOLVED"), EmilyChatEvent.LoadFailed(404, "Not Found")),
            events,
        )
        // A failure hides the spinner.
        assertEquals(View.GONE, spinner(activity).visibility)
    }

    @Test
    fun finishingOlderWindowDoesNotUnbindNewerOne() {
        val older = launch().setup()
        // A second window built without open's intent; with options configured it becomes the one
        // open talks to.
        val newer = Robolectric.buildActivity(EmilyChatActivity::class.java).setup().get()
        // Destroying the older window must leave the newer one bound, so open still reaches it.
        older.pause().stop().destroy()
        EmilyChat.open(app)
        assertEquals("OPEN", types(newer).last())
    }
}
