package video.pose.app.media.originals

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// maps transfer conditions to the conversion gate value
private class ConversionAllowedFlow(
    private val upstream: Flow<TransferConditions?>,
) : Flow<Boolean> { override suspend fun collect(collector: FlowCollector<Boolean>) { upstream.collect(ConversionAllowedCollector(collector)) } }
