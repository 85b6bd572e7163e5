package video.pose.app.ui.home

/** 设备令牌的显示状态：外环 + 角标。 */
data class PhoneToken(
    val ring: Ring,
    val badge: TokenBadge?,
    /** 电量不足。 */
    val lowBattery: Boolean,
    /** 整枚褪灰显示。 */
    val dimmed: Boolean,
    /** 徽标转圈。 */
    val spinning: Boolean,
)
