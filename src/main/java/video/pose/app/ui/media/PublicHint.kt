package video.pose.app.ui.media

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One-time "these share publicly" hint for the media viewer. The first
 * encounter waits for an affirmative tap; once confirmed, later requests go
 * straight through.
 */
internal class PublicHint(private val context: Context) {
  /**
   * Looked up on each access, so every ask reads the stored flag.
   */
  private val prefs get() =
    context.applicationContext.getSharedPreferences("pose-library-ui", Context.MODE_PRIVATE)

  /** Set while the hint dialog waits on a decision: (kind, continuation). */
  internal var pending by mutableStateOf<Pair<PublicHintKind, () -> Unit>?>(null)

  /** Gate [go] behind the hint once; never again after confirm. */
  fun ask(kind: PublicHintKind, go: () -> Unit) {
    // A second ask while one is pending replaces it, and the earlier continuation is dropped.
    if (prefs.getBoolean(KEY, false)) go() else pending = kind to go
  }

  internal fun confirm() {
    // The flag is saved before go runs, so an ask made from inside go passes straight through.
    val go = pending?.second
    pending = null
    prefs.edit().putBoolean(KEY, true).apply()
    go?.invoke()
  }

  /**
   * Leaves the flag unset, so the next ask shows the hint again.
   */
  internal fun cancel() { pending = null }

  private companion object { const val KEY = "public-hinted" }
}
