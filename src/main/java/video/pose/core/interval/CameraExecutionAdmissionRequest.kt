/*
 * Snapshots a request to admit a camera execution change and checks that its scope is consistent
 * before anyone reads it. Each collection argument is copied into an unmodifiable list. Run,
 * preview and meeting entries are then merged into one member list and one receiver map, keyed by
 * `CaptureDemandId`. The init block rejects negative counts. It also rejects a complete scope
 * whose counts do not match the demand or exceed the caps, and an incomplete scope that carries
 * any entries.
 */
package video.pose.core.interval

/**
 * A request to admit a camera execution change. A complete scope carries its
 * demand, previews and meetings; an incomplete scope carries none of them.
 */
class CameraExecutionAdmissionRequest(
    val operation: CameraExecutionAdmissionOperation,
    val state: CameraState,
    val instant: CameraInstant,
    val executionId: Long,
    val selection: CaptureSelection?,
    val nextSettings: CameraSettings?,
    demand: Collection<CameraExecutionDemand>,
    members: Collection<RunKey>,
    admittedMembers: Collection<RunKey>,
    val scopedDemandCount: Int,
    val scopedRiderCount: Int,
    val scopeComplete: Boolean,
    previews: Collection<CameraPreviewDemand> = emptyList(),
    previewMembers: Collection<PreviewKey> = emptyList(),
    admittedPreviewMembers: Collection<PreviewKey> = emptyList(),
    meetings: Collection<MeetingPublishLease> = emptyList(),
    meetingMembers: Collection<MeetingPublishKey> = emptyList(),
) {
    /**
     * Each copy is taken when the object is built, so later changes to the caller's collections do
     * not reach this request.
     */
    val demand = demand.admissionCopy()
    val members = members.admissionCopy()
    val admittedMembers = admittedMembers.admissionCopy()
    val previews = previews.admissionCopy()
    val previewMembers = previewMembers.admissionCopy()
    val admittedPreviewMembers = admittedPreviewMembers.admissionCopy()
    val meetings = meetings.admissionCopy()
    val meetingMembers = meetingMembers.admissionCopy()
    /**
     * `this.` selects the copied properties rather than the constructor parameters. Runs come
     * first, then previews, then meetings.
     */
    val captureMembers = this.members.map(CaptureDemandId::Run) +
        this.previewMembers.map(CaptureDemandId::Preview) +
        this.meetingMembers.map(CaptureDemandId::Meeting)
    /**
     * Within one kind, a repeated key keeps the receiver of its last entry.
     */
    val captureReceivers = this.demand.associate { CaptureDemandId.Run(it.key) to it.receiver } +
        this.previews.associate { CaptureDemandId.Preview(it.key) to it.receiver } +
        this.meetings.associate { CaptureDemandId.Meeting(it.key) to it.receiver }
    init {
        require(scopedDemandCount >= 0 && scopedRiderCount >= 0)
        // For example, a complete scope with 2 demands, 1 preview and no meetings needs
        // `scopedDemandCount` of 3. Member lists are not counted, and the rider count is only
        // capped.
        require(
            if (scopeComplete)
                scopedDemandCount == demand.size + previews.size + meetings.size &&
                    scopedDemandCount <= MAX_INTERVALS && scopedRiderCount <= MAX_RIDERS
            else
                demand.isEmpty() && members.isEmpty() &&
                    admittedMembers.isEmpty() && previews.isEmpty() &&
                    previewMembers.isEmpty() && admittedPreviewMembers.isEmpty() &&
                    meetings.isEmpty() && meetingMembers.isEmpty()
        )
    }

    companion object {
        const val MAX_INTERVALS = 128
        const val MAX_RIDERS = 32
    }
}

/** A snapshot the caller cannot change afterwards. */
private fun <T> Collection<T>.admissionCopy(): List<T> = java.util.Collections.unmodifiableList(ArrayList(this))
