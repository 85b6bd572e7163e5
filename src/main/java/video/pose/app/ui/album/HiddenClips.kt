package video.pose.app.ui.album

import video.pose.app.album.Clip

/** The clips the user put aside (hidden), which the recycle bin holds and Settings counts. */
fun List<Clip>.hiddenClips(): List<Clip> = filter { it.hidden }
