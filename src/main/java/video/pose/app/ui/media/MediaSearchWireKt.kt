package video.pose.app.ui.media

/**
 * Sent as "v" in every request body to name the contract version.
 */
const val MEDIA_SEARCH_VERSION = "media-search-v1"
