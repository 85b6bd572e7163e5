/*
 * Bridges the Talk view model's picture requests to two activity-result launchers, and hands each
 * launcher's result back through the view model's pictureTaken or picturesPicked.
 */
package video.pose.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import video.pose.app.chat.ChatGraph
import video.pose.app.chat.TalkPictureRequest

/**
 * The Talk photo pickers. A pending picture request from the view model launches either the
 * camera, capturing to a cache file shared via FileProvider, or the photo picker (images only,
 * up to 9). The request is marked handled before the picker is launched.
 */
@Composable
internal fun RootTalkPickers(
    talkVm: ChatGraph.TalkViewModel?,
    talkPictureRequestState: State<TalkPictureRequest?>,
    targetContext: Context,
) {
    val talkPictureRequest by talkPictureRequestState
    // This is saved across recreation because the camera result only reports success, and the
    // callback still needs to find the file the photo was written to.
    var talkPhotoOutput by rememberSaveable { mutableStateOf<File?>(null) }
    val talkTakePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { taken -> if (taken) talkPhotoOutput?.let { talkVm?.pictureTaken(Uri.fromFile(it)) } }
    val talkPickPicture = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 9),
    ) { uris -> talkVm?.picturesPicked(uris) }
    LaunchedEffect(talkVm, talkPictureRequest) {
        val vm = talkVm ?: return@LaunchedEffect
        val request = talkPictureRequest ?: return@LaunchedEffect
        // The request was already copied into a local value above, so the picker still launches
        // after the view model is told the request was handled.
        vm.pictureRequestHandled()
        if (request.fromCamera) {
            val dir = File(targetContext.cacheDir, "talk").apply { mkdirs() }
            // Each capture gets its own file, named by the request id. For example, id 7 writes
            // talk/photo-7.jpg under the cache directory.
            val out = File(dir, "photo-${request.id}.jpg")
            talkPhotoOutput = out
            // The authority is the package name plus ".talkfiles", and it must match a
            // FileProvider declared for this cache path.
            val uri = FileProvider.getUriForFile(targetContext, "${targetContext.packageName}.talkfiles", out)
            talkTakePicture.launch(uri)
        } else {
            talkPickPicture.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
}
