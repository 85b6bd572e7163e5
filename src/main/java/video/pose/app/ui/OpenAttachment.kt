package video.pose.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.AppGraph
import video.pose.app.album.archive.ArchiveAssetRef
import video.pose.app.album.archive.ArchiveReader

/**
 * Attachment assets are guarded by the archive's namespace and epoch: a read
 * that finishes after the archive view has moved on must not show its Bitmap.
 * A superseded result is recycled here instead.
 */
internal suspend fun openAttachment(
    navGeneration: Int,
    namespace: String?,
    accountScope: String,
    providerEpoch: Long,
    port: ArchiveReader,
    ref: ArchiveAssetRef,
    graph: AppGraph,
    archiveNavGeneration: MutableState<Int>,
    archiveNamespace: MutableState<String?>,
    screen: MutableState<Screen>,
    archiveAttachment: MutableState<Bitmap?>,
    archiveNotice: MutableState<String?>,
) {
    // Reading and decoding run off the main thread; a missing asset file yields null, just as a
    // failed decode does.
    val bitmap = withContext(Dispatchers.IO) {
        val file = port.assetFile(ref) ?: return@withContext null
        decodeArchiveImage(file)
    }
    val stillHere = archiveHere(
        graph,
        archiveNavGeneration,
        archiveNamespace,
        screen,
        navGeneration,
        namespace,
        accountScope,
        providerEpoch,
    )
    // Navigation may have changed during the read, so check again here. A dropped Bitmap is
    // recycled because nothing else holds it.
    if (!stillHere) {
        bitmap?.recycle()
        return
    }
    if (bitmap != null) {
        archiveAttachment.value = bitmap
    } else {
        archiveNotice.value = t(
            "This attachment is not included here.",
            "此附件未包含在本机备份中。",
        )
    }
}
