/*
 * A card callback that ignores its model and always returns null.
 */
package video.pose.app.ui.talk

import video.pose.app.album.threads.VideoThreadCardModel

internal val ThreadCardNoOp: (VideoThreadCardModel) -> Nothing? = { null }
