@file:JvmName("DrawStateKt")

package video.pose.app.ui.album

/**
 * The palette index every kind starts with.
 */
const val DEFAULT_DRAW_COLOUR: Int = 0

/**
 * The spans the kinds come with: every kind starts out as a momentary mark.
 */
val DEFAULT_DRAW_LIFETIME: Map<MarkKind, DrawLifetime> = MarkKind.entries.associateWith { DrawLifetime.MOMENT }
