package video.pose.app.ui.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Live voice-session state: the partial transcript and level are observable
 * Compose state; [finished] is a plain flag. */
class MediaVoiceState {
  var partial by mutableStateOf("")
  var level by mutableFloatStateOf(0f)
  /**
   * Not Compose state, so setting it triggers no recomposition.
   */
  var finished = false
}
