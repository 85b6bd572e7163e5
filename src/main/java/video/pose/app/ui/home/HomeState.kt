/*
 * One immutable value holds the home screen's state. Every property has a default, so a bare
 * HomeState() starts with both faces at Face.Loading, button at RecordAction.NONE, empty lists and
 * nulls elsewhere. The armed extension simply reads background.armed.
 */
package video.pose.app.ui.home

import video.pose.app.rider.RiderControl

/**
 * As a data class, it is changed through copy, and two states are equal only when all fields
 * match.
 */
data class HomeState(
    val headline: Face = Face.Loading,
    val remote: Face = Face.Loading,
    val local: Face.ThisCamera? = null,
    val button: RecordAction = RecordAction.NONE,
    val hint: Face? = null,
    val canStopWaiting: Boolean = false,
    val phones: List<PhoneRow> = emptyList(),
    val attention: List<Attention> = emptyList(),
    val replay: ReplayTile? = null,
    val refusal: RiderControl.Refusal? = null,
    val background: BackgroundCamera = BackgroundCamera(),
    val waitingFor: List<String> = emptyList(),
    val preparing: List<String> = emptyList(),
    val recordingSummary: String? = null,
    val pendingUploads: Long? = null,
    val localLinkWarning: LocalLinkWarning? = null,
    /** Seconds left before the start; null while none runs. */
    val countdown: Int? = null,
)

/** Whether this phone stands by as a background camera. */
val HomeState.armed: Boolean get() = background.armed
