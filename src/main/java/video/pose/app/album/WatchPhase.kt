/*
 * A plain enum of seven phases with no data or behaviour.
 */
package video.pose.app.album

enum class WatchPhase { IDLE, STARTING, JOINING, LIVE, SUSPENDED, RESUMING, ENDED }
