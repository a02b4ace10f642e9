package ai.lv3.emily.chat

/** Emily inbound message types. */
internal enum class EmilyInboundType {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinals.
     */
    READY,
    ERROR,
    CLOSE_REQUEST,
}
