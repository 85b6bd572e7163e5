package video.pose.app.ui.calls

import video.pose.app.calls.ScreenUi

/**
 * The video model of the shared surface: which camera tiles are shown, and
 * which uids reception renders.
 */
internal object PresentVideoPlan {
    /** Published cameras, the speaker first among remote tiles and the own tile last. */
    fun cameras(
        people: List<StageTile>,
        widthDp: Int,
        swapped: Boolean = false,
        speaker: String? = people.firstOrNull { it.speaking && !it.mine }?.id,
    ): List<StageTile> {
        // Tiles without a uid are dropped because reception and rendering key on uid.
        val published = people.filter { t -> t.published && t.uid != null }
        // sortedBy is stable, so only the speaker moves ahead and other remote tiles keep their
        // order.
        val ordered =
            published
                .filter { !it.mine }
                .sortedBy { if (it.id == speaker) 0 else 1 }
                .plus(published.filter { it.mine })
        // Swapped shows up to 12 tiles; otherwise four, or three when more are available.
        val cap = if (swapped) 12 else if (ordered.size > 4) 3 else 4
        return ordered.take(cap)
    }

    /** Reception's window: the screen surface first, then remote cameras; collapsed shows no cameras. */
    fun reception(
        cameras: List<StageTile>,
        screen: ScreenUi,
        swapped: Boolean,
        collapsed: Boolean = false,
    ): FullVisible {
        // Collapsed clears cameras but still keeps the screen uid.
        val players = cameras.takeUnless { collapsed }.orEmpty()
        // The own tile is excluded, so only remote uids are listed.
        val visible = players.filterNot { it.mine }.mapNotNull { it.uid?.toInt() }
        // Only ScreenUi.Other yields a screen uid.
        val screenUid = (screen as? ScreenUi.Other)?.uid?.toInt()
        // When swapped, the main view is the first camera unless it is the local one.
        val main =
            if (swapped && !collapsed) {
                // This is null when the first camera is local or has no uid.
                cameras.firstOrNull()?.takeUnless { it.mine }?.uid?.toInt()
            } else {
                screenUid
            }
        // Screen first, then the visible cameras, without duplicates.
        return FullVisible((listOfNotNull(screenUid) + visible).distinct(), main)
    }

    /** Uids the receiver renders; the local tile renders as 0. */
    fun renderUids(cameras: List<StageTile>): List<Int> =
        cameras.mapNotNull { if (it.mine) 0 else it.uid?.toInt() }
}
