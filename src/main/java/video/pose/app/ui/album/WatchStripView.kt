package video.pose.app.ui.album

/**
 * 一条 strip：一句短语 + 一个可点动作，外加可选的第二条信号。
 */
data class WatchStripView(
    /** 完整一行文案。 */
    val line: String,
    /** 可空的动作文案。 */
    val action: String?,
    /** 主动作的类型。 */
    val kind: StripAction,
    /** 这整条信号方向错。 */
    val destructive: Boolean = false,
    /** 第二条独立信号，null = 没有。 */
    val secondary: String? = null,
    /** 第二条信号自己的动作类型。没有就是 NONE。 */
    val secondaryKind: StripAction = StripAction.NONE,
)
