/*
 * Adapts a content URI to the import source port by opening it through the given ContentResolver,
 * naming it after the URI's last path segment unless a name is given.
 */
package video.pose.app.backup

import android.content.ContentResolver
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream

class BackupUriSource(
    private val resolver: ContentResolver,
    private val uri: Uri,
    override val suggestedName: String? = uri.lastPathSegment,
) : BackupImportSourcePort {
    /**
     * A null stream from the resolver becomes a FileNotFoundException carrying the URI text.
     */
    override fun open(): InputStream =
        resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
}
