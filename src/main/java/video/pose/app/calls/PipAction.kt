package video.pose.app.calls

/** What the compact picture offers while the app hosts a call. */
enum class PipAction {
  /** Mutes the live microphone. */
  MUTE,

  /** Unmutes the microphone. */
  UNMUTE,

  /** Hangs the call up from the compact picture. */
  HANG_UP,
}
