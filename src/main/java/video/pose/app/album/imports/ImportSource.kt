package video.pose.app.album.imports

import android.net.Uri

/** Исходник импорта: [uri], имя и размер, если известны. */
data class ImportSource(
    val uri: Uri,
    val displayName: String?,
    val sizeBytes: Long?,
)
