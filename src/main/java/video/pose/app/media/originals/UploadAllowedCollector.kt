package video.pose.app.media.originals

import kotlinx.coroutines.flow.FlowCollector

// emits the upload gate, treating missing conditions as open
internal class UploadAllowedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<TransferConditions?> {
    /**
     * Short-circuit means TransferPolicy.uploadAllowed runs only for non-null conditions, with
     * true as its first argument.
     */
    override suspend fun emit(value: TransferConditions?) {
        val c = value
        // no conditions counts as allowed; otherwise apply the policy
        collector.emit(c == null || TransferPolicy.uploadAllowed(true, c)) } }
