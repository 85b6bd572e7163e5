/*
 * Describes one calendar day by its date plus enabled and made flags.
 */
package video.pose.app.ui.summary

import java.time.LocalDate

data class CalendarCell(val date: LocalDate, val enabled: Boolean, val made: Boolean)
