package video.pose.app.ui.album

import video.pose.app.ui.media.MediaPublic

// Opens the public media when it was asked for.
internal fun openPublicMedia(wantedPublic: Boolean, media: MediaPublic?) {
    // Does nothing when the media or its open handler is null.
    if (wantedPublic) media?.onOpen?.invoke()
}
