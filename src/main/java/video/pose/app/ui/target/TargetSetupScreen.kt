/*
 * Lets a user turn a picked picture into a target by marking its person, upper and pants boxes,
 * and test the selected targets on a picked video. The pickers launch the system media picker. A
 * decoded picture seeds a TargetEdit with default boxes and then calls onPicture. A picked video
 * runs testTargets and stores its report. TargetSetupScreen reads the same TargetEdit: it draws
 * the picture fitted to the width with every box over it, and turns drags into TargetEdit.move
 * calls for the chosen region and edge. editId must be set before a picture is picked, so the
 * pickers set it just before launching.
 */
package video.pose.app.ui.target

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import video.pose.app.AppGraph
import video.pose.app.target.TargetRecognitionReport
import video.pose.app.target.testTargets
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.GloveTargets
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.core.target.NormalizedBox

/**
 * What the target pages share: the picture being made into a target (and the target it replaces), its person, upper
 * and pants boxes, and the pages' busy, testing and error lines.
 */
internal class TargetEdit {
    var image by mutableStateOf<Bitmap?>(null)
    /**
     * Null while adding a new target; replace stores the replaced target's id here before the
     * picker opens, and open leaves it untouched.
     */
    var editId by mutableStateOf<String?>(null)
    /**
     * While true, the editor ignores drags and disables Save and Cancel.
     */
    var busy by mutableStateOf(false)
    var testing by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * Edges are fractions of the picture, from 0 at the left or top to 1 at the right or bottom.
     */
    var boxes by mutableStateOf(emptyMap<TargetRegion, NormalizedBox>())

    /** A picked picture, with the boxes where a standing person usually is. */
    fun open(picture: Bitmap) {
        // Any earlier boxes are replaced by the defaults below, so every picked picture starts
        // from the same layout.
        image = picture
        error = null
        boxes = mapOf(
            TargetRegion.PERSON to NormalizedBox(0.2f, 0.05f, 0.8f, 0.95f),
            TargetRegion.UPPER to NormalizedBox(0.25f, 0.2f, 0.75f, 0.5f),
            TargetRegion.LOWER to NormalizedBox(0.25f, 0.55f, 0.75f, 0.85f),
        )
    }

    /** Moves [edge] of [region]'s box by a drag of [dx], [dy] (fractions of the picture), inside the picture and past no other edge. */
    fun move(region: TargetRegion, edge: Edge, dx: Float, dy: Float) {
        // A region with no box leaves the boxes unchanged.
        val box = boxes[region] ?: return
        // Each edge stays at least this far from its opposite edge. With left 0.25 and right 0.75,
        // a drag of dx 0.6 on the left edge gives 0.85, which is clamped to 0.73.
        val min = 0.02f
        // A new map is assigned rather than changed in place, so the state change reaches the
        // Canvas that draws the boxes.
        boxes = boxes + (region to when (edge) {
            Edge.LEFT -> box.copy(left = (box.left + dx).coerceIn(0f, box.right - min))
            Edge.TOP -> box.copy(top = (box.top + dy).coerceIn(0f, box.bottom - min))
            Edge.RIGHT -> box.copy(right = (box.right + dx).coerceIn(box.left + min, 1f))
            Edge.BOTTOM -> box.copy(bottom = (box.bottom + dy).coerceIn(box.top + min, 1f))
        })
    }
}

/** The target pages' system pickers: a picture for a new or replaced target, and a video to test the selected targets on. */
internal class TargetPickers(val add: () -> Unit, val replace: (String) -> Unit, val testVideo: () -> Unit)

/**
 * A picked picture opens the editor ([onPicture]); a picked video is run over the selected targets and its report
 * shown ([report]), or the test's failure on the list.
 */
@Composable
internal fun rememberTargetPickers(
    graph: AppGraph,
    edit: TargetEdit,
    report: MutableState<TargetRecognitionReport?>,
    onPicture: () -> Unit,
): TargetPickers {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * The launcher callback can outlive a recomposition, and this makes it call the latest
     * onPicture.
     */
    val opened = rememberUpdatedState(onPicture)
    val picture = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // Decoding runs off the main thread. A failed open, a missing stream or an
                // undecodable picture all come out as null.
                runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
            }
            // On failure the editor is not opened; only the error line is set.
            if (bitmap == null) edit.error = t("Could not open the picture.", "无法打开图片。")
            else { edit.open(bitmap); opened.value() }
        }
    }
    val video = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            // Stays true for the whole test; the finally block clears it on success, failure and
            // cancellation alike.
            edit.testing = true
            edit.error = null
            try {
                report.value = testTargets(graph, context, uri)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of showing a test
                // error.
                throw e
            } catch (e: Exception) {
                // Falls back to the exception's class name when it carries no message.
                edit.error = t("Could not test this video ({a}).", "无法测试这段视频（{a}）。", "a" to (e.message ?: e.javaClass.simpleName))
            } finally {
                edit.testing = false
            }
        }
    }
    /**
     * Rebuilt only when a launcher changes, so the add, replace and testVideo lambdas stay stable
     * across recompositions.
     */
    return remember(picture, video) {
        val image = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        TargetPickers(
            add = { edit.editId = null; picture.launch(image) },
            replace = { id -> edit.editId = id; picture.launch(image) },
            testVideo = { video.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
        )
    }
}

/**
 * The target editor (TARGET_SETUP): the picked picture with the person's box and the upper and pants boxes inside it.
 * A region and one of its edges are chosen, and dragging on the picture moves that edge; Save keeps the target.
 */
@Composable
internal fun TargetSetupScreen(edit: TargetEdit, onSave: () -> Unit, onBack: () -> Unit) {
    // The selected region and edge live only in this screen and start at PERSON and LEFT.
    var region by remember { mutableStateOf(TargetRegion.PERSON) }
    var edge by remember { mutableStateOf(Edge.LEFT) }
    // The pointerInput coroutine restarts only when busy or the fitted size changes; through this
    // state it still moves the currently chosen region and edge.
    val move = rememberUpdatedState<(Float, Float) -> Unit> { dx, dy -> edit.move(region, edge, dx, dy) }
    GloveTargets {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Pose.gutter, vertical = Pose.sectionGap),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(t("Target picture", "目标图片"), color = Pose.textPrimary, style = MaterialTheme.typography.headlineSmall)
            Caption(t("Choose a box and one of its edges, then drag on the picture to move that edge.", "选一个框和它的一条边，在图片上拖动来移动这条边。"))
            edit.error?.let { Caption(it, color = Pose.warning) }
            edit.image?.let { image ->
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    val density = LocalDensity.current
                    // The picture fits the width, at most as tall as it is wide.
                    val aspect = image.width.toFloat() / image.height
                    // For a 1000 by 2000 picture, aspect is 0.5. With maxWidth 360dp, the width is
                    // min(360, 180) = 180dp and the height is 360dp. A 2000 by 1000 picture gets
                    // 360dp by 180dp.
                    val widthDp = minOf(maxWidth, maxWidth * aspect)
                    val heightDp = widthDp / aspect
                    val fitW = with(density) { widthDp.toPx() }
                    val fitH = with(density) { heightDp.toPx() }
                    // targetDrag receives busy and the fitted size in pixels. Keying pointerInput
                    // on them restarts the gesture handler whenever any of them changes.
                    Box(Modifier.size(widthDp, heightDp).pointerInput(edit.busy, fitW, fitH) { targetDrag(edit.busy, fitW, fitH, move) }) {
                        Image(image.asImageBitmap(), t("Target picture", "目标图片"), Modifier.size(widthDp, heightDp))
                        val chosen = Pose.primary
                        val other = Pose.onVideo
                        Canvas(Modifier.size(widthDp, heightDp)) {
                            // Box fractions scale by the canvas size: a left of 0.2 on a
                            // 300px-wide canvas draws at x 60. The chosen region gets the primary
                            // colour and a 3dp stroke; the others get 1.5dp.
                            edit.boxes.forEach { (which, box) ->
                                drawRect(
                                    if (which == region) chosen else other,
                                    Offset(box.left * size.width, box.top * size.height),
                                    Size((box.right - box.left) * size.width, (box.bottom - box.top) * size.height),
                                    style = Stroke(if (which == region) 3.dp.toPx() else 1.5.dp.toPx()),
                                )
                            }
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per region; tapping a chip selects that region for drags and for
                // highlighting.
                TargetRegion.entries.forEach { FilterChip(selected = it == region, onClick = { region = it }, label = { Text(it.label) }) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chosen edge applies to whichever region is selected.
                Edge.entries.forEach { FilterChip(selected = it == edge, onClick = { edge = it }, label = { Text(it.label) }) }
            }
            // Save needs a loaded picture and no work in progress.
            PrimaryButton(text = t("Save target", "保存目标"), onClick = onSave, enabled = !edit.busy && edit.image != null)
            GhostButton(text = t("Cancel", "取消"), onClick = onBack, enabled = !edit.busy)
        }
    }
}
