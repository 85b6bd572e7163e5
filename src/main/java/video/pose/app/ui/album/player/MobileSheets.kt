package video.pose.app.ui.album.player

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import video.pose.app.ui.album.ReviewTool

/**
 * Mobile popup/sheet open-states plus the mobile/land coordination that goes with them (the step-hold
 * repeat, the measured full-bar clearance, the angle sheet, the landscape chrome/overflow, and the
 * picture-coverage flags). They live behind one type so [open]/[pinned]/[closeAll] have a single home.
 */
class MobileSheets {
    var landCompare: (() -> Unit)? = null
    /** The bottom-sheet playback pop-up. */
    var playback by mutableStateOf(false)
    var more by mutableStateOf(false)
    /** The tool sheet. */
    var tools by mutableStateOf(false)
    /**
     * The delete confirmation counts as an open sheet, so it keeps the bar pinned too.
     */
    var confirmDelete by mutableStateOf(false)
    /** Step-hold: the tick currently repeating (0 = none) and its direction. */
    var holdFrames by mutableIntStateOf(0)
    /**
     * Starts at 1. It matters only while holdFrames is nonzero.
     */
    var holdDirection by mutableIntStateOf(1)
    /** Press token read by the hold loop. */
    val holdToken = StepHoldToken()
    /** `Long.MIN_VALUE` = no press in flight. */
    var fillPressedAt: Long = Long.MIN_VALUE

    /** Clock in uptime ms. */
    var clock: () -> Long = SystemClock::uptimeMillis
    /** Measured bottom clearance of the full bar; 0 until measured. */
    var fullControlsPx by mutableIntStateOf(0)
    /**
     * The angle sheet is one of the flags in [open], so it pins the bar and [closeAll] shuts it.
     */
    var angleList by mutableStateOf(false)
    /** Measured bottom extent of the triage cluster; 0 until measured. */
    var clusterPx by mutableIntStateOf(0)
    /** Measured landscape zoom-pill width; 0 until first measure. */
    var zoomPillPx by mutableIntStateOf(0)
    /** Landscape overflow popup. */
    var landOverflow by mutableStateOf(false)

    /** The landscape chrome mode; starts at PAGE. */
    var chrome by mutableStateOf(LandChrome.PAGE)
    /**
     * True only for BARS. LEGACY_FULL counts as floating but not as landBars.
     */
    val landBars: Boolean get() = chrome == LandChrome.BARS
    /** True for the two floating modes (BARS, LEGACY_FULL). */
    val floating: Boolean get() = chrome == LandChrome.BARS || chrome == LandChrome.LEGACY_FULL
    var editorPanelSide by mutableStateOf(false)
    var landStripShown by mutableStateOf(false)
    var landSide by mutableStateOf(false)
    var restoreFull by mutableStateOf(false)
    /** Whether a landscape panel is open, as seen by back handling ([fullExitBack]). */
    var landPanelOpenForBack by mutableStateOf(false)
    /** A frame tool is open on the page (kept in sync by [syncPage]). */
    var landFrameToolOpen by mutableStateOf(false)
    /** A caption is shown on the page (kept in sync by [syncPage]). */
    var landCaptionShown by mutableStateOf(false)

    /** An overlay is covering the picture. */
    var pictureCovered by mutableStateOf(false)
    var statusOneLine by mutableStateOf(false)

    /** Mirrors the page's caption and frame-tool presence, writing each flag only when it changes. */
    fun syncPage(caption: Any?, frameTool: Any?) {
        val captionShown = caption != null
        val frameToolOpen = frameTool != null
        if (landCaptionShown != captionShown) landCaptionShown = captionShown
        if (landFrameToolOpen != frameToolOpen) landFrameToolOpen = frameToolOpen
    }

    /** The caption is shown only without a frame tool and while the picture is not covered. */
    fun captionAllowed(frameTool: Any?): Boolean = frameTool == null && !pictureCovered

    /** Back leaves full view only when interactive, maximized and no landscape panel is open. */
    fun fullExitBack(interactive: Boolean, maximized: Boolean): Boolean =
        interactive && maximized && !landPanelOpenForBack

    /**
     * Chips hide for the TRIM and MARK tools, while a frame tool is open, or while the picture is
     * covered.
     */
    fun voChipsHidden(tool: ReviewTool): Boolean =
        tool == ReviewTool.TRIM || tool == ReviewTool.MARK || landFrameToolOpen || pictureCovered

    /** Any sheet or popup is open. */
    val open get() = playback || more || tools || confirmDelete || angleList

    /** The bar must stay up: a sheet is open, the side strip or overflow is shown, or a step-hold runs. */
    val pinned get() = open || landSide || landOverflow || holdFrames != 0

    /**
     * Clears every flag that [open] reads, plus landOverflow. It leaves landSide and holdFrames
     * alone, so [pinned] can still be true afterwards.
     */
    fun closeAll() {
        playback = false
        more = false
        tools = false
        confirmDelete = false
        angleList = false
        landOverflow = false
    }

    internal var wasEditor = false

    internal var plainMaximized = false

    internal var toolsWasOpen = false
    internal var panelWasOpen = false
}
