/*
 * Copies a chat picture blob into the shared Pictures/Pose collection through MediaStore, then
 * reports any failure and shows the outcome on the main thread. The entry stays pending while its
 * bytes are written and is published afterwards, and an entry that was created but not published
 * is deleted.
 */
package video.pose.app.chat

import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatGraph.savePicture(blobId: String) {
    // Holds the inserted uri only while the entry is unpublished, so any failure after the insert
    // leaves it set for the cleanup below.
    var created: Uri? = null
    val result =
        runCatching {
            val blob = store.blob(blobId)?.takeIf { it.mime.startsWith("image/") } ?: error("not a picture blob")
            // Canonical paths resolve ".." and links, so a blob path cannot reach outside
            // chatRoot.
            check(File(
                chatRoot,
                blob.path,
            ).canonicalFile.toPath().startsWith(chatRoot.canonicalFile.toPath())) { "blob path escapes the chat root" }
            val bytes = readBlobFile(blob) ?: error("blob bytes failed verification")
            check(capacityGuard(bytes.size.toLong())) { "not enough free space for the saved picture" }
            val resolver = app.contentResolver
            val metadata =
                ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "pose-$blobId.${ChatStore.extension(blob.mime)}")
                    put(MediaStore.Images.Media.MIME_TYPE, blob.mime)
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Pose")
                    // A pending entry stays hidden from other apps until the update below clears
                    // the flag.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            val uri =
                resolver.insert(
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    metadata,
                ) ?: error("MediaStore refused the picture")
            created = uri
            resolver.openOutputStream(uri, "w")?.use { it.write(bytes) } ?: error("Required value was null.")
            // The update must change exactly one row, or the save counts as failed.
            check(
                resolver.update(
                    uri,
                    ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                    null,
                    null,
                ) ==
                    1,
            ) { "Check failed." }
            // Cleared only after publishing, so a saved picture is not deleted.
            created = null
        }
    result.exceptionOrNull()?.let { report("event=chat save picture failed ${describe(it)}") }
    // Any error from the delete is discarded.
    created?.let { runCatching { app.contentResolver.delete(it, null, null) } }
    withContext(Dispatchers.Main) { showSavePictureResult(this@savePicture, result.isSuccess) }
}
