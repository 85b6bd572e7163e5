/*
 * Resume point; construction fails on a negative ordinal or position.
 */
package video.pose.core.media

data class ReplayResume(val ordinal: Int, val streamId: String?, val positionUs: Long) {
    init {
        require(ordinal >= 0 && positionUs >= 0)
    }
}
