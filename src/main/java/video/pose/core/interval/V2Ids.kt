/*
 * Checks ids against 1 to 64 letters, digits or _ . : - and checks text as non-blank with at most
 * 128 characters.
 */
package video.pose.core.interval

object V2Ids {
    private val ID_PATTERN = Regex("^[A-Za-z0-9_.:-]{1,64}$")

    fun isValidId(id: String): Boolean = ID_PATTERN.matches(id)

    fun isValidText(value: String): Boolean = value.isNotBlank() && value.length <= 128
}
