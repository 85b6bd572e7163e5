package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import video.pose.app.album.ClipKey
import video.pose.app.album.Loader

/** The host shared between the call stage and the [CallWatchLayer]. */
val LocalCallWatchHost = compositionLocalOf<CallWatchHost?> { null }

/** Whether the call stage is expanded. */
val LocalCallExpanded = compositionLocalOf { false }

/**
 * Observable UI state of the call's watch controls: the picker and the
 * sheet, the refusal line, the stage, load progress and the room tiles.
 */
class CallWatchHost {
    /** Where to go back to, if anything is to be restored. */
    internal var restoreDestination by mutableStateOf<(() -> Unit)?>(null)

    /** The room picker is open. */
    var picker by mutableStateOf(false)

    /** The settings sheet. */
    var sheet by mutableStateOf(false)

    /** The launch or switch refusal, until tapped away. */
    var refusal by mutableStateOf<String?>(null)

    /** The stage content, or null when there is none. */
    var stage by mutableStateOf<(@Composable () -> Unit)?>(null)

    /** Audio is held. */
    var held by mutableStateOf(false)

    /** Some room in scope is available to pick. */
    var available by mutableStateOf(false)

    /** The user watches some room. */
    var watching by mutableStateOf(false)

    /** The screen is on. */
    var screenOn by mutableStateOf(false)

    /** Opens the screen; set by [onDisc]. */
    var openScreen: () -> Unit = {}

    /** The user presents. */
    var presenting by mutableStateOf(false)

    /** The loader's line and its progress percent, or null when
     *  indeterminate; null line = nothing loads yet. */
    var loading: String? by mutableStateOf(null)
    /**
     * Null means indeterminate progress, not zero; it is read together with [loading].
     */
    var loadingPct: Int? by mutableStateOf(null)

    /** Loading failed. */
    var loadingFailed by mutableStateOf(false)

    /** Loading failed because the content is too old. */
    var loadingTooOld by mutableStateOf(false)

    /** The clip being loaded for presenting, or null. */
    var presentLoading by mutableStateOf<Pair<ClipKey, String>?>(null)
    /**
     * A plain field, not state, so assigning it does not recompose.
     */
    var presentLoadingJob: Job? = null

    val followWatch = FollowLoadWatch()

    /** Per-room tile loaders, by serverId. */
    var rings: Map<String, Loader> by mutableStateOf(emptyMap())

    /** Rooms whose tiles are shown. */
    var tiled: Set<String> by mutableStateOf(emptySet())

    /** Room name from its server's id. */
    var nameOf: (String) -> String by mutableStateOf({ _: String -> "" })

    /** Rooms that were declined. */
    internal val declined = DeclinedRooms()

    /** The controls button's tap: stops the screen share, opens the
     *  picker or opens the settings sheet, as [shareTap] decides. */
    fun onDisc(
        screenOn: Boolean,
        sharingScreen: Boolean,
        stopScreen: () -> Unit,
        openScreen: () -> Unit,
    ) {
        // A new tap drops any earlier refusal before deciding, so a stale refusal never stays up
        // beside the picker or sheet it would contradict.
        refusal = null
        this.screenOn = screenOn
        // Replaced on every tap, so a later call reaches the latest screen opener; it is a plain
        // field, so changing it does not recompose.
        this.openScreen = openScreen
        when (shareTap(presenting, sharingScreen, screenOn)) {
            ShareTap.STOP_SCREEN -> stopScreen()
            ShareTap.PICKER -> picker = true
            ShareTap.SHEET -> sheet = true
        }
    }

    /** Opens the settings sheet while presenting, else the picker —
     *  only while there's something to pick. */
    fun openVideoDoor() {
        refusal = null
        when {
            // Presenting is checked first, so the sheet wins even when rooms are available; with
            // neither, the tap only clears the refusal.
            presenting -> sheet = true
            available -> picker = true
        }
    }

    /**
     * Only dismisses the overlays; the stage, loading state and tiles are left as they are.
     */
    fun closeAll() {
        picker = false
        sheet = false
        refusal = null
    }
}
