package ai.lv3.emily.chat

import android.net.Uri

/**
 * Options for the embedded Emily chat container.
 *
 * Only [serviceSid] is required. When [containerUrl] is not given, the default
 * container page is used with the service sid passed as the `sid` query parameter.
 */
data class EmilyChatOptions @JvmOverloads constructor(
    val serviceSid: String,
    val userToken: String? = null,
    val locale: String? = null,
    val metadata: Map<String, Any?>? = null,
    val attributes: Map<String, Any?>? = null,
    val containerUrl: String? = null,
) {
    /**
     * Computed on every read and not part of equals, hashCode or toString.
     */
    val resolvedContainerUrl: String
        get() = containerUrl ?: run {
            // The builder percent-encodes the sid. A given containerUrl is returned unchanged,
            // without the sid.
            Uri.parse(DEFAULT_CONTAINER_URL).buildUpon()
                .appendQueryParameter("sid", serviceSid)
                .build()
                .toString()
        }

    companion object {
        const val DEFAULT_CONTAINER_URL = "https://sdk.chatvendor.example/native/mobile.html"
    }
}
