package video.pose.app.chat.files

import kotlinx.coroutines.delay

// Default sleep: a real coroutine delay.

internal val chatFileDownloaderDelay: suspend (Long) -> Unit
    get() = { ms -> delay(ms) }
