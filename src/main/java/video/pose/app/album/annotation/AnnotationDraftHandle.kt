/*
 * Immutable value pairing an owner and a draft id with a root directory.
 */
package video.pose.app.album.annotation

import java.io.File

data class AnnotationDraftHandle(
    val owner: String,
    val draftId: String,
    val root: File,
)
