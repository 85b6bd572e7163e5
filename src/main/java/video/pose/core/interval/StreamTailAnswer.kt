/*
 * Tail lookup result: waiting, retry, or ended with optional tail.
 */
package video.pose.core.interval

sealed interface StreamTailAnswer {
    data object Waiting : StreamTailAnswer

    data object Retry : StreamTailAnswer

    data class Ended(val tail: StreamTail?) : StreamTailAnswer
}
