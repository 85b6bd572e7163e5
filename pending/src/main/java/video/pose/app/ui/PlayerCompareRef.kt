/*
 * Wraps the inputs of playerCompareBlocked in an object that works as a plain (ClipKey, String) ->
 * String? function, so the check can be passed around without its seven dependencies.
 */
package video.pose.app.ui

import androidx.compose.runtime.State

import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.demos.DemoEntry
import video.pose.app.calls.CallsParts
import video.pose.app.ui.album.CallClipSource
import video.pose.app.ui.archive.ArchiveBrowserState
import video.pose.app.ui.talk.TalkModel

internal class PlayerCompareRef(
    private val callClips: CallClipSource,
    private val demoChoices: List<DemoEntry.Published>,
    private val cueCallParts: CallsParts,
    private val clipList: State<List<Clip>>,
    private val chooserArchiveState: State<ArchiveBrowserState>,
    private val talkModel: State<TalkModel>,
) : (ClipKey, String) -> String? {
    /**
     * Forwards each call unchanged, passing the State holders themselves rather than their values,
     * so every call sees what they hold at that moment.
     */
    override fun invoke(key: ClipKey, label: String): String? =
        playerCompareBlocked(
            callClips, demoChoices, cueCallParts, clipList, chooserArchiveState, talkModel, key, label,
        )
}
