package ai.lv3.emily.chat

/** Emily outbound message types. */
internal enum class EmilyOutboundType {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinals.
     */
    INIT,
    SET_ATTRIBUTES,
    OPEN,
    CLOSE,
    LOGOUT,
}
