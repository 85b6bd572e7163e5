/*
 * Holds the L2CAP PSM bounds and the minimum API level, with checks for a valid PSM and for
 * platform support.
 */
package video.pose.app.nearby.ble

import android.os.Build

object L2cap {
    const val MIN_PSM = 128
    const val MAX_PSM = 255
    const val MIN_API = 29

    /**
     * Both bounds are inclusive, so 128 and 255 pass while 127 and 256 fail.
     */
    fun validPsm(psm: Int): Boolean = psm in MIN_PSM..MAX_PSM

    fun available(apiLevel: Int = Build.VERSION.SDK_INT): Boolean =
        apiLevel >= MIN_API
}
