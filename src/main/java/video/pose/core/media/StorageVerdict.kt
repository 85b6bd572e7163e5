/*
 * Outcome of a StorageReserve check: room enough, below reserve, or unusable measurements.
 */
package video.pose.core.media

enum class StorageVerdict { OK, FULL, UNAVAILABLE }
