/*
 * Four closed review import registration states; Shared and PrivateBound carry a ReviewPrincipal,
 * and Shared also carries a header.
 */
package video.pose.app.album.review

sealed interface ReviewImportRegistration {
  data class Shared(val header: String, val attempt: ReviewPrincipal) : ReviewImportRegistration
  data class PrivateBound(val attempt: ReviewPrincipal) : ReviewImportRegistration
  data object Pending : ReviewImportRegistration
  data object Private : ReviewImportRegistration
}
