/*
 * Six asset kinds, from thumbnails and metadata through proxies and originals to pose data.
 */
package video.pose.core.model

enum class AssetType { THUMBNAIL, METADATA, PROXY, COMPACT, ORIGINAL, POSE_DATA }
