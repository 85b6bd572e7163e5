/*
 * Abstracts the player and recording state that the driver reads, seeks and rate-controls.
 */
package video.pose.app.rider

interface DelayPane {
    fun segment(): Int?
    fun newestS(): Double?
    fun startS(): Double?
    fun playheadS(): Double?
    fun atEnd(): Boolean
    fun growing(): Boolean
    fun stalls(): Int
    fun setRate(rate: Double)
    fun seekTo(s: Double)
    fun release()
}
