/*
 * Chooses which clip source a player reads from, and turns the result of publishing a recorded run
 * as a demo into a message for the user. The two functions do not call each other and keep no
 * state.
 */
package video.pose.app.ui.album

import video.pose.app.album.AlbumClips
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.album.demos.DemoFromRun
import video.pose.app.album.demos.DemoRunSource
import video.pose.app.ui.t

/**
 * Only the tenth argument (index 9) decides. A shorter list yields null and falls through to
 * album, and demos is invoked only in the "demo" case.
 */
internal fun playerSourceOf(
    args: List<String>,
    album: AlbumClips,
    demos: () -> DemoClipSource?,
    calls: AlbumClips? = null
): AlbumClips = when (args.getOrNull(9)) {
    "demo" -> demos() ?: EmptyAlbumClips
    "call" -> calls ?: EmptyAlbumClips
    else -> album
}

/**
 * A null client skips publish, so the null result lands in the generic retry message.
 */
internal suspend fun publishRunAsDemo(
    client: DemoFromRun?,
    run: DemoRunSource,
    title: String,
    folderId: String? = null
): String = when (val result = client?.publish(run, title, folderId)) {
    is DemoFromRun.Result.Published ->
        t("Copied to Public", "已复制到公众媒体")
    is DemoFromRun.Result.Refused -> when (result.code) {
        "demo_source_not_ready", "demo_source_recording" ->
            t("Still uploading. Try again later.", "仍在上传，请稍后再试。")
        "demo_source_retiring", "demo_source_unavailable",
        "demo_source_unsupported", "demo_not_verified" ->
            t("This video can't be copied to Public.", "这段视频无法复制到公众媒体。")
        else -> t("Could not copy. Try again.", "未能复制，请重试。")
    }
    else ->
        t("Could not copy. Try again.", "未能复制，请重试。")
}
