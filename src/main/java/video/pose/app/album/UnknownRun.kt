/*
 * An exception with no message or cause, so only its type carries meaning.
 */
package video.pose.app.album

class UnknownRun : Exception()
