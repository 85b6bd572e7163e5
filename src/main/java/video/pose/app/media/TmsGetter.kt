package video.pose.app.media

/**
 * 返回绑定到本段录音 [VoiceoverSession.Recording.tMs] 的时间戳取值函数。
 */
internal fun tmsGetter(recording: VoiceoverSession.Recording): () -> Long = recording::tMs
