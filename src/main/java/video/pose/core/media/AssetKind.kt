/*
 * Names two asset kinds, INIT and PART, and holds no behavior.
 */
package video.pose.core.media

enum class AssetKind { INIT, PART }
