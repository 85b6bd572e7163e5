package video.pose.app.ui.calls

import video.pose.app.calls.ScreenUi

const val MAX_TILES = 12
const val SCREEN_PREFIX = "screen:"

object VideoLayout {
    /** Picks a presented tile with the rest in a strip, or a grid when nothing is presented. */
    fun layout(people: List<StageTile>, screen: ScreenUi, pinned: String?, widthDp: Int, myCameraOn: Boolean): StageLayout {
        // The own tile counts only while the camera is on, and it is then treated as published.
        val local = people.firstOrNull { it.mine }?.copy(published = true)?.takeIf { myCameraOn }
        val screenTile = (screen as? ScreenUi.Other)?.let {
            StageTile("$SCREEN_PREFIX${it.ownerParticipantId}", it.ownerName, false, true, it.uid)
        }
        val all = (listOfNotNull(screenTile) + people.map { if (it.mine && local != null) local else it })
        val pin = pinned?.let { id -> all.firstOrNull { it.id == id } }
        val remote = people.filter { !it.mine && it.published }
        val main = when {
            // Alone with the camera on, the own tile is presented.
            local != null && remote.isEmpty() && screenTile == null -> local
            pin != null -> pin
            screenTile != null -> screenTile
            else -> remote.firstOrNull { it.speaking } ?: remote.firstOrNull()
        }
        // The own tile becomes an overlay only beside a published remote main tile, so it is kept
        // out of the strip.
        val self = local.takeIf { it != null && main != null && !main.mine && main.published }
        main?.let {
            // A tile with video can always be presented. Otherwise it needs to be published and
            // not paused.
            val canPresent = it.published && !it.paused || it.video
            return StageLayout(1, it.copy(published = canPresent), all.filter { t -> t.id != main.id && t.id != self?.id }, emptyList(), 0, self)
        }
        // The grid shows at most MAX_TILES tiles and reports how many were left out.
        val visible = all.take(MAX_TILES)
        return StageLayout(columns(visible.size, widthDp), null, emptyList(), visible, all.size - visible.size, null)
    }

    /** Remote uids to receive: the presented tile first, then the others, at most four. */
    fun reception(layout: StageLayout): FullVisible {
        val main = layout.main?.takeIf { !it.mine && it.published }?.uid?.toInt()
        val small = (layout.strip + layout.grid).filter { !it.mine && it.published }.mapNotNull { it.uid?.toInt() }
        // distinct keeps the main uid from appearing twice once it leads the list.
        return FullVisible((listOfNotNull(main) + small).distinct().take(4), main)
    }

    fun columns(count: Int, widthDp: Int): Int = when {
        // Two or fewer tiles use one column. More use three at 700dp or wider, otherwise two.
        count <= 2 -> 1
        widthDp >= 700 -> 3
        else -> 2
    }

    /**
     * Tapping the pinned tile again unpins it.
     */
    fun togglePin(current: String?, tapped: String): String? = if (current == tapped) null else tapped

    /** Subject for picture-in-picture: the active screen share, else the pinned tile with video,
     *  else the speaking tile with video, else the first tile with video. */
    fun pipSubject(people: List<StageTile>, screen: ScreenUi, pinned: String?): StageTile? {
        val others = people.filterNot(StageTile::mine)
        // A remote screen share always wins, even over a pin.
        screen.let { it as? ScreenUi.Other }?.let {
            return StageTile("$SCREEN_PREFIX${it.ownerParticipantId}", it.ownerName, false, true, it.uid)
        }
        others.firstOrNull { it.id == pinned && it.video }?.let { return it }
        others.firstOrNull { it.speaking && it.video }?.let { return it }
        return others.firstOrNull { it.video }
    }
    /** The single remote uid to receive for picture-in-picture. */
    fun pipReception(people: List<StageTile>, screen: ScreenUi): FullVisible =
        FullVisible(listOfNotNull(pipSubject(people, screen, null)?.uid?.toInt()), null)
}
