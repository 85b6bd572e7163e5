/*
 * Replaces the cards held in _cards with an empty list, dropping every current entry.
 */
package video.pose.app.album

private fun RoomCueCards.clearCards() {
    _cards.value = emptyList()
}
