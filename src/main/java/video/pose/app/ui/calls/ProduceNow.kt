package video.pose.app.ui.calls

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

// Publishes the current time once a second.
private suspend fun ProduceStateScope<Long>.produceNow() {
  // Loops until the produce scope is cancelled.
  while (true) {
    // Waits first, so the initial value lasts a full second.
    delay(1000)
    value = System.currentTimeMillis()
  }
}
