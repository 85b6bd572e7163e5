/*
 * Shows the user's target pictures as a scrollable list of cards and passes every change to the
 * caller through callbacks. Selecting, replacing, deleting, adding, testing with a video and
 * finishing are forwarded at once. Renaming is handled in local state first: the screen tracks
 * which single card is being edited and its draft text. Only a name accepted by validTargetLabel
 * reaches onRename. While busy is true, every control on the screen and its cards is disabled.
 */
package video.pose.app.ui.target

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.GloveTargets
import video.pose.app.ui.PoseCard
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Caps only the Add button: with 16 or more items the button is disabled and a note appears, but
 * the list itself is never cut short.
 */
internal const val TARGET_LIST_MAX_TARGETS = 16

/**
 * The target list, each item's selected flag and the busy and error flags all come from the
 * caller. This function holds only the rename state, so the shown list changes only when the
 * caller passes a new one.
 */
@Composable
internal fun TargetListScreen(
    targets: List<TargetListItem>,
    busy: Boolean,
    error: String?,
    onSelect: (targetId: String, selected: Boolean) -> Unit,
    onRename: (targetId: String, label: String) -> Unit,
    onAdd: () -> Unit,
    onReplace: (targetId: String) -> Unit,
    onRemove: (targetId: String) -> Unit,
    onDone: () -> Unit,
    // 从手机里挑一段视频，用已选的目标识别一遍
    onTestVideo: () -> Unit,
    testing: Boolean = false,
) {
    // 正在改名的目标 id；null 表示没有在改名。
    // 键到 targets：列表一变，编辑状态就从头再来。
    var editingId by remember(targets) { mutableStateOf<String?>(null) }
    // The draft is keyed to targets like editingId, so the new list that follows a successful
    // onRename clears both together.
    var draft by remember(targets) { mutableStateOf("") }
    // This error is kept apart from the caller's error and covers only name validation; both can
    // be visible at once.
    var localError by remember(targets) { mutableStateOf<String?>(null) }

    // On an invalid name, editing stays open with the error shown and onRename is not called.
    // Example: draft "   " trims to "", which has 0 code points, so it is rejected; draft " Ana "
    // is sent as "Ana".
    fun saveName(id: String) {
        localError = null
        val label = validTargetLabel(draft)
        if (label == null) {
            localError = TARGET_LABEL_ERROR
            return
        }
        onRename(id, label)
        editingId = null
    }

    // The number of selected items is only reported in the caption below. Nothing here limits how
    // many may be selected.
    val count = targets.count { it.selected }
    // 加入有上限：到顶后按钮禁用，下面写明原因。
    val atLimit = targets.size >= TARGET_LIST_MAX_TARGETS

    GloveTargets {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Pose.gutter, vertical = Pose.sectionGap),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(text = t("Target list", "目标列表"), color = Pose.textPrimary, style = MaterialTheme.typography.headlineSmall)
            Caption(text = TARGET_LIST_COPY)
            // With 3 of the items selected, the English text reads "3 selected, up to 16."
            Caption(
                text = t(
                    "{selectedCount} selected, up to {TARGET_LIST_MAX_TARGETS}.",
                    "已选 {selectedCount} 个，最多 {TARGET_LIST_MAX_TARGETS} 个。",
                    "selectedCount" to count,
                    "TARGET_LIST_MAX_TARGETS" to TARGET_LIST_MAX_TARGETS,
                ),
            )
            // The caller's error uses the warning colour, and the local name error below uses a
            // different colour.
            if (error != null) {
                Caption(text = error, color = Pose.warning)
            }
            if (localError != null) {
                // The `!!` is needed because localError is a delegated property, so the null check
                // above does not smart-cast it; that check guarantees it is non-null here.
                Caption(text = localError!!, color = Pose.recordDot)
            }
            // An empty list only adds this hint; Add stays enabled unless busy.
            if (targets.isEmpty()) {
                Caption(text = t("No targets yet. Add a target picture first.", "还没有目标。请先添加一个目标图片。"))
            }
            // Because editingId holds one id, only one card can be in rename mode. Starting a
            // rename on another card replaces the draft with that card's label, which drops any
            // unsaved text.
            targets.forEach { item ->
                val editing = editingId == item.id
                TargetCard(
                    item = item,
                    busy = busy,
                    editing = editing,
                    draft = draft,
                    onDraft = { draft = it },
                    // 起改先清上一条留下的错。不然一条「不合法」会跟着用户跳到下一条目标。
                    onStartEdit = { localError = null; editingId = item.id; draft = item.label },
                    onSaveEdit = { saveName(item.id) },
                    onCancelEdit = { localError = null; editingId = null },
                    onToggle = { checked -> onSelect(item.id, checked) },
                    onReplace = { onReplace(item.id) },
                    onRemove = { onRemove(item.id) },
                )
            }
            // Add is enabled only when not busy and below TARGET_LIST_MAX_TARGETS.
            PrimaryButton(text = t("Add target", "添加目标"), onClick = onAdd, enabled = !busy && !atLimit)
            if (atLimit) {
                Caption(
                    text = t(
                        "Up to {TARGET_LIST_MAX_TARGETS} targets.",
                        "最多 {TARGET_LIST_MAX_TARGETS} 个目标。",
                        "TARGET_LIST_MAX_TARGETS" to TARGET_LIST_MAX_TARGETS,
                    ),
                )
            }
            // 试识别：挑一段视频，用已选目标跑一遍。
            GhostButton(
                text = TARGET_TEST_ACTION,
                onClick = onTestVideo,
                modifier = Modifier.heightIn(min = Pose.buttonHeight),
                enabled = !busy,
            )
            // 识别进行中显示「正在…」，否则显示说明。
            Caption(text = if (testing) TARGET_TEST_RUNNING else TARGET_TEST_COPY)
            // Done is gated only by busy, not by selection count or the testing flag.
            GhostButton(
                text = t("Done", "完成"),
                onClick = onDone,
                modifier = Modifier.heightIn(min = Pose.buttonHeight),
                enabled = !busy,
            )
        }
    }
}

/**
 * Has no state of its own: the parent decides whether it is editing and owns the draft text. It
 * shows either the name field with Save and Cancel, or the Rename, Replace and Delete buttons.
 */
@Composable
private fun TargetCard(
    item: TargetListItem,
    busy: Boolean,
    editing: Boolean,
    draft: String,
    onDraft: (String) -> Unit,
    onStartEdit: () -> Unit,
    onSaveEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onReplace: () -> Unit,
    onRemove: () -> Unit,
) {
    // The whole row is the checkbox. onToggle receives the new value, the opposite of
    // item.selected, and the parent forwards it as onSelect(id, checked).
    PoseCard {
        // 整行就是勾选控件：右侧圆圈标记只管显示。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(16.dp))
                .toggleable(
                    value = item.selected,
                    enabled = !busy,
                    role = Role.Checkbox,
                    onValueChange = onToggle,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TargetThumbnail(imagePath = item.imagePath)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the label column all the width left over, which pushes the selection
            // mark to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = item.label, color = Pose.textPrimary, style = MaterialTheme.typography.titleSmall)
                Caption(text = if (item.selected) t("Selected", "已选") else t("Not selected", "未选"))
            }
            SelectionMark(selected = item.selected)
        }

        // Each keystroke goes through onDraft to the parent's draft state, and the field shows
        // what comes back. The keyboard's Done key only sets the button label; saving happens
        // through the Save button.
        if (editing) {
            OutlinedTextField(
                value = draft,
                onValueChange = onDraft,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(t("Name", "名称")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Saving goes through the parent's saveName, so an invalid name keeps this card in
                // editing mode.
                PrimaryButton(
                    text = t("Save name", "保存名称"),
                    onClick = onSaveEdit,
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                )
                // Cancel clears the error and leaves editing mode but keeps the draft text; the
                // next Rename overwrites it with that item's label.
                GhostButton(
                    text = t("Cancel rename", "取消改名"),
                    onClick = onCancelEdit,
                    modifier = Modifier.weight(1f).heightIn(min = Pose.buttonHeight),
                    enabled = !busy,
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                GhostButton(
                    text = t("Rename", "改名"),
                    onClick = onStartEdit,
                    modifier = Modifier.weight(1f).heightIn(min = Pose.buttonHeight),
                    enabled = !busy,
                )
                GhostButton(
                    text = t("Replace picture", "更换图片"),
                    onClick = onReplace,
                    modifier = Modifier.weight(1f).heightIn(min = Pose.buttonHeight),
                    enabled = !busy,
                )
            }
            // Calls onRemove straight away; this screen shows no confirmation before it.
            GhostButton(
                text = t("Delete", "删除"),
                onClick = onRemove,
                modifier = Modifier.heightIn(min = Pose.buttonHeight),
                enabled = !busy,
            )
        }
    }
}

/**
 * The decode is remembered per path, so recomposition does not read the file again; a new path
 * triggers a new decode. A throw from decoding is caught by runCatching, and it ends up the same
 * as a null result: the "No picture" text.
 */
@Composable
private fun TargetThumbnail(imagePath: String?) {
    // 解码失败、尺寸无效或已回收的图一律当作没有图。
    val bitmap = remember(imagePath) {
        // A bitmap with zero width or height, or one already recycled, is discarded so that only
        // drawable images reach Image.
        runCatching { BitmapFactory.decodeFile(imagePath) }.getOrNull()?.takeIf { it.width > 0 && it.height > 0 && !it.isRecycled }
    }
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Pose.sunken),
        contentAlignment = Alignment.Center,
    ) {
        // 有图就显示，没图退回文字。
        if (bitmap != null) {
            // Crop fills the 56dp square and trims the edges of pictures that are not square.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = t("Target picture", "目标图片"),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(text = t("No picture", "无图"), color = Pose.textDisabled, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun SelectionMark(selected: Boolean) {
    // Only shows the state: the ring takes the primary colour and a tick appears when selected.
    // Clicks are handled by the enclosing row.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .border(BorderStroke(2.dp, if (selected) Pose.primary else Pose.surfaceBorder), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Text(text = "✓", color = Pose.primary, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Each of these texts is a getter, so t is called on every read instead of the text being fixed
 * once.
 */
internal val TARGET_LIST_COPY: String
    get() = t(
        "Selected targets are used for suggested clips: opening a downloaded recording in the album will mark the times the target appears. Recording always uploads in full.",
        "选中的目标用于建议片段：打开相册里已下载的录像，会标出目标出现的时间段。录制始终完整上传。",
    )

internal val TARGET_TEST_ACTION: String
    get() = t("Test recognition with a video…", "用视频测试识别…")

internal val TARGET_TEST_COPY: String
    get() = t(
        "Pick a video from this phone, run the selected targets over it, and see which times would be suggested.",
        "从手机里选一段视频，用已选的目标识别一遍，看看会建议哪些时间段。",
    )

internal val TARGET_TEST_RUNNING: String
    get() = t("Recognising the video…", "正在识别视频…")

/**
 * Unlike the placeholder pairs passed to t elsewhere, the limit is filled in by a Kotlin string
 * template, giving "The name must be 1–80 characters."
 */
internal val TARGET_LABEL_ERROR: String
    get() = t(
        "The name must be 1–$TARGET_LABEL_MAX_CHARS characters.",
        "名称需为 1–$TARGET_LABEL_MAX_CHARS 个字符。",
    )

/**
 * The unit is code points, not UTF-16 chars; the check is in validTargetLabel.
 */
internal const val TARGET_LABEL_MAX_CHARS = 80

/** 去首尾空白，不去中间；字数按码点计，1 到 TARGET_LABEL_MAX_CHARS 之间才合法。 */
internal fun validTargetLabel(text: String): String? {
    // Kotlin's trim removes leading and trailing characters for which isWhitespace is true.
    val trimmed = text.trim()
    // Counting code points makes an emoji built from a surrogate pair count as 1 even though its
    // length is 2. So 80 such emoji (length 160) still pass.
    val count = trimmed.codePointCount(0, trimmed.length)
    // Returns the trimmed text, not the input, so callers store the name without outer spaces;
    // null means invalid.
    return trimmed.takeIf { count in 1..TARGET_LABEL_MAX_CHARS }
}

/** The warning after saving a picture that is nearly all bright, which recognition can't tell apart. */
val TARGET_SNOW_BRIGHT_COPY: String
    get() = t(
        "This picture is almost all bright, like snow, so the person may not be recognised. A picture with more contrast works better.",
        "这张图片几乎全是亮色（像雪一样），可能无法识别此人。对比更明显的图片效果更好。",
    )
