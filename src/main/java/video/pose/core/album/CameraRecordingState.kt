package video.pose.core.album

/**
 * What the camera can tell about one recording.
 *
 * `endedAbnormally` marks a capture that failed or was abandoned, so it is not
 * read as a full recording that simply never uploaded.
 *
 * `video` defaults to "don't know"; an unknown part is not treated as sealed.
 */
data class CameraRecordingState(
    val place: RecordingPlace,
    val upload: RecordingUpload,
    val audio: RecordedAudio,
    val endedAbnormally: Boolean,
    val video: RecordedVideo = RecordedVideo.UNKNOWN,
) {
    /**
     * May this row be opened? A row that is still recording or has no video
     * has nothing to open.
     */
    val openAllowed: Boolean get() = place != RecordingPlace.RECORDING && place != RecordingPlace.NO_VIDEO

    /** Does opening it require reaching the cloud. */
    val needsInternet: Boolean get() = place == RecordingPlace.SOME_REQUIRES_INTERNET ||
        place == RecordingPlace.CLOUD_ONLY ||
        place == RecordingPlace.NOT_ON_THIS_PHONE

    /**
     * Sound belongs to a file that was actually sealed.  An unknown part may
     * still complete, so it offers no sound control yet.
     */
    val soundControl: Boolean get() = openAllowed &&
        video == RecordedVideo.SEALED_PART &&
        audio == RecordedAudio.RECORDED

    /** Is this row mid-capture. */
    val unresolved: Boolean get() = place == RecordingPlace.RECORDING

    /** Is hiding this item allowed; a row still being recorded cannot be hidden. */
    val hideAllowed: Boolean get() = !unresolved

    companion object {
        /**
         * While WRITING, a NONE video is stored as UNKNOWN, since the part may still complete.
         */
        fun of(
            capture: StreamCapture,
            assets: RecordingAssets,
            audio: RecordedAudio,
            video: RecordedVideo = RecordedVideo.UNKNOWN,
        ): CameraRecordingState = CameraRecordingState(
            place = when {
                // WRITING is checked first, so a capture still in progress reads as RECORDING even
                // with no video or no assets yet.
                capture == StreamCapture.WRITING -> RecordingPlace.RECORDING
                video == RecordedVideo.NONE -> RecordingPlace.NO_VIDEO
                // Checked before cloudOnly, so a row with zero assets (cloudOnly is then 0 too) is
                // not reported as ON_THIS_PHONE.
                assets.missing > 0 || assets.total == 0 -> RecordingPlace.NOT_ON_THIS_PHONE
                assets.cloudOnly == 0 -> RecordingPlace.ON_THIS_PHONE
                // Reached only with no missing assets and some cloud-only ones; if none are local,
                // all are in the cloud, otherwise the place is a mix.
                assets.local == 0 -> RecordingPlace.CLOUD_ONLY
                else -> RecordingPlace.SOME_REQUIRES_INTERNET
            },
            upload = when {
                // An empty recording reports nothing to upload before any attention or missing
                // counts are looked at.
                assets.total == 0 -> RecordingUpload.NOTHING_TO_UPLOAD
                assets.attention > 0 -> RecordingUpload.NEEDS_ATTENTION
                assets.missing > 0 -> RecordingUpload.RECEIPT_UNKNOWN
                // A capture still writing stays UPLOADING even when every current asset is
                // uploaded, because more parts may follow.
                assets.localOnly > 0 || capture == StreamCapture.WRITING -> RecordingUpload.UPLOADING
                else -> RecordingUpload.UPLOADED
            },
            audio = audio,
            endedAbnormally = capture == StreamCapture.FAILED || capture == StreamCapture.ABANDONED,
            video = if (capture == StreamCapture.WRITING && video == RecordedVideo.NONE) RecordedVideo.UNKNOWN else video,
        )
    }
}
