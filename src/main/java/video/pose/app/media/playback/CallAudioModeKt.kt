@file:JvmName("CallAudioModeKt")

package video.pose.app.media.playback

/**
 * Watch-window playback GAIN while a call is in progress.
 */
const val WATCH_IN_CALL_GAIN = 0.6f

/**
 * The single place the video player's volume is decided:
 *
 * - [sound] — the STORED toggle;
 * - [voiceover] — a voiceover silences the video;
 * - [callOrTalk] — a live call or a Push-to-Talk hold drives the video to 0
 *   without touching the toggle;
 * - [level] — the stored level, mapped by [PlayerSound.level];
 * - [gain] — a multiplier on top of the level, such as [WATCH_IN_CALL_GAIN].
 */
fun videoVolume(
  sound: Boolean,
  voiceover: Boolean,
  callOrTalk: Boolean,
  level: Float = 1f,
  gain: Float = 1f,
): Float =
  if (sound && !voiceover && !callOrTalk) PlayerSound.level(level) * gain else 0f

/**
 * Whether a call or talk silences the video. In a live watch window a call does
 * not mute; the video is ducked instead.
 */
fun callMutesVideo(inCall: Boolean, talk: Boolean, liveWatch: Boolean): Boolean =
  talk || (inCall && !liveWatch)

/**
 * The video's audio GAIN while a call runs: live watch windows duck to
 * [WATCH_IN_CALL_GAIN] rather than muting.
 */
fun callWatchGain(inCall: Boolean, liveWatch: Boolean): Float =
  if (inCall && liveWatch) WATCH_IN_CALL_GAIN else 1f
