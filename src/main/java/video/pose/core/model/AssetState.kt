/*
 * Five lifecycle states for an asset, from generating through complete, failed, unavailable or
 * removed.
 */
package video.pose.core.model

enum class AssetState { GENERATING, COMPLETE, FAILED, UNAVAILABLE, REMOVED }
