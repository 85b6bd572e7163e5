/*
 * Lists three ways new runs can be treated: QUEUE, WAIT or SKIP.
 */
package video.pose.app.album

enum class NewRuns { QUEUE, WAIT, SKIP }
