package video.pose.app.ui

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.rider.RiderControl

/**
 * Toggles the cameras in [add], then toggles back those still selected
 * without an answer once the run has not settled in time.
 */
internal suspend fun RecordModeHost.autoAddJob(
  add: List<String>,
  rider: RiderControl,
) {
  try {
    // toSet drops duplicate ids before toggling.
    add.toSet().chooseEach({ rider.view.value.selectedCameraIds }) {
      rider.toggleChoice(it).join()
    }
  } finally {
    // Cleared even when a toggle fails or the job is cancelled, so choosing never stays set.
    autoToggling = false
    setChoosing(false)
  }
  // Wait up to ten seconds for Begin, an unresolved run, or none of the
  // added cameras being selected; on timeout, toggle back the added cameras
  // the rider never touched and that were not accepted.
  val auto = add
  withTimeoutOrNull(10_000L) {
    rider.view.first { view ->
      view.canBegin || view.runUnresolved ||
        auto.none { it in view.selectedCameraIds }
    }
  } ?: run {
    val v = rider.view.value
    val silent =
      auto.filter {
        it in v.selectedCameraIds &&
          !autoSelect.touched(it) &&
          v.opens[it] != RiderControl.Ack.CAMERA_ACCEPTED
      }
    if (
      silent.isNotEmpty() &&
        !choosing() &&
        graph.recordingKeyStart.value == null
    ) {
      setChoosing(true)
      autoToggling = true
      try {
        for (camera in silent) {
          // Read fresh on each pass because every toggle changes the view. Stop at the first
          // camera the rider took over, or once the run is unresolved or can end.
          val nv = rider.view.value
          if (
            nv.runUnresolved ||
              nv.canEnd ||
              camera !in nv.selectedCameraIds ||
              autoSelect.touched(camera)
          ) break
          rider.toggleChoice(camera).join()
        }
      } finally {
        autoToggling = false
        setChoosing(false)
      }
    }
  }
}
