/*
 * Picks and draws the video document panel for the take on show. videoDocItem chooses the document
 * from the controller's answer, and videoDocView reduces the state and that item to a single panel
 * view. PlayerVideoDoc renders that view as a language menu with either the document or a status
 * line offering Generate or Retry. Choosing a language in the menu restarts the runDocsSession
 * effect for that language. Ready documents are remembered per language so that a translation can
 * be shown beside its source. DocLine lays out one line, with its translation in an equal half
 * beside it when there is one.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import video.pose.app.captions.CaptionStatus
import video.pose.app.captions.CaptionVideo
import video.pose.app.captions.VideoDoc
import video.pose.app.captions.VideoDocItem
import video.pose.app.captions.VideoDocsController
import video.pose.app.captions.VideoDocsState
import video.pose.app.captions.captionLanguageName
import video.pose.app.captions.shown
import video.pose.app.captions.videoDocBilingual
import video.pose.app.captions.videoDocClock
import video.pose.app.captions.videoDocLanguages
import video.pose.app.captions.videoDocMarkdown
import video.pose.app.captions.videoDocParagraphAt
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
    // The first matching case wins, so importing and unreadable audio outrank even a ready
    // document.
    state.awaitingImport -> VideoDocView.IMPORTING
    state.unreadable -> VideoDocView.UNREADABLE
    // A ready document is checked before generating, so it stays on show while a regeneration
    // runs.
    item?.status == CaptionStatus.READY && item.doc != null -> VideoDocView.READY
    state.generating || item?.status == CaptionStatus.PENDING -> VideoDocView.GENERATING
    state.failed || state.unconfigured || item?.status == CaptionStatus.FAILED -> VideoDocView.FAILED
    // No speech is reported only after the pending and failed cases have not matched.
    item != null && docMenuRow(item.status, item.reason) == DocMenuRow.NO_SPEECH -> VideoDocView.NO_SPEECH
    // Loading applies only when there is no answer and no item-based case has matched.
    state.answer == null -> VideoDocView.LOADING
    else -> VideoDocView.NOT_GENERATED
}

/**
 * The take's video document (the menu's [PlayerMenuRow.DOCUMENT]) in place of the take's marks: while shown,
 * [runDocsSession] keeps [docs] asking about [video] in [lang]. A document not made yet is asked for with Generate
 * document; a ready one shows its title, [meta], summary, key points and transcript, and Copy puts it on the clipboard
 * as Markdown ([videoDocMarkdown]). The language menu ([videoDocLanguages]) asks for another version; a translation is
 * shown beside its source ([videoDocBilingual]), and the paragraph at [sourceMs], the playback instant, is marked.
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
    sourceMs: Long?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The language picked in the document's menu, else [lang].
    var asked by remember(video, lang) { mutableStateOf(lang) }
    // Keyed on asked, so picking a language in the menu cancels the running session and starts one
    // for the new language.
    LaunchedEffect(docs, video, asked) { runDocsSession(docs, video, asked, importing = false) }
    // Chosen afresh on each composition from the latest state.
    val item = videoDocItem(state, owner, streamId)
    val view = videoDocView(state, item)
    // Null when no item is found; the language menu is then not drawn.
    val languages = videoDocLanguages(listOfNotNull(item), asked)
    // The code of the version marked as the source, or null when there is none.
    val source = languages?.versions?.firstOrNull { it.source }?.code
    // Each version's ready document as answered, so a translation is shown beside its source.
    val ready = remember(video, owner, streamId) { mutableStateMapOf<String, VideoDoc>() }
    // Records each ready document under its language, or under the source code when the item names
    // none, so a later translation can find it.
    LaunchedEffect(item) { if (item?.status == CaptionStatus.READY && item.doc != null) (item.lang ?: source)?.let { ready[it] = item.doc } }
    // Set only when a version other than the source is on show and the source's document has been
    // recorded; for example, with source en, current zh and en recorded, the document shows both
    // languages.
    val original = source?.takeIf { it != languages?.current }?.let { ready[it] }
    val presentation = when {
        // item is non-null whenever the view is READY, since READY requires a ready item with a
        // document; this makes the item!! below hold.
        view != VideoDocView.READY -> VideoDocPresentation(view, reason = item?.reason)
        original == null -> VideoDocPresentation(view, item!!.doc, languages?.current)
        else -> VideoDocPresentation(view, original, source, item!!.doc, languages?.current)
    }
    // Whether the language menu is open.
    var menu by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // The same notice is shown under the document and included in the Markdown that Copy builds.
    val notice = t("Made automatically from the video's speech; check it before use.", "根据视频里的说话自动生成，使用前请核对。")
    Column(modifier.verticalScroll(rememberScrollState())) {
        ScreenHeader(t("Video document", "视频文档"), onBack = onClose)
        val side = Modifier.padding(horizontal = Pose.gutter)
        // The menu lists the versions already made followed by the languages on offer.
        if (languages != null) Box(side) {
            GhostButton(captionLanguageName(languages.current), { menu = true })
            DropdownMenu(menu, { menu = false }) {
                (languages.versions.map { it.code } + languages.offers).forEach { code ->
                    val version = languages.versions.firstOrNull { it.code == code }
                    // Choosing a language closes the menu and sets asked, which restarts the
                    // session above.
                    DropdownMenuItem({ Text(captionLanguageName(code)) }, { menu = false; asked = code },
                        leadingIcon = { VideoDocSheetContent.selectedIndicator(code == languages.current) },
                        trailingIcon = when {
                            // The source version is labelled as the original; a version still
                            // pending is labelled as being translated.
                            version?.source == true -> VideoDocSheetContent.originalLabel
                            version?.pending == true -> VideoDocSheetContent.translatingLabel
                            else -> null
                        })
                }
            }
        }
        when (view) {
            VideoDocView.READY -> {
                // The current item's own document; Copy uses this one even when the source is
                // shown beside it.
                val doc = item!!.doc!!
                val document = presentation.document!!
                // When a source is paired in, the document is shown in both languages side by
                // side; otherwise only the document's own text is shown.
                val shown = presentation.pair?.let { videoDocBilingual(document, it) } ?: document.shown()
                // The transcript index of the paragraph at the playback instant, or null when
                // there is no instant.
                val at = sourceMs?.let { videoDocParagraphAt(document.transcript, it) }
                DocLine(shown.title, shown.titleTr, side, style = MaterialTheme.typography.titleLarge)
                if (meta.isNotBlank()) Caption(meta, side)
                DocLine(shown.summary, shown.summaryTr, side.padding(vertical = 8.dp))
                if (shown.points.isNotEmpty()) Caption(t("Key points", "要点"), side)
                shown.points.forEach { DocLine("${videoDocClock(it.ms)}  ${it.text}", it.tr, side) }
                if (shown.transcript.isNotEmpty()) Caption(t("Transcript", "全文"), side)
                // The paragraph at that instant is coloured and flagged as selected; each line is
                // merged so a screen reader reads it together with its translation.
                shown.transcript.forEachIndexed { index, line ->
                    DocLine("${videoDocClock(line.ms)}  ${line.text}", line.tr, side.semantics(mergeDescendants = true) { selected = index == at },
                        if (index == at) Pose.primary else Pose.textPrimary)
                }
                Caption(notice, side)
                Row(side) {
                    GhostButton(t("Copy", "复制"), { clipboard.setText(AnnotatedString(videoDocMarkdown(doc, meta, notice))) })
                    // Regenerate is turned off while a generation is already running.
                    GhostButton(t("Regenerate", "重新生成"), { docs.generate() }, enabled = !state.generating)
                }
            }
            VideoDocView.NOT_GENERATED -> GhostButton(t("Generate document", "生成文档"), { docs.generate() }, side)
            // Deferred and translating show the same caption as generating.
            VideoDocView.GENERATING, VideoDocView.DEFERRED, VideoDocView.TRANSLATING -> Caption(t("Generating…", "正在生成…"), side)
            VideoDocView.LOADING, VideoDocView.IMPORTING -> Caption(t("Loading…", "加载中…"), side)
            VideoDocView.NO_SPEECH -> Caption(t("No speech in this video", "视频里没有说话"), side)
            VideoDocView.UNREADABLE -> Caption(t("This video's audio can't be read.", "无法读取这个视频的音频。"), side)
            VideoDocView.OFFLINE, VideoDocView.FAILED -> Row(side) {
                Caption(t("Couldn't make the document", "无法生成文档"))
                // With no item there is nothing to generate from, so Retry asks the controller
                // again; otherwise it asks for generation again.
                GhostButton(t("Retry", "重试"), { if (item == null) docs.query() else docs.generate() })
            }
        }
    }
}

/** A line of the document with its translation, when there is one, beside it. */
@Composable
private fun DocLine(text: String, tr: String?, modifier: Modifier, color: Color = Pose.textPrimary, style: TextStyle = LocalTextStyle.current) {
    // With a translation, the row splits into two equal halves; without one, the text takes the
    // whole row.
    Row(modifier) {
        Text(text, Modifier.weight(1f), color = color, style = style)
        if (tr != null) Text(tr, Modifier.weight(1f).padding(start = 8.dp), color = color, style = style)
    }
}
