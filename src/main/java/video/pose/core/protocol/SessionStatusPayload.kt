/*
 * Holds one session's status as a serializable record: its identity and state, run ids, storage,
 * capture settings, beacon options, and per-key marks for selection, name and settings.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * Only the first three properties lack defaults, so a decoded payload must carry them; any other
 * property it omits takes its default, such as RUN mode and 30 replay seconds.
 */
@Serializable
data class SessionStatusPayload(
    val sessionId: String,
    val sessionTitle: String,
    val state: String,
    val currentRunId: String? = null,
    val armedRunId: String? = null,
    val riderStorageFreeBytes: Long? = null,
    val captureMode: String = "RUN",
    val replaySeconds: Int = 30,
    val profile: String = "BATTERY_SAVER",
    val beaconKey: String? = null,
    val autoRecordOnBeacon: Boolean = false,
    val armedMaxDurationMs: Long? = null,
    val armedPreset: RecordingPreset? = null,
    val selected: Boolean = true,
    val selectionMarks: Map<String, SelectionMark> = emptyMap(),
    val nameMarks: Map<String, NameMark> = emptyMap(),
    val settingMarks: Map<String, SettingMark> = emptyMap(),
)
