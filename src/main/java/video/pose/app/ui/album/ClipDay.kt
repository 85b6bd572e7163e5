package video.pose.app.ui.album

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The local calendar day a clip's time falls on; null when the time is unknown. */
internal fun clipDay(ms: Long?): LocalDate? = ms?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }
