/*
 * Builds a send intent for a chat picture: it looks up the envelope's blob, copies its file into a
 * talk folder in the cache, and grants read access through a FileProvider URI. Any missing step
 * yields null, and any thrown failure is reported and also yields null.
 */
package video.pose.app.chat

import android.content.ClipData
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Expose the stored File through a cache-only outgoing URI grant. */
internal class SharePictureIntent(
    private val envelope: ChatEnvelope.Envelope,
    private val graph: ChatGraph,
) {
    suspend operator fun invoke(): Intent? = runCatching {
        val reference = envelope.blob ?: return@runCatching null
        val blob = graph.store.blob(reference.id) ?: return@runCatching null
        val source = File(graph.chatRoot, blob.path).takeIf(File::isFile)
            ?: return@runCatching null
        val directory = File(graph.app.cacheDir, "talk").apply { mkdirs() }
        // Earlier share copies are deleted first, so only the newest copy stays in the cache.
        directory.listFiles { shared ->
            shared.name.startsWith("share-")
        }?.forEach(File::delete)
        val shared =
            File(
                directory,
                "share-${reference.id}.${ChatStore.extension(blob.mime)}",
            )
        source.copyTo(shared, overwrite = true)
        val uri =
            FileProvider.getUriForFile(
                graph.app,
                "${graph.app.packageName}.talkfiles",
                shared,
            )
        Intent(Intent.ACTION_SEND)
            .setType(blob.mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .apply {
                // The clip data carries the same URI, so the read grant flag applies to it.
                clipData = ClipData.newRawUri("", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
    }.onFailure { failure ->
        graph.report("event=chat share picture failed ${graph.describe(failure)}")
    }.getOrNull()
}
