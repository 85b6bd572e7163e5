/*
 * The lines OwnLoad.line picks from the own media's load and sync state; NONE shows no line.
 */
package video.pose.app.album

enum class OwnLine { LOADING, UNKNOWN, CATCHING_UP, SLOW, FAILED, NONE }
