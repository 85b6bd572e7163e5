/*
 * Either a saved mark id, or a retained draft with its reason.
 */
package video.pose.app.album.annotation

sealed interface AnnotationAdoption {
    data class Saved(val markId: String) : AnnotationAdoption
    data class Retained(val draftId: String, val reason: String) : AnnotationAdoption
}
