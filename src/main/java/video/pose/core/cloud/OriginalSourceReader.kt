package video.pose.core.cloud

/** Reads one original by its relative path. */
fun interface OriginalSourceReader {
    /**
     * expectedBytes is an Int, capping a requested original at Int.MAX_VALUE bytes.
     */
    fun read(relativePath: String, expectedBytes: Int): OriginalSource
}
