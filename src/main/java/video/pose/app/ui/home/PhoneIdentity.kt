package video.pose.app.ui.home

/** 由设备 id 推出自动配色的颜色 key。 */
fun autoColorKey(id: String): String {
    // phoneColorIndex must return an index within PhoneColor.entries, or indexing throws.
    val palette = PhoneColor.entries
    return palette[phoneColorIndex(id)].key
}
