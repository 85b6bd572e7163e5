/*
 * Adapts a GattClientLink into a suspend function of a coroutine scope that opens the link with
 * the given Context.
 */
package video.pose.app.nearby.ble

import android.content.Context
import kotlinx.coroutines.CoroutineScope

private class ConnectOpened(
    private val link: GattClientLink,
    private val context: Context,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        link.open(context)
        // True comes back whenever open returns normally, so a failure reaches the caller only as
        // an exception.
        return true
    }
}
