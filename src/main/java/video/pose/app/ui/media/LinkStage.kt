/*
 * Enumerates five working stages of a link plus a FAILED outcome.
 */
package video.pose.app.ui.media

enum class LinkStage { QUEUED, DOWNLOADING, CONVERTING, UPLOADING, PUBLISHING, FAILED }
