package video.pose.app.media.originals

import kotlinx.coroutines.flow.FlowCollector

// emits the conversion gate, treating missing conditions as open
internal class ConversionAllowedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<TransferConditions?> {
    /**
     * Smart cast passes a non-null value to conversionAllowed; its first argument is always true
     * here.
     */
    override suspend fun emit(value: TransferConditions?) {
        // no conditions counts as allowed; otherwise apply the policy
        collector.emit(value == null || TransferPolicy.conversionAllowed(true, value)) } }
