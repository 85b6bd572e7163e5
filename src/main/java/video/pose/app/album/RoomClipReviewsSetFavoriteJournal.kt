/*
 * Journals the favorite flag once per distinct clip key through
 * SharedVideoOperations.journalScalar, passing the given principal alongside currentPrincipal.
 */
package video.pose.app.album

import kotlinx.serialization.json.JsonPrimitive
import video.pose.app.speech.SpeechPrincipal

internal suspend fun RoomClipReviews.setFavoriteJournal(
    keys: List<ClipKey>,
    favorite: Boolean,
    principal: SpeechPrincipal
) {
    keys.distinct().forEach { key ->
        SharedVideoOperations.journalScalar(db, owner, key, "favorite",
            JsonPrimitive(favorite), principal, currentPrincipal)
    }
}
