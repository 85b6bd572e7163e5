package video.pose.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import video.pose.app.AppGraph
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.calls.PlayerWorkspaceState

/**
 * The exit-now action: hands the user's choice to [exitNow] together with the root's
 * state holders.
 */
internal fun exitNowFn(graph: AppGraph, exitBusy: MutableState<Boolean>, exitMessage: MutableState<String?>,
            presentPlayer: PlayerWorkspaceState, talkDraftDirty: MutableState<Boolean>, playerDraftDirty: MutableState<Boolean>, compareDirty: MutableState<Boolean>, comparePending: MutableState<List<CompareSource>?>, compareSources: MutableState<List<CompareSource>>,
            targetContext: Context, exitStopAsk: MutableState<Boolean>,
    ): suspend (Boolean) -> Unit = { force ->
        exitNow(
            graph, exitBusy, exitMessage, presentPlayer,
            talkDraftDirty, playerDraftDirty, compareDirty,
            comparePending, compareSources,
            targetContext, exitStopAsk, force,
        )
    }
