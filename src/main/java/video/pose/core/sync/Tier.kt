package video.pose.core.sync

/** Review (proxy/metadata/thumbnail) vs. bulk (original/compact/pose data). */
enum class Tier { REVIEW, BULK }
