/*
 * Returns the current storage observation on each call, or null.
 */
package video.pose.core.media

fun interface MediaStorageProbe {
    fun observe(): StorageObservation?
}
