package video.pose.app.calls

/** Call screen state: session, remote audio and video. */
data class CallUiState(
    val session: CallSession,
    val remote: List<RemoteAudio> = emptyList(),
    val video: VideoUi = VideoUi(),
)
