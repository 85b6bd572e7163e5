/*
 * Keeps a muted flag and a volume level in a private SharedPreferences file and publishes the
 * current pair as a StateFlow. Volume is snapped to steps of 0.05 by level, both when loading and
 * when saving, and save writes only when the snapped setting differs from the current one. The
 * companion functions compute the next setting after a mute tap or a slider move, which callers
 * then pass to save. of hands out one shared instance that is tied to the application context.
 */
package video.pose.app.media.playback

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PlayerSound(context: Context, fileName: String = FILE) {

  data class Setting(val muted: Boolean = false, val volume: Float = 1f)

  private val owner: WeakReference<Context> = WeakReference(context.applicationContext)
  private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)

  /**
   * Missing keys fall back to unmuted at full volume, and the stored volume is snapped again on
   * load.
   */
  private val _setting: MutableStateFlow<Setting> = MutableStateFlow(Setting(preferences.getBoolean(MUTED, false), level(preferences.getFloat(VOLUME, 1f))))
  val setting: StateFlow<Setting> get() = _setting

  fun save(setting: Setting) {
    val clean: Setting = setting.copy(volume = level(setting.volume))
    // An unchanged setting neither emits to collectors nor rewrites the file.
    if (clean == _setting.value) {
      return
    }
    _setting.value = clean
    preferences.edit {
      putBoolean(MUTED, clean.muted).putFloat(VOLUME, clean.volume)
    }
  }

  companion object {
    const val FILE: String = "player_sound"
    const val UNMUTE_LEVEL: Float = 0.5f

    @Volatile
    private var shared: PlayerSound? = null

    /**
     * Double-checked lookup: the held instance is reused only while its weakly held context is the
     * very same application object, otherwise a new one replaces it.
     */
    fun of(context: Context): PlayerSound {
      val application: Context = context.applicationContext
      val held: PlayerSound? = shared?.takeIf { sound -> sound.owner.get() === application }
      if (held != null) {
        return held
      }
      synchronized(this) {
        val again: PlayerSound? = shared?.takeIf { sound -> sound.owner.get() === application }
        if (again != null) {
          return again
        }
        return PlayerSound(application).also { sound -> shared = sound }
      }
    }

    fun level(volume: Float): Float {
      if (volume.isNaN()) {
        return 1f
      }
      // Clamps to 0..1 and rounds to twentieths, e.g. 0.537 becomes 10.74, rounds to 11, and
      // returns 0.55; NaN becomes full volume.
      return (volume.coerceIn(0f, 1f) * 20f).roundToInt() / 20f
    }

    fun slowHold(speed: Float, slowSound: Boolean): Boolean = speed < 0.5f && !slowSound

    fun silent(setting: Setting, slowHold: Boolean): Boolean = setting.muted || slowHold || setting.volume <= 0f

    /**
     * A silent player is unmuted and gets 0.5 back if its volume was zero; an audible one is muted
     * with its volume kept.
     */
    fun tapped(setting: Setting, slowHold: Boolean): Setting =
      if (silent(setting, slowHold)) Setting(muted = false, volume = if (setting.volume <= 0f) UNMUTE_LEVEL else setting.volume) else setting.copy(muted = true)

    fun slid(setting: Setting, volume: Float): Setting {
      val level: Float = level(volume)
      // Muting survives a slide only when the slider lands on zero, so any audible level unmutes.
      return Setting(muted = setting.muted && level <= 0f, volume = level)
    }

    private const val MUTED: String = "muted"
    private const val VOLUME: String = "volume"
  }
}
