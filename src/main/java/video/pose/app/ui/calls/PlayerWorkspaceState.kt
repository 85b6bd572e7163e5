package video.pose.app.ui.calls

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import video.pose.app.album.CuePosition
import video.pose.app.album.SavedComparison
import video.pose.app.album.WatchPicture
import video.pose.app.ui.Screen
import video.pose.app.ui.TalkComparisonGlue
import video.pose.app.ui.album.CompareArrangement
import video.pose.app.ui.album.CompareGroupView
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.album.PlayerCompareDoor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.ui.album.CompareSavedSelection

class PlayerWorkspaceState(
    val screenState: MutableState<Screen>,
    val playerArgsState: MutableState<ArrayList<String>?>,
    val playerFromState: MutableState<Screen>,
    val compareSourcesState: MutableState<List<CompareSource>>,
    val originTabState: MutableState<String?> = mutableStateOf(null),
    val originContextState: MutableState<String?> = mutableStateOf(null),
    /** The album take the clip player shows: its camera (owner) and run. */
    val playerClipState: MutableState<video.pose.core.media.ReplayRun?> = mutableStateOf(null),
) {
    var screen by screenState
    var playerArgs by playerArgsState
    var playerFrom by playerFromState
    var compareSources by compareSourcesState
    var originTab by originTabState
    var originContext by originContextState
    val compareChooserOpenState = mutableStateOf(false)
    var compareChooserOpen by compareChooserOpenState
    val lastFollowNonceState = mutableStateOf<Long?>(null)
    var lastFollowNonce by lastFollowNonceState
    val lastNavFollowNonceState = mutableStateOf<Long?>(null)
    var lastNavFollowNonce by lastNavFollowNonceState
    val comparePendingState = mutableStateOf<List<CompareSource>?>(null)
    var comparePending by comparePendingState
    // Bumped whenever a pending compare action is superseded.
    internal var compareActionGeneration = 0
    val compareDirtyState = mutableStateOf(false)
    var compareDirty by compareDirtyState
    val compareGroupState = mutableStateOf<CompareGroupView?>(null)
    var compareGroup by compareGroupState
    val compareAcceptedPictureState = mutableStateOf<WatchPicture?>(null)
    var compareAcceptedPicture by compareAcceptedPictureState
    val compareAdoptionNonceState = mutableStateOf(0)
    var compareAdoptionNonce by compareAdoptionNonceState
    val compareAcceptedRevState = mutableStateOf<List<Any?>?>(null)
    var compareAcceptedRev by compareAcceptedRevState
    val watchFollowOfferedState = mutableStateOf(false)
    var watchFollowOffered by watchFollowOfferedState
    val watchNavNonceState = mutableStateOf(0)
    var watchNavNonce by watchNavNonceState
    val compareFollowNavState = mutableStateOf(false)
    var compareFollowNav by compareFollowNavState
    val playerCompare = PlayerCompareDoor()
    // Cancels the pending compare edit; invoked and cleared by dropCompareEdit().
    internal var cancelCompareEdit: (() -> Unit)? = null
    internal var installingCompareEdit = false
    val playerDraftDirtyState = mutableStateOf(false)
    var playerDraftDirty by playerDraftDirtyState
    val savedComparisonTargetState = mutableStateOf<SavedComparison?>(null)
    var savedComparisonTarget by savedComparisonTargetState
    internal val comparisonGlue = TalkComparisonGlue()
    // Identity is per open attempt: replaced on every beginOpen().
    internal var openKey: Any by mutableStateOf(Any())
    internal var compareEditAttempt: Any? = null
    var compareEditArrangement by mutableStateOf<CompareArrangement?>(null)
    // Bumped on every navigation so work keyed to an older generation is retired.
    var navigationGeneration by mutableStateOf(0)
    /**
     * Null unless playerArgs holds a non-empty directory at index 3, a non-empty base at index 4
     * and a parsable Long at index 5. For example, ["a", "b", "c", "dir", "base", "1500"] gives
     * CuePosition("dir", "base", 1500); "15s" at index 5 gives null.
     */
    val startAt: CuePosition?
        get() {
            val args = playerArgs ?: return null
            val dir = args.getOrNull(3)?.takeIf { it.isNotEmpty() } ?: return null
            val base = args.getOrNull(4)?.takeIf { it.isNotEmpty() } ?: return null
            val ms = args.getOrNull(5)?.toLongOrNull() ?: return null
            return CuePosition(dir, base, ms)
        }

    // A new open attempt drops the pending compare edit, unless one is being installed.
    internal fun beginOpen() {
        // While a compare edit is being installed, openKey is kept too, so that install is not
        // treated as a new attempt.
        if (installingCompareEdit) return
        dropCompareEdit()
        openKey = Any()
    }

    internal fun dropCompareEdit() {
        if (installingCompareEdit) return
        // Invoked before being nulled, so a repeated call cancels nothing twice.
        cancelCompareEdit?.invoke()
        cancelCompareEdit = null
        compareEditArrangement = null
    }

    /**
     * Clears both the target and what the glue received, so neither outlives the popped
     * comparison.
     */
    fun retireComparison() {
        savedComparisonTarget = null
        comparisonGlue.received = null
    }

    fun back() {
        // Runs first, so the pending compare edit is dropped before any state below changes,
        // unless an install is in progress.
        beginOpen()
        // Popping a route is navigation too.
        navigationGeneration++
        // A popped compare route retires its comparison.
        if (screen == Screen.COMPARE) retireComparison()
        // A compare opened from the player returns to the player instead of Home.
        if (screen == Screen.COMPARE && playerCompare.backToPlayer && playerArgs != null) {
            // Captured before the screen switches away from COMPARE; null when there is no group
            // or controller.
            playerCompare.backAtUs = compareGroup?.controller?.localUs(0)
            screen = Screen.CLIP_PLAYER
        } else {
            // Clearing playerArgs here also makes startAt null.
            screen = Screen.HOME; playerArgs = null
        }
        // Reset on both paths, so the flag applies to a single back only.
        playerCompare.backToPlayer = false
    }

    fun closeCompareChooser() {
        // Supersedes any queued compare action.
        compareActionGeneration++
        comparePending = null
        // Closing the chooser also releases the lock, so the next open starts without one.
        playerCompare.locked = null
        compareChooserOpen = false
    }

    fun clear() {
        // Drops the pending edit and renews openKey before the fields are reset.
        beginOpen()
        compareActionGeneration++
        screen = Screen.HOME
        playerArgs = null
        playerFrom = Screen.HOME
        originTab = null
        originContext = null
        compareEditArrangement = null
        compareChooserOpen = false
        comparePending = null
        compareSources = emptyList()
        playerCompare.backToPlayer = false
        compareGroup = null
        compareDirty = false
        playerDraftDirty = false
        savedComparisonTarget = null
        // Bump the nonces so work started before the reset is retired.
        watchNavNonce++
        navigationGeneration++
    }
}

/**
 * Navigation/selection state that must survive Activity recreation. The compare selections are saved
 * through [CompareSavedSelection]'s saver; everything else uses the default saveable handling.
 */
@Composable
fun rememberPlayerWorkspace(initialScreen: Screen = Screen.HOME): PlayerWorkspaceState {
    val screenHolder = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(initialScreen) }
    val callArgsHolder = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf<ArrayList<String>?>(null) }
    val callOriginHolder = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(Screen.HOME) }
    val compareSelectionsHolder = androidx.compose.runtime.saveable.rememberSaveable(
        stateSaver = CompareSavedSelection.Saver,
    ) { mutableStateOf(emptyList()) }
    val compareOriginHolder = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf<String?>(null) }
    val compareOriginContextHolder = androidx.compose.runtime.saveable.rememberSaveable {
        mutableStateOf<String?>(null)
    }
    // Keyless remember builds the state once. rememberSaveable returns the same holder objects on
    // recomposition, so the restored values still reach it.
    return remember {
        PlayerWorkspaceState(
            screenState = screenHolder,
            playerArgsState = callArgsHolder,
            playerFromState = callOriginHolder,
            compareSourcesState = compareSelectionsHolder,
            originTabState = compareOriginHolder,
            originContextState = compareOriginContextHolder,
        )
    }
}

/**
 * Gives the call its own browser over [base], backed by a child scope of the composition scope. The child
 * scope is recreated whenever [base] changes and is cancelled when it leaves composition.
 */
@Composable
fun rememberCallDemoSource(base: DemoClipSource?): DemoClipSource? {
    val parentScope = androidx.compose.runtime.rememberCoroutineScope()
    // Each new base gets a fresh scope. Its SupervisorJob is a child of the composition Job, so
    // leaving composition cancels it. A failing browser task does not cancel its sibling tasks or
    // the composition scope.
    val imageScope = remember(base) {
        kotlinx.coroutines.CoroutineScope(parentScope.coroutineContext + kotlinx.coroutines.SupervisorJob(parentScope.coroutineContext[kotlinx.coroutines.Job]))
    }
    // Keyed on the scope, so a base change disposes the old effect and cancels the previous
    // browser's work before the new one runs.
    DisposableEffect(imageScope) {
        onDispose { imageScope.coroutineContext[kotlinx.coroutines.Job]?.cancel() }
    }
    // Keyed on both, so a new browser is always bound to the current scope. A null base yields
    // null.
    return remember(base, imageScope) { base?.browser(imageScope)?.also { it.streamWhenMissing = true } }
}
