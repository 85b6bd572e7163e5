/*
 * Shows a long toast for each lifecycle notice from the clip source. The message is chosen by
 * notice kind, in English or Chinese, with the notice count filled into {n}.
 */
package video.pose.app.ui

import android.content.Context
import android.widget.Toast
import video.pose.app.album.AlbumClips
import video.pose.app.album.LifecycleNotice

internal suspend fun collectLifecycleNotices(clipSource: AlbumClips, notificationContext: Context) {
        clipSource.lifecycleNotices.collect { notice ->
            Toast.makeText(notificationContext, when (notice.kind) {
                // The when has no else branch, so adding a notice kind needs a message here.
                LifecycleNotice.Kind.LEFT_TO_EXPIRE -> t("{n} left to expire on schedule", "{n} 条将按期自动删除", "n" to notice.count)
                LifecycleNotice.Kind.UNSETTLED -> t("{n} still recording or finishing, try again later", "{n} 条仍在录制或收尾，请稍后再试", "n" to notice.count)
                LifecycleNotice.Kind.FAILED -> t("{n} could not be changed", "{n} 条未能更改", "n" to notice.count)
            }, Toast.LENGTH_LONG).show()
        }
}
