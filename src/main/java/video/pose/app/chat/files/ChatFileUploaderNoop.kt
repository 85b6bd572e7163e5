package video.pose.app.chat.files

/** Default no-op hook of the uploader. */
internal val ChatFileUploaderNoop: suspend (Int, Int) -> Unit = { _, _ -> }
