/*
 * Holds a batch of indices and the set still awaited from it.
 */
package video.pose.core.transfer

private class InflightRequest(val batch: List<Int>) {
    val awaiting: MutableSet<Int> = batch.toMutableSet()
}
