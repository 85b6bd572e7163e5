/*
 * Lists four asset states; no transitions between them are defined here.
 */
package video.pose.core.media

enum class AssetState { STAGED, SEALED, VERIFIED, EVICTED }
