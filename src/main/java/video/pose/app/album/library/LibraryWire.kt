package video.pose.app.album.library

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import video.pose.app.album.demos.DemoIds

/**
 * Library wire constants and the rules for scope ids, folder ids and names.
 */
object LibraryWire {

    /** Scope id of the demos library. */
    const val DEMOS = "demos"

    /** Wire version string. */
    const val VERSION = "library-v1"

    /** Maximum folder depth. */
    const val MAX_DEPTH = 6

    /** Maximum name length in code points. */
    const val NAME_MAX = 40

    /** Maximum ops per library batch. */
    const val OPS_MAX = 50

    /** Prefix for copies on the wire. */
    const val COPY_PREFIX = "copy~"

    /**
     * The hyphen sits last in the class, so it is a literal character and not a range.
     */
    private val SCOPE = Regex("^[A-Za-z0-9_.:-]{1,128}$")

    /** 1 to 128 characters of letters, digits and `_.:-`. */
    fun validScope(scope: String): Boolean = SCOPE.matches(scope)

    /** `cat_` or `fld_` followed by 16 lowercase hex characters. */
    private val FOLDER = Regex("^(cat|fld)_[0-9a-f]{16}$")

    /**
     * The cat_ prefix is accepted here, although this object only mints fld_ ids.
     */
    fun validFolderId(id: String): Boolean = FOLDER.matches(id)

    /** `fld_` + 16 lowercase-hex chars from a CSPRNG. */
    fun mintFolderId(): String {
        // 8 bytes give 64 random bits. At two hex characters each, that is the 16 characters
        // FOLDER requires.
        val b = ByteArray(8)
        SecureRandom().nextBytes(b)
        // Formatting a Byte with %02x yields two characters even for negative values, e.g. -1
        // becomes "ff".
        return "fld_" + b.joinToString("") { "%02x".format(it) }
    }

    /** The Recap folder's id for a scope, derived deterministically:
     *  `fld_` + the first 8 bytes of SHA-256 over "sys-meeting-recap:<scope>". */
    fun meetingRecapId(scope: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("sys-meeting-recap:$scope".toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString("") { "%02x".format(it) }
            .let { "fld_$it" }

    /** True for the Recap folder at the root of a scope other than [DEMOS]. */
    fun isMeetingRecap(scope: String, id: String, parentId: String?): Boolean =
        scope != DEMOS && parentId == null && id == meetingRecapId(scope)

    /** New op id. */
    fun mintOpId(): String = DemoIds.mint()

    /** Nonempty, no surrounding whitespace, within [NAME_MAX] code points,
     *  and free of control characters. */
    fun validName(name: String): Boolean =
        name.isNotEmpty() &&
            name == name.trim() &&
            name.codePointCount(0, name.length) <= NAME_MAX &&
            name.none { it.isISOControl() }

    /** Uniqueness key: Unicode NFC, then lowercase in the root locale. */
    fun nameKey(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFC).lowercase(Locale.ROOT)
}
