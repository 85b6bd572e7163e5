/*
 * Defines a closed set of singleton upload steps, so a when over them can be exhaustive.
 */
package video.pose.app.album.demos

sealed interface DemoUploadStep {
    data object Idle : DemoUploadStep
    data object Publish : DemoUploadStep
    data object StartImport : DemoUploadStep
    data object ReserveImport : DemoUploadStep
    data object ReserveDraft : DemoUploadStep

}
