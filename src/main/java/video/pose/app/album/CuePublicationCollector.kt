package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

/** Shows a publication's cards only while its principal and generation are still current. */
private class CuePublicationCollector(
    private val rooms: RoomCueCards,
) : FlowCollector<RoomCueCards.CuePublication> {
    override suspend fun emit(publication: RoomCueCards.CuePublication) {
        // A stale publication from another principal or generation clears the cards rather than
        // keeping them.
        rooms._cards.value = publication.takeIf {
            rooms.currentPrincipal() == it.principal &&
                rooms.readGeneration() == it.generation
        }?.cards.orEmpty()
    }
}
