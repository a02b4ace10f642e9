package ai.lv3.emily.chat

/**
 * Events emitted by the chat surface.
 */
public sealed class EmilyChatEvent {
    /** The web bridge reported that it is ready. */
    public data class Ready(val sdkVersion: String?) : EmilyChatEvent()

    /** The web bridge requested that the host dismisses the surface. */
    public data object CloseRequest : EmilyChatEvent()

    /** The web runtime reported an error. */
    public data class BridgeError(val stage: String, val message: String) : EmilyChatEvent()

    /** The page failed to load. */
    public data class LoadFailed(val errorCode: Int, val description: String) : EmilyChatEvent()
}
