package video.pose.app.media

import java.io.IOException

/**
 * Directory durability failure for an asset path. Whether the asset was
 * already [published] and whether durability is [unsupported] are
 * reported as separate flags.
 */
class AssetDurabilityException(
    val path: String,
    val published: Boolean,
    val unsupported: Boolean,
    cause: IOException,
) : IOException(
    "asset directory durability ${if (unsupported) "unsupported" else "failed"} for $path",
    cause,
)
