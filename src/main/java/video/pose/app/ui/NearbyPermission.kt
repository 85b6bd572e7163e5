/*
 * Chooses the optional runtime permissions needed to download from a nearby phone, based on the
 * platform level, all with one shared bilingual rationale.
 */
package video.pose.app.ui

import android.Manifest
import android.os.Build

/** Nearby Wi-Fi devices on API 33+, location below. */
object NearbyPermission {
    /**
     * This is a getter, not a stored value, so the text is rebuilt on each read.
     */
    private val WHY: String
        get() = t(
            "Download recordings directly from your other phone when it is nearby",
            "其他手机在附近时，直接从它下载录像",
        )

    /**
     * Below API 29 the list is empty, so nothing is requested.
     */
    fun specs(): List<PermissionSpec> = when {
        Build.VERSION.SDK_INT >= 33 -> listOf(
            PermissionSpec(Manifest.permission.NEARBY_WIFI_DEVICES, WHY, required = false),
        )
        // API 31 and 32 request coarse and fine location together.
        Build.VERSION.SDK_INT >= 31 -> listOf(
            PermissionSpec(Manifest.permission.ACCESS_COARSE_LOCATION, WHY, required = false),
            PermissionSpec(Manifest.permission.ACCESS_FINE_LOCATION, WHY, required = false),
        )
        Build.VERSION.SDK_INT >= 29 -> listOf(
            PermissionSpec(Manifest.permission.ACCESS_FINE_LOCATION, WHY, required = false),
        )
        else -> emptyList()
    }
}
