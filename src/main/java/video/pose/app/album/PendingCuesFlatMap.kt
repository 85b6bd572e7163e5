package video.pose.app.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import video.pose.app.speech.SpeechPrincipal

/**
 * Observes the pending metadata rows owned by the current principal, or a
 * single empty list when no principal is available.
 */
private fun RoomCueCards.pendingCues(): Flow<List<*>> {
    // The principal is read once for each upstream signal.
    val principal: SpeechPrincipal = currentPrincipal() ?: return flowOf(emptyList<Any?>())
    // The query is bound to the principal read here, so a later principal change is only seen when
    // this runs again.
    return db.clipMetadataDao().observeRows(pendingMetadataOwner(owner, principal))
}
