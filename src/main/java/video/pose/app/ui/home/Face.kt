/*
 * Models each state the home screen can show as a closed set of Face values, so a `when` over Face
 * that names every case needs no `else` branch. Singleton objects carry no data, and the data
 * classes mostly carry the phone's name plus flags. The nested enums are not Face values
 * themselves; they are field types that refine ThisCamera, Blocked, Ended and Waiting.
 */
package video.pose.app.ui.home

import video.pose.app.rider.RiderControl

// What this screen shows: one value per state.

sealed interface Face {

  data object NoPhone : Face

  data object ChoosePhone : Face

  data object NoPhoneReachable : Face

  data object Loading : Face

  data object EarlierSession : Face

  /**
   * Held in ThisCamera.state.
   */
  enum class Local {
    STARTING,
    RECORDING,
    STOPPING,
    FAILED,
    RECOVERING,
    ON,
    UNKNOWN
  }

  /**
   * ThisCamera.sound defaults to null, so a ThisCamera value can exist with no sound status at
   * all.
   */
  enum class LocalSound {
    ON,
    OFF,
    NO_PERMISSION,
    ARMED_WITHOUT_MICROPHONE,
    NO_MICROPHONE
  }

  data class ThisCamera(
    val state: Local,
    val sound: LocalSound? = null) : Face

  enum class Block {
    RESTART_REQUIRED,
    STORAGE_UNAVAILABLE,
    PREVIOUS_VERSION_DATA,
    SETUP_FAILED,
    STATUS_UNAVAILABLE
  }

  data class Blocked(val reason: Block) : Face

  data class PhoneUnavailable(val name: String) : Face

  data class NotPrepared(val name: String) : Face

  data class Preparing(val name: String) : Face

  data class Ready(val name: String) : Face

  data class PrepareRefused(val name: String) : Face

  data class Countdown(
    val name: String, val seconds: Int, val cameraAccepted: Boolean) : Face

  data class Recording(val name: String, val observedMs: Long?, val current: Boolean) : Face

  data class Stopping(val name: String, val cameraAcceptedRec: Boolean) : Face

  /**
   * When no specific refusal is given, `why` falls back to OTHER.
   */
  data class RecRefused(
    val name: String,
    val clear: Boolean,
    val why: RiderControl.CameraRefused = RiderControl.CameraRefused.OTHER) : Face

  data class ClockRecovery(val name: String) : Face

  data class Failed(
    val name: String,
    val clear: Boolean,
    val reason: RiderControl.CameraReason? = null) : Face

  enum class End {
    YOUR_STOP,
    TIME_LIMIT,
    STOPPED_ON_THAT_PHONE,
    UNKNOWN
  }

  data class Ended(
    val name: String,
    val how: End,
    val framesSeen: Boolean) : Face

  data class Cancelled(val name: String) : Face

  data class TimeUp(val name: String) : Face

  data class Unconfirmed(val name: String) : Face

  /**
   * Held in Waiting.on.
   */
  enum class Wait {
    SAVED,
    SENT,
    SERVER_DECLINED,
    CAMERA_CLOCK,
    CAMERA_SAVING,
    FRAMES
  }

  data class Waiting(val name: String, val on: Wait) : Face

  /** Counts of each outcome across several results. */
  data class MultipleResults(
    val ended: Int, val cancelled: Int, val failed: Int,
    val refused: Int) : Face
}
