package video.pose.app.calls

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Call notifications for every channel: "ring", "silent" or "off", with optional quiet hours. */
@Serializable
data class GlobalNotify(val mode: String = "ring", val dnd: Dnd? = null)

/** Quiet hours ("HH:mm", in [timezone]) on the given ISO week days, when calls only notify silently. */
@Serializable
data class Dnd(
    val start: String = "22:00",
    val end: String = "07:00",
    @SerialName("tz") val timezone: String = "UTC",
    val days: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7),
)
