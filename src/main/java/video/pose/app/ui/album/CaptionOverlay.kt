/*
 * Shows spoken captions over a playing video and builds the captions and translation settings
 * dialog, with plain functions that turn caption status and user choices into the lines and rows
 * to show. captionGenerateRow reduces a caption status to one generate state, which feeds both
 * captionMenuSub and the dialog's generate parameter. The dialog does not store captionsOn, mode
 * or language; it reports changes through callbacks and shows whatever the caller passes back. Its
 * only own state is picking, which switches between the main menu and the language picker. Modes
 * are the strings "original", "translated" and "both".
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.captions.CAPTION_MENU_LANGUAGES
import video.pose.app.captions.CaptionStatus
import video.pose.app.captions.VideoCaptionsState
import video.pose.app.captions.VideoDocsState
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * These flows are top-level, so every reader in the process shares them; each starts with the
 * value given here.
 */
val CAPTIONS_NEVER_ON = MutableStateFlow(false)

val CAPTIONS_NO_LANGUAGE = MutableStateFlow<String?>(null)

val CAPTIONS_DEFAULT_MODE = MutableStateFlow("original")

val CAPTIONS_EMPTY_STATE = MutableStateFlow(VideoCaptionsState())

val DOCS_EMPTY_STATE = MutableStateFlow(VideoDocsState())

/**
 * Returns the primary and secondary overlay lines. Blank text counts as missing. For example, mode
 * "both" with "Hello"/"Hola" gives ("Hello", "Hola"). With "Hello"/"Hello" it gives ("Hello",
 * null). With a blank original and "Hola" it gives ("Hola", null). In "translated" mode a missing
 * translation falls back to the original.
 */
fun captionOverlayLines(mode: String, original: String?, translation: String?): Pair<String?, String?> {
    val heard = original?.takeIf { it.isNotBlank() }
    // A translation identical to the original line is not shown twice.
    val translated = translation?.takeIf { it.isNotBlank() && it != heard }
    // The else branch covers "translated" and any unrecognised mode. The secondary line is
    // non-null only in "both" mode.
    return when (mode) {
        "original" -> heard to null
        "both" -> if (heard == null) translated to null else heard to translated
        else -> (translated ?: heard) to null
    }
}

// Extra inset so the captions clear the pill; never negative.
fun captionPillInset(pillShown: Boolean, bottomInset: Dp, clearance: Dp = 24.dp): Dp =
    if (!pillShown) 0.dp
    else (10.dp + bottomInset + 8.dp - clearance).coerceAtLeast(0.dp)

/**
 * Stacks a rounded plate holding the caption lines above an optional "Translating…" chip. The two
 * are drawn independently, so the chip can appear without any caption. pillInset shifts the whole
 * column by start padding.
 */
@Composable
fun CaptionOverlay(
    original: String?,
    translation: String?,
    mode: String,
    translating: Boolean,
    modifier: Modifier = Modifier,
    pillInset: Dp = 0.dp,
) {
    val (primary, secondary) = captionOverlayLines(mode, original, translation)
    Column(
        modifier.padding(start = pillInset),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No plate is drawn when primary is null. captionOverlayLines never returns a secondary
        // line without a primary one, so nothing is lost here.
        if (primary != null) {
            Column(
                Modifier
                    .background(Pose.captionPlate, RoundedCornerShape(8.dp))
                    .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each line is capped at two lines with an ellipsis, so a long utterance cannot
                // grow the overlay beyond four text lines.
                Text(
                    text = primary, color = Pose.onCaption, fontSize = 15.sp,
                    fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                if (secondary != null)
                    Text(
                        text = secondary, color = Pose.onVideo2, fontSize = 13.sp,
                        textAlign = TextAlign.Center, lineHeight = 17.sp,
                        modifier = Modifier.padding(top = 1.dp),
                        overflow = TextOverflow.Ellipsis, maxLines = 2,
                    )
            }
        }
        // This chip depends only on translating, not on whether a caption line exists.
        if (translating)
            Text(
                t("Translating…", "\u7ffb\u8bd1\u4e2d\u2026"), color = Pose.onCaption, fontSize = 13.sp,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .background(Pose.captionPlate, RoundedCornerShape(8.dp))
                    .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 2.dp),
            )
    }
}

/**
 * Checks run in priority order. For example, status FAILED while generating is true gives
 * GENERATING. SKIPPED with reason "silent" gives NO_SPEECH. SKIPPED with another reason gives
 * GENERATE when transcription is true and FAILED when it is false. A null or READY status gives no
 * row.
 */
fun captionGenerateRow(
    status: CaptionStatus?,
    reason: String?,
    generating: Boolean,
    transcription: Boolean = true,
): CaptionGenerate? {
    // A generation in progress locally overrides whatever status is stored.
    if (status == CaptionStatus.PENDING || generating) return CaptionGenerate.GENERATING
    if (status == CaptionStatus.EMPTY || (status == CaptionStatus.SKIPPED && reason == "silent"))
        return CaptionGenerate.NO_SPEECH
    if (status == null || status == CaptionStatus.READY) return null
    // Without transcription, every status still unresolved at this point is shown as FAILED, so no
    // Generate action is offered.
    if (!transcription) return CaptionGenerate.FAILED
    // Statuses not named here produce no row.
    return when (status) {
        CaptionStatus.FAILED -> CaptionGenerate.FAILED
        CaptionStatus.NONE, CaptionStatus.SKIPPED -> CaptionGenerate.GENERATE
        else -> null
    }
}

/**
 * True only while an import job is open and the server has not yet answered.
 */
fun speechImportPending(importJobOpen: Boolean, serverAnswered: Boolean): Boolean =
    importJobOpen && !serverAnswered

/**
 * Order matters: a "no_audio" skip hides the row before the silent check runs. Everything else,
 * including a null or FAILED status, gets OPEN.
 */
fun docMenuRow(status: CaptionStatus?, reason: String?): DocMenuRow? = when {
    status == CaptionStatus.SKIPPED && reason == "no_audio" -> null
    status == CaptionStatus.EMPTY || (status == CaptionStatus.SKIPPED && reason == "silent") ->
        DocMenuRow.NO_SPEECH
    else -> DocMenuRow.OPEN
}

/**
 * A code missing from CAPTION_MENU_LANGUAGES is shown as the raw code.
 */
private fun captionLanguageName(code: String) =
    CAPTION_MENU_LANGUAGES.firstOrNull { it.first == code }?.second ?: code

/**
 * Builds the subtitle for the captions menu entry. For audio, only mode matters, and any mode
 * other than "original" (even "both") reads as "<language> · Translation". For video, the generate
 * state comes first, and progress replaces the generating text. Otherwise there is text only for
 * READY, e.g. READY, captions on, mode "both" gives "<language name> · Both".
 */
fun captionMenuSub(
    audio: Boolean,
    captionsOn: Boolean,
    mode: String,
    language: String,
    status: CaptionStatus?,
    generate: CaptionGenerate?,
    progress: String? = null,
): String? {
    if (audio)
        return if (mode == "original") t("Original", "\u539f\u6587")
        else "${captionLanguageName(language)} · ${t("Translation", "\u8bd1\u6587")}"
    return when (generate) {
        CaptionGenerate.GENERATING -> progress ?: t("Generating…", "\u6b63\u5728\u751f\u6210\u2026")
        CaptionGenerate.FAILED -> t("Couldn't generate", "\u751f\u6210\u5931\u8d25")
        CaptionGenerate.NO_SPEECH -> t("No speech", "\u6ca1\u6709\u8bf4\u8bdd")
        CaptionGenerate.GENERATE -> t("Not generated", "\u672a\u751f\u6210")
        null -> when {
            // A non-READY status with no generate row, such as a null status, yields no subtitle.
            status != CaptionStatus.READY -> null
            !captionsOn -> t("Captions off", "\u5b57\u5e55\u5173")
            mode == "original" -> t("Original", "\u539f\u6587")
            mode == "both" -> "${captionLanguageName(language)} · ${t("Both", "\u539f\u6587+\u8bd1\u6587")}"
            else -> "${captionLanguageName(language)} · ${t("Translation", "\u8bd1\u6587")}"
        }
    }
}

/**
 * One AlertDialog with two levels chosen by picking. The audio variant shows a language row plus
 * optional Copy, Share and Regenerate actions. The video variant shows a captions switch, mode
 * buttons, a language row and a generate row. Every choice goes out through a callback; the
 * selection shown only changes once the caller passes new values back.
 */
@Composable
fun CaptionSettingsDialog(
    captionsOn: Boolean,
    mode: String,
    language: String,
    onCaptionsOn: (Boolean) -> Unit,
    onMode: (String) -> Unit,
    onLanguage: (String) -> Unit,
    onDismiss: () -> Unit,
    audio: Boolean = false,
    generate: CaptionGenerate? = null,
    progress: String? = null,
    onGenerate: () -> Unit = {},
    onCopy: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onRegenerate: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
) {
    // picking is remembered only while the dialog is composed, so reopening the dialog always
    // starts at the main menu.
    var picking by remember { mutableStateOf(false) }
    val title = if (audio) t("Translation & document", "\u7ffb\u8bd1\u4e0e\u6587\u6863")
    else t("Captions & translation", "\u5b57\u5e55\u4e0e\u7ffb\u8bd1")
    // "Done" calls onDismiss even from the picker, so it closes the whole dialog instead of
    // stepping back.
    AlertDialog(
        // Back from the language picker returns to the menu instead of closing it.
        onDismissRequest = { if (picking) picking = false else onDismiss() },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = {
            if (picking) MenuLevelHeader(
                if (audio) t("Translation language", "\u7ffb\u8bd1\u8bed\u8a00")
                else t("Translate to", "\u7ffb\u8bd1\u6210")
            ) { picking = false }
            else MenuLevelHeader(title, onBack)
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (picking) {
                    // In audio mode "Original" sits in the same radio list as the languages;
                    // choosing it sets mode "original" and returns to the menu.
                    if (audio) CaptionRadioRow(t("Original", "\u539f\u6587"), mode == "original") {
                        onMode("original"); picking = false
                    }
                    // In audio mode with mode "original", no language shows as selected, leaving
                    // "Original" as the one selected row.
                    CAPTION_MENU_LANGUAGES.forEach { (code, name) ->
                        CaptionRadioRow(name, (!audio || mode != "original") && language == code) {
                            onLanguage(code)
                            // Choosing a language while audio is in "original" mode also switches
                            // to "translated", after onLanguage. In video mode only the language
                            // changes and the mode is kept.
                            if (audio && mode == "original") onMode("translated")
                            picking = false
                        }
                    }
                } else if (audio) {
                    CaptionNavRow(
                        t("Translation language", "\u7ffb\u8bd1\u8bed\u8a00"),
                        if (mode == "original") t("Original", "\u539f\u6587") else captionLanguageName(language),
                    ) { picking = true }
                    // Each action row appears only when its callback is supplied, and closes the
                    // dialog before running it.
                    onCopy?.let { CaptionActionRow(t("Copy", "\u590d\u5236")) { onDismiss(); it() } }
                    onShare?.let { CaptionActionRow(t("Share", "\u5206\u4eab")) { onDismiss(); it() } }
                    onRegenerate?.let {
                        CaptionActionRow(t("Regenerate", "\u91cd\u65b0\u751f\u6210")) { onDismiss(); it() }
                    }
                } else {
                    // The whole row is the toggle target. The Switch below gets a null
                    // onCheckedChange, so a tap anywhere toggles once and the row is announced as
                    // a single switch.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .toggleable(value = captionsOn, role = Role.Switch, onValueChange = onCaptionsOn)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            t("Show captions", "\u663e\u793a\u5b57\u5e55"),
                            modifier = Modifier.weight(1f), color = Pose.textPrimary,
                        )
                        Switch(checked = captionsOn, onCheckedChange = null)
                    }
                    CaptionSection(t("Show", "\u663e\u793a"))
                    // These values must match the mode strings that captionOverlayLines and
                    // captionMenuSub compare against.
                    val modes = listOf(
                        "original" to t("Original", "\u539f\u6587"),
                        "translated" to t("Translation", "\u8bd1\u6587"),
                        "both" to t("Both", "\u539f\u6587+\u8bd1\u6587")
                    )
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                        // itemShape(i, modes.size) rounds only the outer ends of the first and
                        // last buttons.
                        modes.forEachIndexed { i, (value, label) ->
                            SegmentedButton(
                                selected = mode == value, onClick = { onMode(value) },
                                shape = SegmentedButtonDefaults.itemShape(i, modes.size),
                                icon = {},
                            ) { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        }
                    }
                    CaptionNavRow(t("Translate to", "\u7ffb\u8bd1\u6210"), captionLanguageName(language)) {
                        picking = true
                    }
                    when (generate) {
                        // Shown disabled with an empty handler, so the progress text cannot be
                        // tapped.
                        CaptionGenerate.GENERATING ->
                            CaptionActionRow(
                                progress ?: t("Generating captions…", "\u6b63\u5728\u751f\u6210\u5b57\u5e55\u2026"),
                                enabled = false,
                            ) {}
                        // Retry closes the dialog and then calls onGenerate, the same as the
                        // GENERATE row.
                        CaptionGenerate.FAILED -> CaptionActionRow(
                            t("Couldn't generate", "\u751f\u6210\u5931\u8d25") + " · " + t("Retry", "\u91cd\u8bd5")
                        ) {
                            onDismiss(); onGenerate()
                        }
                        CaptionGenerate.NO_SPEECH -> CaptionActionRow(
                            t("No speech in this video", "\u89c6\u9891\u91cc\u6ca1\u6709\u8bf4\u8bdd"),
                            enabled = false,
                        ) {}
                        CaptionGenerate.GENERATE -> CaptionActionRow(t("Generate captions", "\u751f\u6210\u5b57\u5e55")) {
                            onDismiss(); onGenerate()
                        }
                        // No generate row, for example when captions are already READY.
                        null -> {}
                    }
                }
            }
        },
    )
}

/**
 * The back arrow appears only when onBack is non-null. The picker header always passes one, which
 * returns to the menu.
 */
@Composable
fun MenuLevelHeader(title: String, onBack: (() -> Unit)?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null)
            IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
            }
        Text(
            title, color = Pose.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/**
 * The label takes the remaining width; the current value and a chevron sit at the end, with the
 * value kept to one line.
 */
@Composable
private fun CaptionNavRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = Pose.textPrimary)
        Text(value, color = Pose.textSecondary, maxLines = 1)
        Icon(Icons.Rounded.ChevronRight, null, tint = Pose.textSecondary)
    }
}

/**
 * Disabled rows ignore taps and use the secondary text colour; enabled rows use the primary
 * colour.
 */
@Composable
private fun CaptionActionRow(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(
            enabled = enabled, role = Role.Button, onClick = onClick,
        ).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { Text(label, color = if (enabled) Pose.primary else Pose.textSecondary) }
}

@Composable
private fun CaptionSection(title: String) {
    Text(
        title, modifier = Modifier.padding(start = 12.dp, top = 14.dp, bottom = 2.dp),
        color = Pose.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
    )
}

/**
 * The row handles the selection tap itself. The RadioButton gets a null onClick, so the two do not
 * register separate clicks.
 */
@Composable
private fun CaptionRadioRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).selectable(
            selected = selected, role = Role.RadioButton, onClick = onClick,
        ).padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label, Modifier.padding(start = 12.dp), color = Pose.textPrimary)
    }
}
