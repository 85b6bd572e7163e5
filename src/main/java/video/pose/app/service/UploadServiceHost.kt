/*
 * Exposes the upload snapshots that UploadService observes to decide whether to keep running.
 */
package video.pose.app.service

import kotlinx.coroutines.flow.StateFlow

import video.pose.app.media.originals.UploadSnapshot

interface UploadServiceHost {
    val uploads: StateFlow<UploadSnapshot?>
}
