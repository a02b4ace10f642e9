/*
 * Calls the static helpers under the chat window directly: EmilyChatBridge's JSON encoding and
 * message parsing, the kept container URL, and EmilyChatActivity's link policy. No window is
 * opened; Robolectric runs the tests so that android.net.Uri and org.json behave as on a device.
 */
package ai.lv3.emily.chat

import ai.lv3.emily.chat.EmilyChatEvent.BridgeError
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: the bridge's encoding and parsing, the URL and the link policy. */
@RunWith(RobolectricTestRunner::class)
class EmilyChatRulesTest {

    @Test
    fun initPayloadSkipsReservedKeysAndKeepsNulls() {
        // Two attribute keys clash with reserved names, one of them the locale that is also set
        // directly, and one value is null.
        val options = EmilyChatOptions(
            "IS-1",
            locale = "en",
            attributes = mapOf("showLauncher" to true, "locale" to "fr", "note" to null),
        )
        val payload = EmilyChatBridge.encodeInitPayload(options)
        // The locale option beats the attribute "fr", and the null value stays as JSONObject.NULL.
        assertEquals("en", payload.get("locale"))
        assertFalse(payload.has("showLauncher"))
        assertEquals(JSONObject.NULL, payload.get("note"))
        // The clashing keys come back as locale then showLauncher, not in the map's order.
        assertEquals(listOf("locale", "showLauncher"), EmilyChatBridge.reservedAttributeKeys(options))
    }

    @Test
    fun encodingErrorsNameThePath() {
        fun failure(attributes: Map<String, Any?>) = assertThrows(EmilyChatBridge.EncodingException::class.java) {
            EmilyChatBridge.encodeAttributesPayload(attributes)
        }.message!!
        assertTrue(failure(mapOf("a" to mapOf(1 to "x"))).startsWith("Non-string map key at attributes.a "))
        // The path gives the list index in brackets, then the key inside it; Any() cannot be
        // encoded.
        assertTrue(failure(mapOf("a" to listOf("ok", mapOf("b" to Any())))).contains(" at attributes.a[1].b "))
    }

    @Test
    fun parseInboundDropsJunkAndFillsFallbacks() {
        // Null, blank, malformed JSON, an array, a lowercase type and a missing type all give
        // null; raw labels each failure.
        for (raw in listOf(null, " ", "{", "[]", """{"type":"ready"}""", """{"payload":{}}""")) {
            assertNull(raw, EmilyChatBridge.parseInbound(raw))
        }
        assertEquals(
            BridgeError("unknown", "Unknown error from web bridge."),
            EmilyChatBridge.parseInbound("""{"type":"ERROR"}"""),
        )
        // A blank top-level message falls back to payload.error.message.
        assertEquals(
            BridgeError("unknown", "x"),
            EmilyChatBridge.parseInbound("""{"type":"ERROR","payload":{"message":" ","error":{"message":"x"}}}"""),
        )
        // An empty sdkVersion becomes null.
        assertEquals(
            EmilyChatEvent.Ready(null),
            EmilyChatBridge.parseInbound("""{"type":"READY","payload":{"sdkVersion":""}}"""),
        )
    }

    @Test
    fun givenContainerUrlIsUsedUnchanged() {
        val url = "https://chat.example/page?x=1"
        // The space in the sid is not encoded into a URL the host gave.
        assertEquals(url, EmilyChatOptions("IS 1", containerUrl = url).resolvedContainerUrl)
    }

    @Test
    fun onlySameHostWebLinksStayInside() {
        fun external(url: String) = EmilyChatActivity.shouldOpenExternally(Uri.parse(url), "sdk.chatvendor.example")
        // Scheme case does not matter, and an https link with no host stays inside.
        assertFalse(external("HTTPS://sdk.chatvendor.example/help"))
        assertFalse(external("https:///help"))
        // A subdomain goes out, and so does a non-web scheme on the exact host.
        assertTrue(external("https://cdn.sdk.chatvendor.example/help"))
        assertTrue(external("intent://sdk.chatvendor.example/help"))
    }
}
