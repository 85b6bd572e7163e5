package video.pose.app.ui

import video.pose.app.album.library.DemoItem

/**
 * Newest demo items first.
 */
@Suppress("FunctionName")
internal fun DemoItemNewestFirst() = Comparator<DemoItem> { a, b -> b.createdAtMs.compareTo(a.createdAtMs) }
