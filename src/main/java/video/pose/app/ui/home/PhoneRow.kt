package video.pose.app.ui.home

/** 设备列表中一行的显示数据。 */
data class PhoneRow(
    val id: String,
    val name: String,
    val model: String?,
    val selected: Boolean,
    val available: Boolean,
    val link: Link,
    val badge: Badge? = null,
    /** 对端电量百分比；null = 未知。 */
    val batteryPercent: Int? = null,
    /** 最近有通信。 */
    val recentlyActive: Boolean = false,
    /** 录制状态文本；null = 无。 */
    val recordingStatus: String? = null,
    /** 已与账户配对。 */
    val accountPaired: Boolean = false,
    /** 颜色标注 key；null = 自动配色（见 [autoColorKey]）。 */
    val colorKey: String? = null,
    /** 图标标注 key（见 [PhoneIcon.key]）。 */
    val iconKey: String? = null,
    /** 本地已信任。 */
    val locallyTrusted: Boolean = false,
    /** 属于当前群组。 */
    val inGroup: Boolean = false,
    /** 有未完成的录制 / 录完待上传。 */
    val unfinishedRun: Boolean = false,
    val awaitingUpload: Boolean = false,
    /** 对端为浏览器。 */
    val browser: Boolean = false,
    /** The phone's own recording clocks; null while not known. */
    val recordingMs: Long? = null,
    val remainingMs: Long? = null,
)
