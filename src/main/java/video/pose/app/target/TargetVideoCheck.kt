package video.pose.app.target

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import video.pose.app.AppGraph
import video.pose.app.ui.t

/**
 * The target list's test: the picked video ([uri]) is copied to this phone's cache, scanned for the targets selected
 * in Settings, and summarised as its recognition report. The scan gives way to filming here by failing.
 */
internal suspend fun testTargets(graph: AppGraph, context: Context, uri: Uri): TargetRecognitionReport = withContext(Dispatchers.IO) {
    val file = File(context.cacheDir, "target-test.video")
    try {
        checkNotNull(context.contentResolver.openInputStream(uri)) { t("Could not open the video.", "无法打开视频。") }
            .use { input -> file.outputStream().use { input.copyTo(it) } }
        TargetRecognitionReport.of(TargetVideoScanner().scan(file, graph.selectedTargets()) {
            check(!graph.scanFilming()) { t("This phone is filming.", "本机正在拍摄。") }
        })
    } finally {
        file.delete()
    }
}
