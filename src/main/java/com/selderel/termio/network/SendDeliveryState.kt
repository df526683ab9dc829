package com.selderel.termio.network

/** Where a sent message stands on the agent's side. */
enum class SendDeliveryState {
    ABSENT,
    PENDING,
    COMMITTED,
    /**
     * The semicolon closes the entries, so members can follow them.
     */
    ;
}
