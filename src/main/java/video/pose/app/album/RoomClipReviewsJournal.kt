package video.pose.app.album

import kotlinx.serialization.json.JsonPrimitive
import video.pose.app.speech.SpeechPrincipal

/**
 * Journals [value] as the retained "action" item of each distinct key in [keys] for [principal].
 */
internal suspend fun RoomClipReviews.journalAction(
    keys: List<ClipKey>,
    value: JsonPrimitive,
    principal: SpeechPrincipal,
) {
    // A key repeated in keys is journaled only once.
    for (key in keys.distinct()) {
        SharedVideoOperations.journalScalar(db, owner, key, "action", value, principal, currentPrincipal)
    }
}
