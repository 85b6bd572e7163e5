package video.pose.app.ui.album

import video.pose.app.album.MarkDrawing

/**
 * The drawing tool in hand, with the colour and lifetime chosen for each kind of mark and whether
 * undo and clear are available.
 *
 * A kind's colour and lifetime belong to the kind and survive the put-away.
 *
 * @param tool [MarkKind] the kind a fresh mark inherits right now, or null once put away.
 */
data class DrawState(
    val tool: MarkKind? = null,
    val colours: Map<MarkKind, Int> = MarkKind.entries.associateWith { DEFAULT_DRAW_COLOUR },
    val lifetimes: Map<MarkKind, DrawLifetime> = DEFAULT_DRAW_LIFETIME,
    val undoEnabled: Boolean = false,
    val clearEnabled: Boolean = false,
) {
    // True exactly while a tool is in hand; putAway only clears the tool, so colours and lifetimes
    // keep their last choice for the next pick of that kind.
    val visible: Boolean get() = tool != null

    /**
     * The colour attached to [kind], defaulting to the one being drawn with.
     */
    fun colourOf(kind: MarkKind? = tool): Int = kind?.let { colours[it] } ?: DEFAULT_DRAW_COLOUR

    /**
     * The span attached to [kind], defaulting to the one being drawn with.
     */
    fun lifetimeOf(kind: MarkKind? = tool): DrawLifetime = kind?.let { lifetimes[it] } ?: DrawLifetime.MOMENT

    /**
     * Reaching for a tool is reaching for a draw; reaching for the one already out is the put-away.
     */
    fun pick(kind: MarkKind): DrawState = if (tool == kind) putAway() else copy(tool = kind)

    /**
     * Put the tool back down. The colour and the span stay where they were left.
     */
    fun putAway(): DrawState = copy(tool = null)

    /**
     * Moves [kind] on to the next colour of the palette, wrapping round at the end.
     */
    fun cycleColour(kind: MarkKind? = tool): DrawState =
        if (kind == null) this else setColour(kind, (colourOf(kind) + 1) % MarkDrawing.COLOURS.size)

    /**
     * Sets [kind]'s colour to [index], if it falls inside the palette. Leaves the choice where it
     * was if not.
     */
    fun setColour(kind: MarkKind?, index: Int): DrawState =
        if (kind == null || index !in MarkDrawing.COLOURS.indices) this else copy(colours = colours + (kind to index))

    /**
     * Remembers [lifetime] for [kind]. Kept per kind.
     */
    fun rememberLifetime(lifetime: DrawLifetime, kind: MarkKind? = tool): DrawState =
        if (kind == null) this else copy(lifetimes = lifetimes + (kind to lifetime))

    /**
     * Whether the last mark can be taken back.
     */
    fun withUndo(enabled: Boolean): DrawState = copy(undoEnabled = enabled)

    /**
     * Whether there is anything left to clear.
     */
    fun withClear(enabled: Boolean): DrawState = copy(clearEnabled = enabled)
}

/**
 * The palette index every kind starts with.
 */
const val DEFAULT_DRAW_COLOUR: Int = 0

/**
 * The spans the kinds come with: every kind starts out as a momentary mark.
 */
val DEFAULT_DRAW_LIFETIME: Map<MarkKind, DrawLifetime> = MarkKind.entries.associateWith { DrawLifetime.MOMENT }
