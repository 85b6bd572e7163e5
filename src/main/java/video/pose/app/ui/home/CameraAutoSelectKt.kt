@file:JvmName("CameraAutoSelectKt")

package video.pose.app.ui.home

/**
 * Whether auto-selection may run now: the state is readable, nothing is busy,
 * unresolved or outstanding, and no stop is in progress or awaited.
 */
internal fun autoSelectIdle(
    state: HomeState,
    runUnresolved: Boolean,
    outstanding: Boolean,
    readable: Boolean,
    busy: Boolean,
): Boolean = readable && !busy && !runUnresolved && !outstanding &&
    !stopping(state.button) && !state.canStopWaiting
