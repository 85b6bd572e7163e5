package video.pose.app.album

/** Name, color and icon shown for a phone. */
data class PhoneIdentity(
    val name: String = "",
    val color: String? = null,
    val icon: String? = null
) {
    /**
     * Whitespace-only names count as unset, so such an identity is default.
     */
    val isDefault: Boolean get() = name.isBlank() && color == null && icon == null
}
