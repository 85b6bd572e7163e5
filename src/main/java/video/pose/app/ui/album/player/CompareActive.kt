package video.pose.app.ui.album.player

import kotlin.math.abs
import video.pose.app.ui.album.compare.CompareView

/**
 * Which compare pane the shared panels drive, and which panes step together. Unlocked, only the
 * [active] pane steps; locked, every one of the [paneCount] panes steps and changes speed as a group.
 */
internal data class CompareActive(
    val active: Int,
    val paneCount: Int,
    val locked: Boolean,
) {
    /** Panes that step together: every pane when locked, else only the active one. */
    val stepPanes: List<Int>
        get() = if (locked) (0 until paneCount).toList() else listOf(active)

    /** Panes whose clip speed moves when the group rate changes. */
    val speedPanes: List<Int>
        get() = stepPanes

    /** Pane whose speed the single chip shows. */
    val speedChipPane: Int
        get() = active

    /** Whether [index] is the active pane. */
    fun isActive(index: Int): Boolean = index == active

    /** Pane the shared rail acts on. */
    val railPane: Int
        get() = active

    /** Pane the Tools sheet acts on. */
    val toolsPane: Int
        get() = active

    /** Pane the comment rail is scoped to. */
    val commentPane: Int
        get() = active
}

/** Most panes a compare layout can hold. */
internal const val MAX_COMPARE_PANES = 4

/** Clamps [focus] into the pane range; with no panes the focus is 0. */
internal fun compareActive(focus: Int, paneCount: Int, locked: Boolean): CompareActive =
    CompareActive(if (paneCount <= 0) 0 else focus.coerceIn(0, paneCount - 1), paneCount.coerceAtLeast(0), locked)

/** Letter label for pane [index]: A, B, … clamped to Z. */
internal fun paneLetter(index: Int): String = ('A' + index.coerceIn(0, 25)).toString()

/** Whether another pane fits under [MAX_COMPARE_PANES]. */
internal fun compareCanAdd(paneCount: Int): Boolean = paneCount < MAX_COMPARE_PANES

/** Two panes is the minimum, never fewer. */
internal fun compareCanRemove(paneCount: Int): Boolean = paneCount > 2

/** The pane a seam pairs the active pane against. */
internal fun seamOtherPane(active: Int): Int = if (active == 0) 1 else 0

/**
 * Signed offset between the active pane and [seamOtherPane]. Unlocked, panes keep their own time, so the
 * per-pane positions are used when they match the offsets in size; locked, the shared offsets are used.
 * Null when either index is off-stage.
 */
internal fun seamOffsetUs(view: CompareView, active: Int, locked: Boolean): Long? {
    val other = seamOtherPane(active)
    // Unlocked uses panePositionsUs only when its size matches offsetsUs; otherwise it falls back
    // to the shared offsets.
    val stream = (if (locked) view.offsetsUs else view.panePositionsUs.takeIf { it.size == view.offsetsUs.size }) ?: view.offsetsUs
    // With offsets [0, 250_000] and active 1, other is 0, giving +250_000.
    return if (stream.size >= 2 && active in stream.indices && other in stream.indices) stream[active] - stream[other] else null
}

/** Offset as signed seconds with two decimals, rounded half up; zero carries no sign. */
internal fun seamOffsetText(offsetUs: Long): String {
    // Rounds to hundredths: 1_234_999 µs gives 123 centis ("1.23 s"), and 1_235_000 gives 124.
    // Anything under 5_000 µs prints "0.00 s" with no sign.
    val centis = (abs(offsetUs) + 5_000L) / 10_000L
    val body = "${centis / 100}.${(centis % 100).toString().padStart(2, '0')} s"
    return when {
        centis == 0L -> body
        // This is a typographic minus sign, not an ASCII hyphen.
        offsetUs < 0L -> "−$body"
        else -> "+$body"
    }
}

/** The composer's tether to the active pane; null when that pane has no id. */
internal fun composerAnchor(active: CompareActive, paneIds: List<String>): ComposerAnchor? =
    paneIds.getOrNull(active.commentPane)?.let(::ComposerAnchor)

/** Index of the pane [anchor] is tethered to, or null when that pane is gone. */
internal fun composerPane(anchor: ComposerAnchor?, paneIds: List<String>): Int? =
    anchor?.let { paneIds.indexOf(it.paneId).takeIf { index -> index >= 0 } }

/**
 * The pane focus after [removed] leaves a [countBefore]-pane layout. Removing an EARLIER pane shifts the
 * kept focus down (0-based) so the same pane stays focused; removing the focused pane settles on its
 * clamped neighbour (the pane that took its place, or the new last). Clamped to the post-removal count;
 * 0 when none are left.
 */
internal fun focusAfterRemove(focus: Int, removed: Int, countBefore: Int): Int {
    val after = countBefore - 1
    // Covers removing the only pane, and a count of zero or less.
    if (after <= 0) return 0
    val kept = when {
        focus > removed -> focus - 1
        // With 3 panes, removing focused pane 2 gives 1, the new last. Removing focused pane 1
        // keeps 1, the pane that moved into its place.
        focus == removed -> removed.coerceAtMost(after - 1)
        else -> focus
    }
    // Also pulls a caller's out-of-range focus back into the new count.
    return kept.coerceIn(0, after - 1)
}

/** Maximised survives only while the same pane stays the focus and the pane set is unchanged. */
internal fun maximizedAfter(maximized: Boolean, focusBefore: Int, focusNow: Int, countBefore: Int, countNow: Int): Boolean =
    maximized && focusBefore == focusNow && countBefore == countNow
