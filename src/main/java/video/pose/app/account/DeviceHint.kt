package video.pose.app.account

import android.content.Context
import android.provider.Settings

import java.security.MessageDigest

/**
 * A per-app device hint: `sha256(prefix ‖ package ‖ ANDROID_ID)` as hex.
 *
 * Mixing in the package name makes the value differ per app, so two apps' hints can't be joined to the
 * same phone. Returns null when ANDROID_ID is unavailable or is the known-broken value.
 */
object DeviceHint {
    fun hint(context: Context): String? {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return hash(context.packageName, androidId)
    }

    /** Hex of `sha256(prefix ‖ pkg ‖ androidId)`, or null when there's no usable id.
     *  The fixed prefix keeps this preimage apart from other uses of the same ANDROID_ID. */
    fun hash(packageName: String, androidId: String?): String? {
        // A blank or widely shared ANDROID_ID cannot tell devices apart, so no hint is returned
        // rather than one that many devices would share.
        if (androidId.isNullOrBlank() || androidId == BROKEN_ANDROID_ID) return null
        val digest = MessageDigest.getInstance("SHA-256")
        // The NUL separators keep the boundary between package and id unambiguous, so different
        // pairs cannot concatenate to the same input.
        val bytes = digest.digest("vendor.example/rebind/v1\u0000$packageName\u0000$androidId".toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so 32 SHA-256 bytes give a 64-character
        // string.
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }

    /** An ANDROID_ID value shared by many devices, so it isn't unique — treated as no hint. */
    private const val BROKEN_ANDROID_ID = "9774d56d682e549c"
}
