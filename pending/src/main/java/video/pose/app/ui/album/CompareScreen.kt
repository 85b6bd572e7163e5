package video.pose.app.ui.album

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.media3.common.Player
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.album.ClipFrame
import video.pose.app.album.WatchPicture
import video.pose.app.ui.theme.DarkSurface
import video.pose.app.ui.t

/** 侧边横幅被看作“正在缓冲”的可见时长（ms）。 */
internal const val BUFFERING_NOTICE_MS = 600L

/**
 * 默认的来源名：Run 用 runId，Demo 用标题，DemoRef 用它的 label，Archived 用 entryId。
 */
fun defaultCompareLabel(source: CompareSource): String = when (source) {
    is CompareSource.Run -> source.ref.runId
    is CompareSource.Demo -> source.entry.title
    is CompareSource.DemoRef -> source.label
    is CompareSource.Archived -> source.ref.entryId
}

/**
 * 标题**下方**的较小字：>2 个视频才显示条数（“N 个视频”），否则返回 null → 不画。
 */
fun compareSubtitle(labels: List<String>): String? =
    if (labels.size > 2) t("{a} videos", "{a} 个视频", "a" to labels.size) else null

/**
 * 一个比较 pane 的渲染面，交给 [SharedPlayerSurface] 绘制。
 */
@Composable
fun ComparePaneSurface(
    player: Player,
    modifier: Modifier = Modifier,
    frame: ClipFrame? = null,
    onVideoSize: (IntSize) -> Unit = {}
) = SharedPlayerSurface(player, modifier, frame, onVideoSize)

/**
 * 同层比较：传入 N 个来源，整屏放在 [DarkSurface] 里渲染。
 */
@Composable
fun CompareScreen(
    sources: List<CompareSource>,
    resolver: CompareSourceResolver,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onAdd: (() -> Unit)? = null,
    /** 从对比里移走这一路。 */
    onRemove: (CompareSource) -> Unit = {},
    onDownload: (suspend (CompareSource) -> Unit)? = null,
    autoFetch: Boolean = false,
    /** pane 角标用的名字，默认 [defaultCompareLabel]。 */
    label: (CompareSource) -> String = ::defaultCompareLabel,
    /** 为 true 时表示正在对讲；默认恒为 false。 */
    talkAudio: StateFlow<Boolean> = NO_COMPARE_TALK,
    playerFactory: (Context) -> Player = { SharedPlayers.newPlayer(it) },
    onGroup: ((CompareGroupView?) -> Unit)? = null,
    focusedPicture: WatchPicture? = null,
    onLocalInteraction: (() -> Unit)? = null,
    onDirty: ((Boolean) -> Unit)? = null,
    onSave: ((List<CompareSource>, List<Long>, Int) -> Unit)? = null,
    onSendToTalk: ((List<CompareSource>, List<Long>, Int) -> Unit)? = null,
    notice: String? = null,
    embedded: Boolean = false,
    initialArrangement: CompareArrangement? = null,
    /** 进入后保持暂停，不自动播放。 */
    startPaused: Boolean = false,
    /** 已接受的版本号。 */
    acceptedRevision: Int = 0,
    /** pane 重建键。 */
    publicationKey: Any? = null,
    /** 放行判断，默认恒为 true。 */
    admitted: () -> Boolean = { true }
) = DarkSurface {
    // Arguments are passed by position, in an order unlike this signature, so they must follow
    // CompareScreenContent's own parameter list. Several neighbours share a type and would compile
    // silently if swapped: onSave and onSendToTalk, or onAdd and onLocalInteraction.
    CompareScreenContent(sources, publicationKey, onGroup, admitted, focusedPicture, initialArrangement, startPaused, talkAudio, acceptedRevision, resolver, label, autoFetch, onDownload, onDirty, embedded, onLocalInteraction, modifier, playerFactory, onAdd, onSave, onSendToTalk, onRemove, notice, onBack)
}

/**
 * One shared instance serves as the talkAudio default on every call, so that argument is the same
 * object each time. Its StateFlow type exposes no setter, and its value is false from the start.
 */
private val NO_COMPARE_TALK: StateFlow<Boolean> =
    MutableStateFlow(false)
