/*
 * Answers whether originals may be served and what their optional rate cap is.
 */
package video.pose.core.transfer

interface ServePolicy {
    fun allowOriginals(): Boolean
    fun originalBpsCap(): Long?
}
