/*
 * The outcome of a review request: a ready value, a pending composition, or one of four failures
 * that carry no value except Refused's status and optional server code.
 */
package video.pose.app.album.review

public sealed interface ReviewAnswer<out T> {
    public data class Ready<T>(public val value: T) : ReviewAnswer<T>
    public data class Pending(public val value: ReviewPending) : ReviewAnswer<Nothing>
    public data object Stale : ReviewAnswer<Nothing>
    public data object Unavailable : ReviewAnswer<Nothing>
    public data class Refused(public val status: Int, public val code: String?) : ReviewAnswer<Nothing>
    public data object Invalid : ReviewAnswer<Nothing>
}
