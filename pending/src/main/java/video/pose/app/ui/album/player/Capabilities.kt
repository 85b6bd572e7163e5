/*
 * Turns a PlayerViewer into PlayerCapabilities: ownership (member and not archived) gates marking,
 * frame editing and deletion, and audio turns off speed and frame stepping; playerViewer builds
 * the viewer input.
 */
package video.pose.app.ui.album.player

internal fun capabilities(viewer: PlayerViewer): PlayerCapabilities {
    val owned = viewer.member && !viewer.archived
    val canMark = owned && viewer.marksStore
    val canFrame = owned && viewer.frameStore && !viewer.audio
    return PlayerCapabilities(
        canMark = canMark, canFrameEdit = canFrame, canDelete = owned && viewer.deletable,
        canEditComment = canMark || canFrame, canSpeed = !viewer.audio,
        canFrameStep = canFrame,
        slot5 = when {
            // Order matters: a viewer who can mark gets COMMENT first, so only non-members reach
            // JOIN, and a member who cannot mark (for example, while archived) gets NONE.
            canMark -> Slot5.COMMENT
            !viewer.member && viewer.joinable -> Slot5.JOIN
            else -> Slot5.NONE
        },
    )
}

/** Builds a viewer that is always a member; it counts as archived only outside demo mode. */
internal fun playerViewer(
    isDemo: Boolean, archiveReadOnly: Boolean, marksStore: Boolean, audio: Boolean,
    deletable: Boolean, joinable: Boolean, frameStore: Boolean = true,
): PlayerViewer = PlayerViewer(
    member = true, archived = !isDemo && archiveReadOnly, marksStore = marksStore,
    audio = audio, deletable = deletable, joinable = joinable,
    frameStore = frameStore,
)
