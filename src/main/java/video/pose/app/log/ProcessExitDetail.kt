/*
 * Holds one recorded exit of the app's main process, with the reason and age as text labels.
 */
package video.pose.app.log

data class ProcessExitDetail(
    val reason: String,
    val timestampMs: Long,
    val age: String,
    val foreground: Boolean,
    val status: Int,
    val pssKb: Long,
    val rssKb: Long,
    val description: String?,
    val nativeSignal: String?,
)
