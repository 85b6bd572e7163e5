package video.pose.app.media.originals

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// follows the live transfer conditions while enabled, otherwise emits null
private suspend fun FlowCollector<TransferConditions?>.conditionsFlatMap(
    m: OriginalsMount,
    enabled: Boolean,
) { if (enabled) emitAll(TransferPolicy.conditions(m.context)) else emitAll(flowOf(null)) }
