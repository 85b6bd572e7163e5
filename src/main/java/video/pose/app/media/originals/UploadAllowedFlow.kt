package video.pose.app.media.originals

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// maps transfer conditions to the upload gate value
private class UploadAllowedFlow(
    private val upstream: Flow<TransferConditions?>,
) : Flow<Boolean> { override suspend fun collect(collector: FlowCollector<Boolean>) { upstream.collect(UploadAllowedCollector(collector)) } }
