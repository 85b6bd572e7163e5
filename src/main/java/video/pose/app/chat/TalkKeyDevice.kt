/*
 * Decides whether a key event came from a built-in, non-virtual input device, which needs API
 * level 29 or higher.
 */
package video.pose.app.chat

import android.os.Build
import android.view.KeyEvent

internal fun keyTalkAvailable(sdk: Int): Boolean = sdk >= 29

internal fun isInternalTalkDevice(sdk: Int, external: Boolean?, virtual: Boolean): Boolean =
    keyTalkAvailable(sdk) && external == false && !virtual

/**
 * The outer SDK check guards the API 29 device properties, and a missing device or a null
 * isExternal gives false.
 */
internal fun KeyEvent.fromInternalTalkDevice(): Boolean =
    Build.VERSION.SDK_INT >= 29 &&
        device?.let { device ->
            isInternalTalkDevice(
                sdk = Build.VERSION.SDK_INT,
                external = device.isExternal,
                virtual = device.isVirtual,
            )
        } == true
