package video.pose.app.ui.album

import video.pose.app.album.ClipKey

/** Ignores the clip key and id and always answers null. */
internal object ClipKeyNullLambda : (ClipKey, String) -> Nothing? {
    /**
     * The Nothing? return type makes null the only possible answer.
     */
    override fun invoke(key: ClipKey, text: String): Nothing? = null
}
