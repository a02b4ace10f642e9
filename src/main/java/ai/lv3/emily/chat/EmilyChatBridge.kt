package ai.lv3.emily.chat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Internal helpers that wrap webBridge payloads, validate attribute bags, and
 * parse inbound `window.EmilyMobile` messages.
 *
 * Inbound parsing accepts JSON strings. Anything malformed is silently dropped.
 */
internal object EmilyChatBridge {

    /**
     * Keys that MUST live inside `init.attributes`, never at the top level of
     * the public options.
     */
    private val RESERVED_INIT_KEYS: Set<String> = setOf(
        "serviceSid",
        "userToken",
        "style",
        "metadata",
        "locale",
        "showLauncher",
        "fullscreen"
    )

    /**
     * Build a JavaScript snippet that calls `window.EmilyMobile.dispatch`, or
     * queues the message in `window.__EmilyMobilePending` if the dispatcher
     * isn't available yet.
     */
    fun script(type: EmilyOutboundType, payload: JSONObject): String {
        val json = payload.toString()
        return buildString {
            append("(function(){")
            append("try{")
            append("if(window.EmilyMobile&&typeof window.EmilyMobile.dispatch==='function'){")
            // The payload JSON is inserted as a JavaScript object literal. The type name sits
            // inside single quotes.
            append("window.EmilyMobile.dispatch({type:'").append(type.name).append("',payload:").append(json).append("});")
            append("}else{")
            // When the dispatcher is missing, messages are queued on the page in call order.
            append("(window.__EmilyMobilePending=window.__EmilyMobilePending||[])")
            append(".push({type:'").append(type.name).append("',payload:").append(json).append("});")
            append("}")
            // Errors are caught inside the page, so a failing dispatch is logged to the console
            // and never reaches the host.
            append("}catch(e){console.error('[EmilyChat-Android] dispatch failed',e);}")
            append("})();")
        }
    }

    /**
     * Return every key listed in [options.attributes] that collides with a
     * reserved SDK option key, sorted. [encodeInitPayload] drops these keys,
     * so the host can use this list to log or surface the misuse.
     */
    fun reservedAttributeKeys(options: EmilyChatOptions): List<String> {
        val attrs = options.attributes ?: return emptyList()
        return attrs.keys.filter { it in RESERVED_INIT_KEYS }.sorted()
    }

    /** Build the JSON for the `init` message. */
    @Throws(EncodingException::class)
    fun encodeInitPayload(options: EmilyChatOptions): JSONObject {
        val payload = JSONObject()
        // Attributes are copied first, so the explicit option fields written below overwrite any
        // non-reserved key of the same name. Reserved keys are skipped even when no option sets
        // them, such as "style".
        options.attributes?.let { attributes ->
            val mapped = mapToJson(attributes, field = "attributes")
            val keys = mapped.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key !in RESERVED_INIT_KEYS) {
                    payload.put(key, mapped.get(key))
                }
            }
        }
        payload.put("serviceSid", options.serviceSid)
        options.userToken?.let { payload.put("userToken", it) }
        options.locale?.let { payload.put("locale", it) }
        options.metadata?.let { payload.put("metadata", mapToJson(it, field = "metadata")) }
        return payload
    }

    /** Build the JSON payload for an attributes update message. */
    @Throws(EncodingException::class)
    fun encodeAttributesPayload(attributes: Map<String, Any?>): JSONObject {
        return mapToJson(attributes, field = "attributes")
    }

    class EncodingException(message: String, cause: Throwable? = null) : Exception(message, cause)

    fun emptyPayload(): JSONObject = JSONObject()

    /** Internal: recursively convert a `Map<String, Any>` to a JSONObject. */
    @Throws(EncodingException::class)
    private fun mapToJson(map: Map<String, Any?>, field: String): JSONObject {
        val out = JSONObject()
        for ((key, value) in map) {
            out.put(key, toJsonValue(value, path = "$field.$key"))
        }
        return out
    }

    @Throws(EncodingException::class)
    private fun toJsonValue(value: Any?, path: String): Any {
        return when (value) {
            // A null value becomes JSONObject.NULL so the key is kept. Passing a plain null to put
            // would remove the key.
            null -> JSONObject.NULL
            is String, is Boolean, is Int, is Long, is Double, is Float -> value
            is Map<*, *> -> {
                val obj = JSONObject()
                for ((k, v) in value) {
                    // Keys must be strings. A failure reports the full path, e.g.
                    // "attributes.a.b[2]".
                    if (k !is String) {
                        throw EncodingException("Non-string map key at $path is not JSON-serializable.")
                    }
                    obj.put(k, toJsonValue(v, "$path.$k"))
                }
                obj
            }
            is List<*> -> {
                val arr = JSONArray()
                value.forEachIndexed { i, v -> arr.put(toJsonValue(v, "$path[$i]")) }
                arr
            }
            is JSONObject, is JSONArray -> value
            else -> throw EncodingException(
                "Value of type ${value::class.java.name} at $path is not JSON-serializable."
            )
        }
    }

    /**
     * Parse a JSON message coming back from `window.EmilyMobile`. Returns null
     * for messages that aren't recognised so the caller can simply ignore
     * unknown traffic.
     */
    fun parseInbound(raw: String?): EmilyChatEvent? {
        if (raw.isNullOrBlank()) return null
        val root = try {
            JSONObject(raw)
        } catch (e: Exception) {
            return null
        }
        val typeStr = root.optString("type", "")
        val type = try {
            // valueOf matches exact, case-sensitive names. A missing type ("") or an unknown one
            // is dropped.
            EmilyInboundType.valueOf(typeStr)
        } catch (e: IllegalArgumentException) {
            return null
        }
        // A missing or non-object payload is treated as empty, so every field falls back to its
        // default.
        val payload = root.optJSONObject("payload") ?: JSONObject()
        return when (type) {
            EmilyInboundType.READY ->
                EmilyChatEvent.Ready(payload.optString("sdkVersion").ifBlank { null })
            EmilyInboundType.CLOSE_REQUEST -> EmilyChatEvent.CloseRequest
            EmilyInboundType.ERROR -> EmilyChatEvent.BridgeError(
                stage = payload.optString("stage").ifBlank { "unknown" },
                message = payload.optString("message").ifBlank {
                    // {"error":{"message":"x"}} gives "x". If both messages are blank, the fixed
                    // text is used.
                    payload.optJSONObject("error")?.optString("message")?.ifBlank { null }
                        ?: "Unknown error from web bridge."
                }
            )
        }
    }
}
