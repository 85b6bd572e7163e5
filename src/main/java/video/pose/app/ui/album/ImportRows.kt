/*
 * Imports picked video and audio documents into the album and shows their progress. Each picked
 * uri is described through the content resolver, which persists read access and reads its display
 * name and size. The uris are then grouped by destination, deduplicated, split into batches of ten
 * and handed to the import pipeline on the IO dispatcher. If no pipeline is available, the uris go
 * to the intake instead. While a clip imports, one fraction is derived from its stage and counts
 * for a ring, and its source frame is drawn from the cache and then loaded. The folder picker
 * saves channel and folder before launching, so the result callback imports into them.
 */
package video.pose.app.ui.album

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID
import video.pose.app.AppGraph
import video.pose.app.ImportIntake
import video.pose.app.album.Clip
import video.pose.app.album.ImportProgress
import video.pose.app.album.imports.ImportJobStatus
import video.pose.app.album.imports.ImportOrigin
import video.pose.app.album.imports.ImportPipeline
import video.pose.app.album.imports.ImportQuality
import video.pose.app.album.imports.ImportSource
import video.pose.app.album.imports.ImportStage
import video.pose.app.service.ImportService
import video.pose.app.ui.media.rememberUploadDoor
import video.pose.app.ui.theme.Pose

/**
 * Filter handed to the document picker, so any video or audio type can be chosen.
 */
val IMPORT_MIME_TYPES = arrayOf("video/*", "audio/*")

fun describeImportSource(resolver: ContentResolver, uri: Uri): ImportSource {
    // Any failure is ignored, so a uri whose permission cannot be persisted is still described and
    // imported.
    runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    var name: String? = null
    var size: Long? = null
    // If the query throws or returns no row, name and size stay null.
    runCatching {
        resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // A blank display name becomes null rather than an empty name.
                name = cursor.getString(0)?.takeIf { it.isNotBlank() }
                // A size of zero or less counts as unknown; a reported 0 becomes null.
                size = if (cursor.isNull(1)) null else cursor.getLong(1).takeIf { it > 0 }
            }
        }
    }
    return ImportSource(uri, name, size)
}

/**
 * Returns the sum of the sizes of the collections that the pipeline's start calls return.
 */
suspend fun startImports(
    pipeline: ImportPipeline,
    uris: List<Uri>,
    describe: (Uri) -> ImportSource,
    channel: String?,
    folder: String? = null,
    requestId: () -> String = { UUID.randomUUID().toString() }
): Int {
    var queued = 0
    // Duplicates are dropped before chunking, so 23 distinct uris give chunks of 10, 10 and 3, and
    // each chunk gets its own request id.
    uris.distinct().chunked(10).forEach { chunk ->
        val id = requestId()
        val sources = chunk.map(describe)
        queued += pipeline.start(id, sources, ImportQuality.COMPRESS, ImportOrigin.Library, channel, folder).size
    }
    return queued
}

fun importVideos(
    scope: CoroutineScope,
    context: Context,
    pipeline: ImportPipeline?,
    intake: ImportIntake,
    uris: List<Uri>,
    channel: String?,
    folder: String? = null
) {
    // An empty list, such as a cancelled picker, queues nothing and does not start the service.
    if (uris.isEmpty()) return
    if (pipeline == null) {
        // With no pipeline, the uris and their destination are handed to the intake, and nothing
        // is started here.
        intake.defer(uris, channel, folder)
        return
    }
    // Group by the destination recorded for each uri, falling back to the given one.
    val byDestination = uris.groupBy { intake.destination(it) ?: (channel to folder) }
    // Runs on IO because describing each uri queries the content resolver.
    scope.launch(Dispatchers.IO) {
        // Each destination's batch is wrapped on its own, so a failing batch does not stop the
        // rest.
        byDestination.forEach { (destination, batch) ->
            runCatching { startImports(pipeline, batch, { describeImportSource(context.contentResolver, it) }, destination.first, destination.second) }
        }
        // Started only after the batches are queued.
        runCatching { ImportService.start(context) }
    }
}

/**
 * The ring's fraction of the whole import, worked out from the stage and its counts.
 */
internal fun importFraction(progress: ImportProgress): Float? {
    // No fraction while the job is not actively running.
    if (progress.status != ImportJobStatus.ACTIVE ||
        progress.restartRequired ||
        progress.waitingForPower ||
        progress.waitingForRecording
    ) return null
    // The stages split the ring into bands: preparing covers 0 to 0.2, transcoding 0.2 to 0.8, and
    // enrolling or uploading 0.85 to 0.98. For example, transcoding at 50 percent gives 0.5, and
    // uploading 3 of 4 assets gives 0.85 + 0.0975 = 0.9475.
    return when (progress.stage) {
        ImportStage.PREPARING -> progress.percent.coerceIn(0, 100) * 0.2f / 100f
        ImportStage.TRANSCODING -> progress.percent.coerceIn(0, 100) * 0.6f / 100f + 0.2f
        ImportStage.PACKAGING, ImportStage.COPYING -> 0.8f
        ImportStage.REGISTERING -> 0.85f
        ImportStage.ENROLLING, ImportStage.UPLOADING -> (
            if (progress.totalAssets > 0) {
                // Clamping done to total keeps this band at or below 0.98.
                progress.doneAssets.coerceIn(0, progress.totalAssets) * 0.13f / progress.totalAssets
            } else {
                // With no asset total, the fraction holds at 0.85 and no division by zero occurs.
                0f
            }
        ) + 0.85f
        ImportStage.PUBLISHING -> 0.98f
        ImportStage.DONE -> 1f
    }
}

/**
 * Circular progress ring for a clip whose import is running.
 */
@Composable
fun ImportRing(clip: Clip, modifier: Modifier = Modifier) {
    // Draws nothing when the clip is not importing or no fraction applies.
    val progress = clip.importing ?: return
    val fraction = importFraction(progress) ?: return
    Box(
        modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Pose.videoChip)
            .border(1.5.dp, Pose.videoChipEdge, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            progress = { fraction },
            modifier = Modifier.size(36.dp).padding(4.dp),
            color = Pose.onVideo,
            trackColor = Pose.divider,
            strokeWidth = 3.dp
        )
    }
}

/**
 * Draws the cropped source frame of an importing clip, and nothing on Android versions below Q.
 */
@Composable
fun ImportSourcePicture(clip: Clip, size: Dp) {
    val source = clip.importing?.sourceUri ?: return
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val resolver = LocalContext.current.contentResolver
    // The width in pixels is passed with the uri to both the cache peek and the load.
    val widthPx = with(LocalDensity.current) { size.roundToPx() }
    // Seeded from the cache while the source frame loads.
    val frame = ClipThumbnails.peekSource(source, widthPx)
    // Keyed on source and width, so a new uri or size starts a new load; if loadSource gives null,
    // the picture is cleared and nothing is drawn.
    val picture by produceState<ImageBitmap?>(frame, source, widthPx) {
        value = ClipThumbnails.loadSource(resolver, source, widthPx)
    }
    picture?.let {
        Image(
            bitmap = it,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * The folder action's handle: opens the document picker and imports the picked
 * files into the channel and folder remembered when the picker was launched.
 */
@Composable
fun rememberFolderImportPicker(
    graph: AppGraph,
    scope: CoroutineScope,
    context: Context,
    channel: String?
): (String) -> Unit {
    // Index 0 holds the channel and index 1 the folder; rememberSaveable keeps them across
    // activity recreation while the picker is open.
    val destination = rememberSaveable { mutableStateOf(arrayListOf<String?>(null, null)) }
    // The callback reads the destination when the result arrives, so it uses the value stored just
    // before launch.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        importVideos(scope, context, graph.imports(), graph.importIntake, uris, destination.value[0], destination.value[1])
    }
    // The handle's block stores the current channel and the onward value as the destination before
    // opening the picker.
    return rememberUploadDoor(graph.linkImports, channel, false) { onward ->
        destination.value = arrayListOf(channel, onward)
        // Launched only after the destination is stored, because the result callback reads it.
        pick.launch(IMPORT_MIME_TYPES)
    }
}
