/*
 * Three quality profiles, each mapped by the companion to a fixed recording preset and a buffer
 * length in seconds.
 */
package video.pose.core.model

import video.pose.core.protocol.RecordingPreset

enum class CaptureProfile {
    BATTERY_SAVER,
    NORMAL,
    HIGH_QUALITY;

    companion object {
        /**
         * Matches the exact, case-sensitive enum name; null or unknown input falls back to
         * BATTERY_SAVER.
         */
        fun parse(name: String?): CaptureProfile =
            entries.firstOrNull { it.name == name } ?: BATTERY_SAVER

        fun presetFor(profile: CaptureProfile): RecordingPreset = when (profile) {
            BATTERY_SAVER -> RecordingPreset(width = 1920, height = 1080, fps = 30, bitrateBps = 12_000_000)
            NORMAL -> RecordingPreset(width = 1920, height = 1080, fps = 60, bitrateBps = 20_000_000)
            HIGH_QUALITY -> RecordingPreset(width = 3840, height = 2160, fps = 60, bitrateBps = 60_000_000)
        }

        /**
         * BATTERY_SAVER returns 0, and the higher profiles return longer buffers.
         */
        fun bufferSecondsFor(profile: CaptureProfile): Int = when (profile) {
            BATTERY_SAVER -> 0
            NORMAL -> 10
            HIGH_QUALITY -> 20
        }
    }
}
