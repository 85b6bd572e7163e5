/*
 * Supplies the composer's user-facing messages, each built through `t` from an English and a
 * Chinese string.
 */
package video.pose.app.ui.album.player.comments

import video.pose.app.ui.t

interface ComposerWords {
    /**
     * `seekFailed`, `startFailed`, `notSent`, `saveFailed`, `tooLong` and `stillSaving` have no
     * default, so every implementation must supply them.
     */
    val seekFailed: String
    val startFailed: String
    /**
     * These drawing and recording messages are default getters, so `t` runs on every read instead
     * of the text being stored once; implementations may override them.
     */
    val drawNeedsNoTake get() = t("Remove the voice comment to draw", "请先移除语音评论再绘图")
    val micNeedsNoDrawing get() = t("Remove the drawing to record", "请先移除绘图再录音")
    val drawingOpen get() = t("Finish or cancel the drawing first", "请先完成或取消绘图")
    val drawWaitsForTake get() = t("This comment's recording is still saving. Wait for it or discard it to draw.", "这条评论的录音仍在保存。请等待或丢弃后再绘图")
    val drawFrameUnavailable get() = t("This comment's frame is not available. Try again.", "无法显示这条评论的画面，请重试")
    val drawNotReady get() = t("Go back to this comment's frame to finish", "请回到这条评论的画面再完成")
    val drawNotAttached get() = t("The drawing could not be added to this comment", "绘图无法添加到这条评论")
    val drawDraftExists get() = t("Another comment is in progress. Cancel this drawing to go back to it.", "另一条评论正在编辑。请取消此绘图后返回")
    val notSent: String
    val saveFailed: String
    val tooLong: String
    val stillSaving: String

    /**
     * The standard implementation fills in only the six abstract messages and keeps the
     * interface's defaults for the drawing messages.
     */
    object Default : ComposerWords {
        override val seekFailed get() = t("Could not go back to this frame. Try again.", "无法回到这一帧，请重试")
        override val startFailed get() = t("Could not start. Try again.", "未能开始，请重试")
        override val notSent get() = t("Not sent. Try again.", "未发送，请重试")
        override val saveFailed get() = t("Could not save", "未能保存")
        override val tooLong get() = t("This comment is too long", "评论太长")
        override val stillSaving get() = t("Recording unavailable", "录音暂不可用")
    }
}
