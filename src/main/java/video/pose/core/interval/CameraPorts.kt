/*
 * Snapshots a collection into a read-only list view exposing only size and indexed access.
 */
package video.pose.core.interval

private fun <T> admissionCopy(values: Collection<T>): List<T> {
    val copy = values.toList()
    return object : AbstractList<T>() {
        override val size: Int get() = copy.size

        override fun get(index: Int): T = copy[index]
    }
}
