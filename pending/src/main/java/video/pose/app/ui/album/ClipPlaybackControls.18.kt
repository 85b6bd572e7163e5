package video.pose.app.ui.album

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import video.pose.app.album.Clip
import video.pose.app.album.ClipFrame
import video.pose.app.album.WATCH_SPEEDS

/**
 * Empty, so outside a watch room playerSpeedsFor returns no speeds to offer.
 */
val PLAYER_SPEEDS = listOf<Float>()

/** Speeds offered by the player; inside a watch room the shared watch speeds are used instead. */
fun playerSpeedsFor(inWatchRoom: Boolean): List<Float> = if (inWatchRoom) WATCH_SPEEDS else PLAYER_SPEEDS

/** Speed button label: 1×, 1.2×, 0.8× (no trailing zero). */
fun playerSpeedLabel(speed: Float): String =
    (if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()) + "×"

// Restart scopes: each one re-runs its control with the captured arguments and updated change flags.

private fun `MarkStepButton_ww6aTOc$lambda$3`(nav: MarkNav, step: Int, modifier: Modifier, color: Long, changed: Int, defaults: Int, composer: Composer, force: Int) {
    // Or-ing in 1 sets the force bit, so the restarted call runs its body instead of skipping.
    // updateChangedFlags carries over the rest of the caller's change bits.
    MarkStepButton_ww6aTOc(nav, step, modifier, color, composer, updateChangedFlags(changed or 1), defaults)
}

private fun `MaximizedViewingControls$lambda$1`(visible: Boolean, playing: Boolean, muted: Boolean, title: String, speed: Float, looping: Boolean, zoom: Float, onPlay: () -> Unit, onPause: () -> Unit, onBack: () -> Unit, onForward: () -> Unit, onMute: () -> Unit, onLoop: () -> Unit, showShare: Boolean, onShare: () -> Unit, overlay: (Composer, Int) -> Unit, onMore: () -> Unit, onClose: () -> Unit, onSpeedChange: (Float) -> Unit, bar: ViewingBar, showBar: Boolean, topActions: (Composer, Int) -> Unit, dimmed: Boolean, state: Any?, changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, force: Int) {
    // With this many parameters the change flags fill three words. Only the first word gets the
    // force bit; changed1 and changed2 are only passed through updateChangedFlags.
    MaximizedViewingControls(visible, playing, muted, title, speed, looping, zoom, onPlay, onPause, onBack, onForward, onMute, onLoop, showShare, onShare, overlay, onMore, onClose, onSpeedChange, bar, showBar, topActions, dimmed, state, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), updateChangedFlags(changed2), defaults)
}

private fun `PlayerTopBar$lambda$4`(clip: Clip, title: String, onBack: () -> Unit, onShare: () -> Unit, onRename: (String) -> Unit, showBack: Boolean, showShare: Boolean, onInfo: () -> Unit, showInfo: Boolean, onSearchChange: (String) -> Unit, actions: (Any?, Composer, Int) -> Unit, onMore: () -> Unit, searchQuery: String, favorite: Boolean, searching: Boolean, compact: Boolean, onToggleFavorite: () -> Unit, changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int) {
    // Here the flags fill two words, and again only the first word takes the force bit.
    PlayerTopBar(clip, title, onBack, onShare, onRename, showBack, showShare, onInfo, showInfo, onSearchChange, actions, onMore, searchQuery, favorite, searching, compact, onToggleFavorite, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), defaults)
}

private fun `ReviewIcon$lambda$2`(icon: ImageVector, description: String, enabled: Boolean, active: Boolean, caption: String, expanded: Boolean, status: String, dimmed: Boolean, onClick: () -> Unit, changed: Int, defaults: Int, composer: Composer, force: Int) {
    ReviewIcon(icon, description, enabled, active, caption, expanded, status, dimmed, onClick, composer, updateChangedFlags(changed or 1), defaults)
}

private fun `ReviewMenuItem$lambda$3`(icon: ImageVector, text: String, enabled: Boolean, checked: Boolean?, sub: String, group: Boolean, destructive: Boolean, onClick: () -> Unit, changed: Int, defaults: Int, composer: Composer, force: Int) {
    ReviewMenuItem(icon, text, enabled, checked, sub, group, destructive, onClick, composer, updateChangedFlags(changed or 1), defaults)
}

/**
 * This is the longest scope in the file. The argument order must match ReviewTimeline's parameter
 * list exactly, because a swapped Long or LongRange would still compile.
 */
private fun `ReviewTimeline$lambda$30`(position: Long, duration: Long, playing: Boolean, onScrub: (Long) -> Unit, onScrubEnd: () -> Unit, onSeek: (Long) -> Unit, marks: List<Long>, visibleRange: LongRange, trimRange: LongRange, trimming: Boolean, keyframeMarks: List<Long>, markIn: Long?, markOut: Long?, thumbnail: ImageBitmap, frameCount: Int, loopRange: LongRange, editing: TrimEditing, onTrimChange: (Long, Long) -> Unit, onZoom: (Long) -> Unit, nudgeMillis: Long, contactFrames: Boolean, frame: ClipFrame, onFrameSelect: (Long) -> Unit, onDragStart: () -> Unit, nav: MarkNav, overlay: (Composer, Int) -> Unit, canMark: Boolean, dimmed: Boolean, changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, force: Int) {
    // The force bit goes into changed only; changed1 and changed2 cover the later parameters and
    // are just passed through updateChangedFlags.
    ReviewTimeline(position, duration, playing, onScrub, onScrubEnd, onSeek, marks, visibleRange, trimRange, trimming, keyframeMarks, markIn, markOut, thumbnail, frameCount, loopRange, editing, onTrimChange, onZoom, nudgeMillis, contactFrames, frame, onFrameSelect, onDragStart, nav, overlay, canMark, dimmed, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), updateChangedFlags(changed2), defaults)
}

/**
 * Same body as ReviewTransport$lambda$8. Both re-run ReviewTransport with identical arguments, so
 * a change to one must be made to the other.
 */
private fun `ReviewTransport$lambda$10`(playing: Boolean, speed: Float, loop: Boolean, tool: ReviewTool, canUndo: Boolean, canRedo: Boolean, canTrim: Boolean, canMark: Boolean, canShare: Boolean, selected: Boolean, onSpeedChange: (Float) -> Unit, speeds: List<Float>, onPlay: () -> Unit, onToggleLoop: () -> Unit, onUndo: () -> Unit, onRedo: () -> Unit, onTrim: () -> Unit, onShare: () -> Unit, toolMenu: (Any?, Composer, Int) -> Unit, onSelectTool: (ReviewTool) -> Unit, showSelector: Boolean, dimmed: Boolean, changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, force: Int) {
    // The three flag words follow the same rule as the other wide scopes, with the force bit only
    // in the first.
    ReviewTransport(playing, speed, loop, tool, canUndo, canRedo, canTrim, canMark, canShare, selected, onSpeedChange, speeds, onPlay, onToggleLoop, onUndo, onRedo, onTrim, onShare, toolMenu, onSelectTool, showSelector, dimmed, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), updateChangedFlags(changed2), defaults)
}

/**
 * Keep in step with ReviewTransport$lambda$10, which repeats this body.
 */
private fun `ReviewTransport$lambda$8`(playing: Boolean, speed: Float, loop: Boolean, tool: ReviewTool, canUndo: Boolean, canRedo: Boolean, canTrim: Boolean, canMark: Boolean, canShare: Boolean, selected: Boolean, onSpeedChange: (Float) -> Unit, speeds: List<Float>, onPlay: () -> Unit, onToggleLoop: () -> Unit, onUndo: () -> Unit, onRedo: () -> Unit, onTrim: () -> Unit, onShare: () -> Unit, toolMenu: (Any?, Composer, Int) -> Unit, onSelectTool: (ReviewTool) -> Unit, showSelector: Boolean, dimmed: Boolean, changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, force: Int) {
    ReviewTransport(playing, speed, loop, tool, canUndo, canRedo, canTrim, canMark, canShare, selected, onSpeedChange, speeds, onPlay, onToggleLoop, onUndo, onRedo, onTrim, onShare, toolMenu, onSelectTool, showSelector, dimmed, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), updateChangedFlags(changed2), defaults)
}

/**
 * StepScanButton takes no defaults mask, so every argument is passed explicitly.
 */
private fun `StepScanButton$lambda$1`(icon: ImageVector, description: String, enabled: Boolean, onStep: () -> Unit, onScan: (Long) -> Unit, changed: Int, composer: Composer, force: Int) {
    // Only one flag word is needed here, so the force bit and the update apply to the same value.
    StepScanButton(icon, description, enabled, onStep, onScan, composer, updateChangedFlags(changed or 1))
}

private fun `ViewingAutoHide$lambda$2`(active: Boolean, touches: Int, delayMs: Long, onHide: () -> Unit, changed: Int, defaults: Int, composer: Composer, force: Int) {
    // touches and delayMs are re-passed exactly as captured, so the restarted call sees the same
    // values the previous run received.
    ViewingAutoHide(active, touches, delayMs, onHide, composer, updateChangedFlags(changed or 1), defaults)
}

private fun `ViewingButton_osbwsH8$lambda$2`(icon: ImageVector, description: String, size: Float, enabled: Boolean, selected: Boolean?, onClick: () -> Unit, changed: Int, defaults: Int, composer: Composer, force: Int) {
    ViewingButton_osbwsH8(icon, description, size, enabled, selected, onClick, composer, updateChangedFlags(changed or 1), defaults)
}

private fun `ViewingProgressBar$lambda$10`(bar: ViewingBar, modifier: Modifier, changed: Int, defaults: Int, composer: Composer, force: Int) {
    // modifier is passed back as captured. The defaults mask tells the callee which arguments the
    // caller left at their default values.
    ViewingProgressBar(bar, modifier, composer, updateChangedFlags(changed or 1), defaults)
}

private fun `ViewingTopActions$lambda$1`(bulkEligible: Boolean, onBulkSelect: () -> Unit, slideshow: Boolean, onSlideshow: () -> Unit, zoom: Float, swipeEnabled: Boolean, onCycleSwipe: () -> Unit, onCycleFilter: () -> Unit, onInfo: () -> Unit, onClose: () -> Unit, modifier: Modifier, showTitle: Boolean, uncategorizedWarning: Boolean, dimmed: Boolean, compact: Boolean, changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int) {
    // bulkEligible through compact spill into a second flag word, which is why changed1 is passed
    // along as well.
    ViewingTopActions(bulkEligible, onBulkSelect, slideshow, onSlideshow, zoom, swipeEnabled, onCycleSwipe, onCycleFilter, onInfo, onClose, modifier, showTitle, uncategorizedWarning, dimmed, compact, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), defaults)
}

private fun `ZoomStepper_au3_HiA$lambda$1`(zoom: Float, enabled: Boolean, onZoomIn: () -> Unit, onZoomOut: () -> Unit, onReset: () -> Unit, modifier: Modifier, maxZoom: Float, changed: Int, defaults: Int, composer: Composer, force: Int) {
    ZoomStepper_au3_HiA(zoom, enabled, onZoomIn, onZoomOut, onReset, modifier, maxZoom, composer, updateChangedFlags(changed or 1), defaults)
}
