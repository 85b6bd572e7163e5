package video.pose.app.ui

import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import video.pose.app.rider.RiderReplay

/**
 * The replay's picture: a SurfaceView whose surface goes to [replay] while it lives, and whose
 * removal is reported for [picture]. A new picture gets a new view. [onSurface] hears of the live
 * view (null once its surface is gone).
 */
@Composable
fun ReplayPicture(replay: RiderReplay, picture: Long, modifier: Modifier = Modifier, onSurface: ((SurfaceView?) -> Unit)? = null) {
    key(replay, picture) {
        AndroidView(
            factory = { context ->
                SurfaceView(context).also { view ->
                    view.holder.addCallback(ReplayPictureCallback(onSurface, view, replay))
                    view.addOnAttachStateChangeListener(ReplayPictureAttachListener(view, replay, picture))
                }
            },
            modifier = modifier,
        )
    }
}

/** The line the replay screen shows for [view]: the replay's own text of where it stands. */
fun replayCopy(view: RiderReplay.View): String = view.text
