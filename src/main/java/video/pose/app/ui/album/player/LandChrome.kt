package video.pose.app.ui.album.player

/** 横屏 chrome 形态:
 *  * [BARS] — 常驻上下两道栏
 *  * [EDITOR] — 画面操作模式
 *  * [LEGACY_FULL] — 兼容回退的全量形态
 *  * [PAGE] — 演示页 */
enum class LandChrome { BARS, EDITOR, LEGACY_FULL, PAGE }

internal fun landToolsAllowed(chrome: LandChrome): Boolean =
    chrome == LandChrome.BARS || chrome == LandChrome.PAGE
