package video.pose.core.camera

import video.pose.core.model.MediaAsset

/** Default asset check: every asset counts as ready. */
internal val defaultAssetReady: suspend (MediaAsset) -> Boolean = { true }
