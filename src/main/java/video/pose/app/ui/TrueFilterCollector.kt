/*
 * Passes true values on to the downstream collector. False values are dropped without emitting.
 */
package video.pose.app.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * 只把 true 继续交给下游。
 */
internal class TrueFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
