package video.pose.app.chat.files

/** Wall-clock time source of the uploader. */
internal val ChatFileUploaderClock: () -> Long = { System.currentTimeMillis() }
