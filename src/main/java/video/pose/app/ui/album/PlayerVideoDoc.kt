package video.pose.app.ui.album

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import video.pose.app.captions.CaptionStatus
import video.pose.app.captions.CaptionVideo
import video.pose.app.captions.VideoDocItem
import video.pose.app.captions.VideoDocsController
import video.pose.app.captions.VideoDocsState
import video.pose.app.captions.shown
import video.pose.app.captions.videoDocClock
import video.pose.app.captions.videoDocMarkdown
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.ScreenHeader
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** The document of [owner]'s [streamId] in [state]'s answer, else [owner]'s first. */
internal fun videoDocItem(state: VideoDocsState, owner: String, streamId: String?): VideoDocItem? =
    state.answer?.docs?.let { docs -> docs.firstOrNull { it.owner == owner && it.streamId == streamId } ?: docs.firstOrNull { it.owner == owner } }

/** What the document panel shows for [item] in [state]. */
internal fun videoDocView(state: VideoDocsState, item: VideoDocItem?): VideoDocView = when {
    state.awaitingImport -> VideoDocView.IMPORTING
    state.unreadable -> VideoDocView.UNREADABLE
    item?.status == CaptionStatus.READY && item.doc != null -> VideoDocView.READY
    state.generating || item?.status == CaptionStatus.PENDING -> VideoDocView.GENERATING
    state.failed || state.unconfigured || item?.status == CaptionStatus.FAILED -> VideoDocView.FAILED
    item != null && docMenuRow(item.status, item.reason) == DocMenuRow.NO_SPEECH -> VideoDocView.NO_SPEECH
    state.answer == null -> VideoDocView.LOADING
    else -> VideoDocView.NOT_GENERATED
}

/**
 * The take's video document (the menu's [PlayerMenuRow.DOCUMENT]) in place of the take's marks: while shown,
 * [runDocsSession] keeps [docs] asking about [video] in [lang]. A document not made yet is asked for with Generate
 * document; a ready one shows its title, [meta], summary, key points and transcript, and Copy puts it on the clipboard
 * as Markdown ([videoDocMarkdown]).
 */
@Composable
internal fun PlayerVideoDoc(
    docs: VideoDocsController,
    state: VideoDocsState,
    video: CaptionVideo,
    lang: String,
    owner: String,
    streamId: String?,
    meta: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LaunchedEffect(docs, video, lang) { runDocsSession(docs, video, lang, importing = false) }
    val item = videoDocItem(state, owner, streamId)
    val view = videoDocView(state, item)
    val clipboard = LocalClipboardManager.current
    val notice = t("Made automatically from the video's speech; check it before use.", "根据视频里的说话自动生成，使用前请核对。")
    Column(modifier.verticalScroll(rememberScrollState())) {
        ScreenHeader(t("Video document", "视频文档"), onBack = onClose)
        val side = Modifier.padding(horizontal = Pose.gutter)
        when (view) {
            VideoDocView.READY -> {
                val doc = item!!.doc!!
                val shown = doc.shown()
                Text(shown.title, side, color = Pose.textPrimary, style = MaterialTheme.typography.titleLarge)
                if (meta.isNotBlank()) Caption(meta, side)
                Text(shown.summary, side.padding(vertical = 8.dp), color = Pose.textPrimary)
                if (shown.points.isNotEmpty()) Caption(t("Key points", "要点"), side)
                shown.points.forEach { Text("${videoDocClock(it.ms)}  ${it.text}", side, color = Pose.textPrimary) }
                if (shown.transcript.isNotEmpty()) Caption(t("Transcript", "全文"), side)
                shown.transcript.forEach { Text("${videoDocClock(it.ms)}  ${it.text}", side, color = Pose.textPrimary) }
                Caption(notice, side)
                Row(side) {
                    GhostButton(t("Copy", "复制"), { clipboard.setText(AnnotatedString(videoDocMarkdown(doc, meta, notice))) })
                    GhostButton(t("Regenerate", "重新生成"), { docs.generate() }, enabled = !state.generating)
                }
            }
            VideoDocView.NOT_GENERATED -> GhostButton(t("Generate document", "生成文档"), { docs.generate() }, side)
            VideoDocView.GENERATING, VideoDocView.DEFERRED, VideoDocView.TRANSLATING -> Caption(t("Generating…", "正在生成…"), side)
            VideoDocView.LOADING, VideoDocView.IMPORTING -> Caption(t("Loading…", "加载中…"), side)
            VideoDocView.NO_SPEECH -> Caption(t("No speech in this video", "视频里没有说话"), side)
            VideoDocView.UNREADABLE -> Caption(t("This video's audio can't be read.", "无法读取这个视频的音频。"), side)
            VideoDocView.OFFLINE, VideoDocView.FAILED -> Row(side) {
                Caption(t("Couldn't make the document", "无法生成文档"))
                GhostButton(t("Retry", "重试"), { if (item == null) docs.query() else docs.generate() })
            }
        }
    }
}
