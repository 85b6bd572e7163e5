/*
 * Produces a TalkPicture for one clip and camera by passing all three arguments unchanged to
 * poseRootRunCameraPicture.
 */
package video.pose.app.ui

import video.pose.app.album.Clip
import video.pose.app.ui.album.ClipFrames
import video.pose.app.ui.talk.TalkPicture

internal suspend fun cameraPictureForClip(clipFrames: ClipFrames, clip: Clip, camera: String): TalkPicture =
    poseRootRunCameraPicture(
        clipFrames,
        clip,
        camera,
    )
