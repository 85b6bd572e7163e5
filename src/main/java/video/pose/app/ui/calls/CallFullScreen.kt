package video.pose.app.ui.calls

import kotlin.math.abs

/** When call video takes the whole screen, and how a frame fits a box. */
object CallFullScreen {
    /** Frames within this aspect ratio of the box fill it (cropping a little) instead of fitting. */
    private const val COVER_TOLERANCE = 0.15f

    /** A phone in landscape bleeds the gallery's main tile edge to edge when it is someone's live video. */
    fun bleed(phone: Boolean, portrait: Boolean, chromePinned: Boolean, main: StageTile?): Boolean =
        phone && !portrait && !chromePinned &&
            main != null && !main.mine && main.video && main.published && !main.paused

    /** Whether a frame of [aspect] (width / height; unknown fills) is scaled to cover a box of [boxAspect]. */
    fun cover(aspect: Float?, boxAspect: Float): Boolean =
        aspect == null || aspect <= 0f || boxAspect <= 0f || abs(aspect / boxAspect - 1f) <= COVER_TOLERANCE

    /** The size of a frame of [aspect] fitted inside [boxW] x [boxH]. */
    fun contained(aspect: Float?, boxW: Float, boxH: Float): Pair<Float, Float> {
        if (aspect == null || aspect <= 0f || boxH <= 0f) return boxW to boxH
        return if (aspect > boxW / boxH) boxW to boxW / aspect else boxH * aspect to boxH
    }

    /** A replay opens full screen when its frame is portrait and so is the window. */
    fun replayFull(width: Int, height: Int, portraitWindow: Boolean): Boolean =
        portraitWindow && width > 0 && height > width
}
