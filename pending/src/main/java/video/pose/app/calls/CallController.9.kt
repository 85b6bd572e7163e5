package video.pose.app.calls

import kotlinx.serialization.json.JsonPrimitive

/**
 * Maps the server's RTC grant onto a [CallGrant]: the user id falls back to
 * [RtcGrant.uid], the signature falls back to the RTC token, and an empty
 * private map key becomes null.
 */
internal fun RtcGrant.toCallGrant(area: String? = null): CallGrant {
    // A non-primitive or absent appId yields an empty id rather than its JSON text.
    val nativeApp = (appId as? JsonPrimitive)?.content.orEmpty()
    return CallGrant(
        provider = provider,
        nativeAppId = nativeApp, roomId = room, userId = userId.ifEmpty { (uid as? JsonPrimitive)?.content.orEmpty() },
        userSig = userSig.ifEmpty { rtcToken }, privateMapKey = privateMapKey.ifEmpty { null },
        expiresAt = expiresAt, connectionGeneration = connectionGeneration, roomArea = area,
    )
}

/** A nudge is due once the server clock passes the warn time and at most one
 *  participant is left in the call. */
internal fun aloneDue(call: CallSnapshot): Boolean {
    // With no warn time set, the nudge is never due.
    val duesAt = call.aloneWarnAt ?: return false
    // Both checks are inclusive, so an empty call (zero participants) also counts as alone.
    return call.serverTime >= duesAt && call.inCall.size <= 1
}

/** How long before a call counts as stuck, in milliseconds. */
internal const val STUCK_MS = 120_000L
