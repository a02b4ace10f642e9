/*
 * STAND-IN for the Emily chat container page (EmilyChatOptions.DEFAULT_CONTAINER_URL), an outside
 * server that can't be had here; Robolectric's WebView also loads no page and runs no JavaScript.
 * A Robolectric shadow of android.webkit.WebView, built on ShadowWebView, that plays the page's side
 * of the bridge: a loaded URL finishes loading, every evaluated script is read as one
 * window.EmilyMobile.dispatch({type, payload}), and the page answers through the registered
 * EmilyAndroid interface, as its JavaScript does. Use it with @Config(shadows = [StubChatPage::class]).
 */
package ai.lv3.emily.chat.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class StubChatPage : ShadowWebView() {

    @RealObject
    private lateinit var view: WebView

    /** Every message the page received, in order, as (type, payload). */
    val received = mutableListOf<Pair<String, JSONObject>>()

    /** The page's session: serviceSid, userToken, locale and attributes, as INIT set them. */
    val session = JSONObject()

    /** Whether the chat is shown: INIT and OPEN show it, CLOSE hides it. */
    var chatShown = false
        private set

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        // A real load finishes later, on the main looper.
        Handler(Looper.getMainLooper()).post { webViewClient?.onPageFinished(view, url) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val type = script.substringAfter("dispatch({type:'").substringBefore("'")
        val payload = JSONTokener(script.substringAfter("',payload:")).nextValue() as JSONObject
        received += type to payload
        println("page received $type $payload")
        val attributes = session.optJSONObject("attributes") ?: JSONObject()
        when (type) {
            "INIT" -> {
                for (key in payload.keys()) {
                    if (key in SESSION_KEYS) session.put(key, payload.get(key)) else attributes.put(key, payload.get(key))
                }
                session.put("attributes", attributes)
                chatShown = true
                post(message("READY", JSONObject().put("sdkVersion", VERSION)))
            }
            "SET_ATTRIBUTES" -> for (key in payload.keys()) attributes.put(key, payload.get(key))
            "LOGOUT" -> {
                session.remove("userToken")
                session.put("attributes", JSONObject())
            }
            "OPEN" -> chatShown = true
            "CLOSE" -> chatShown = false
        }
    }

    /** The page's close button. */
    fun pressClose() = post(message("CLOSE_REQUEST", JSONObject()))

    /** The page reports an error. */
    fun reportError(stage: String, message: String) =
        post(message("ERROR", JSONObject().put("stage", stage).put("message", message)))

    /** Posts [json] as the page's JavaScript does: EmilyAndroid.postMessage(json). */
    fun post(json: String) {
        val bridge = getJavascriptInterface("EmilyAndroid") ?: return
        // Like a WebView, the page reaches only the methods marked @JavascriptInterface.
        bridge.javaClass.methods
            .first { it.name == "postMessage" && it.isAnnotationPresent(JavascriptInterface::class.java) }
            .apply { isAccessible = true }
            .invoke(bridge, json)
    }

    private fun message(type: String, payload: JSONObject) =
        JSONObject().put("type", type).put("payload", payload).toString()

    companion object {
        const val VERSION = "stub-page-1.0"
        private val SESSION_KEYS = setOf("serviceSid", "userToken", "locale", "metadata")
    }
}
