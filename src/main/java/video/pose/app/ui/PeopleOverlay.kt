/*
 * A closed set of three overlay kinds; only Join carries data, a nullable JoinInput.
 */
package video.pose.app.ui

import video.pose.app.chat.JoinInput

sealed interface PeopleOverlay {
    data object Scan : PeopleOverlay
    data class Join(val input: JoinInput?) : PeopleOverlay
    data object Presence : PeopleOverlay
}
