/*
 * Declares the control side of a link to the call process: a caller registers a Listener through
 * connect, then sends commands tagged with a generation, and release and kill come from the
 * inherited CallProcessPort. Most commands and callbacks default to doing nothing. Implementations
 * must still supply join, setMic, connect, disconnect, release and kill, and listeners must supply
 * onSnapshot, onReleased and onDied.
 */
package video.pose.app.calls

import android.os.ParcelFileDescriptor

/** Control link to the call process. */
interface CallProcessLink : CallProcessPort {
  interface Listener {
    fun onSnapshot(snapshot: CallProcessSnapshot)

    fun onRequest(
      generation: Long,
      request: CallRequest,
    ) = Unit

    fun onScreenWanted(generation: Long) = Unit

    fun onCapabilityReleased(
      generation: Long,
      capability: Capability,
      revision: Long,
    ) = Unit

    fun onCaption(
      generation: Long,
      data: ByteArray,
    ) = Unit

    /**
     * Heartbeat from the call process. Default empty.
     */
    fun onPulse() = Unit

    fun onScreenEnded(
      generation: Long,
      revision: Long,
      note: String,
    ) = Unit

    fun onReleased(generation: Long)

    /**
     * Unlike the other callbacks, onDied carries no generation to match against a join.
     */
    fun onDied()
  }

  /** Generation-fenced control operations. */
  fun join(
    generation: Long,
    grant: CallGrant,
    micRevision: Long,
  )

  fun setMic(
    generation: Long,
    on: Boolean,
    revision: Long,
  )

  fun renew(
    generation: Long,
    grant: CallGrant,
  ) = Unit

  fun setCaptionBot(
    generation: Long,
    uid: Int,
  ) = Unit

  fun setCamera(
    generation: Long,
    on: Boolean,
    revision: Long,
    front: Boolean,
  ) = Unit

  fun switchCamera(generation: Long) = Unit

  fun cameraControl(
    generation: Long,
    kind: Int,
    x: Float,
    y: Float,
  ) = Unit

  fun budget(
    generation: Long,
    maxVideo: Int,
    big: Int?,
  ) = Unit

  fun screenStart(
    generation: Long,
    revision: Long,
    grant: CallGrant,
  ) = Unit

  fun screenRenew(
    generation: Long,
    revision: Long,
    grant: CallGrant,
  ) = Unit

  fun screenStop(
    generation: Long,
    revision: Long,
  ) = Unit

  /**
   * Unlike the other commands here, roster carries no generation value.
   */
  fun roster(roster: CallRoster) = Unit

  fun renderTarget(
    generation: Long,
    target: CallRenderTarget,
  ) = Unit

  fun micTap(
    generation: Long,
    id: Int,
    sink: ParcelFileDescriptor?,
  ) {
    // The default still closes the passed descriptor, so an implementation that ignores mic taps
    // does not leave it open.
    sink?.close()
  }

  fun connect(listener: Listener)

  fun disconnect()
}
