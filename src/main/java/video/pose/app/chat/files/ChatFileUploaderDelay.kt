package video.pose.app.chat.files

import kotlinx.coroutines.delay

/** Suspending delay used by the uploader. */
internal val ChatFileUploaderDelay: suspend (Long) -> Unit = { delay(it) }
