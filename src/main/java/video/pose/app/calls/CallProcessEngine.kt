package video.pose.app.calls

/**
 * Media engine behind a call process; most members default to no-ops.
 */
interface CallProcessEngine {
  /**
   * onConnection, onRemoteUsers and onError have no default, so every listener must handle them.
   * The other callbacks may be left as no-ops.
   */
  interface Listener {
    fun onConnection(state: String)

    fun onRemoteUsers(count: Int)

    fun onRemote(users: List<RemoteAudio>) = Unit

    fun onRemoteVideo(videos: List<RemoteVideo>) = Unit

    fun onCameraShape(portrait: Boolean) = Unit

    fun onCaption(data: ByteArray) = Unit

    /**
     * failed defaults to false, so a plain state change can be reported without it.
     */
    fun onCapture(
      capability: Capability,
      state: String,
      failed: Boolean = false,
    ) = Unit

    fun onNotice(code: String) = Unit

    fun onError(code: String)
  }

  companion object {
    const val LOCAL_UID = 0
  }

  /**
   * Starts media and reports connection/remote-user facts to [listener].
   */
  fun join(
    grant: CallGrant,
    mic: Boolean,
    listener: Listener,
  )

  /**
   * Updates microphone capture without tearing down the call.
   */
  fun setMic(on: Boolean)

  /**
   * Renews the active call's RTC token in place.
   */
  fun renew(grant: CallGrant) = Unit

  /**
   * Selects the remote user [uid] whose captions are routed.
   */
  fun setCaptionBot(uid: Int) = Unit

  /** By default the unused [sink] is closed. */
  fun setMicTap(
    id: Int,
    sink: PcmSink?,
  ) {
    // A non-null sink passes to the engine. An engine that does not tap the mic must still close
    // it, or the sink stays open.
    sink?.close()
  }

  /**
   * Turns camera capture on or off; [front] selects the facing.
   */
  fun setCamera(
    on: Boolean,
    front: Boolean,
  ) = Unit

  /**
   * Flips the active camera in place. Returns whether the engine owned a camera to flip.
   */
  fun switchCamera(): Boolean = false

  /**
   * Drives the camera control selected by [kind].
   */
  fun cameraControl(
    kind: Int,
    x: Float,
    y: Float,
  ) = Unit

  /** Tells the engine whether the call screen is expanded (true) or docked. */
  fun setExpanded(expanded: Boolean) = Unit

  /** Sets the camera display shape. */
  fun setPortrait(portrait: Boolean) = Unit

  /** Carries [VideoBudget] to the engine. */
  fun setVideoBudget(budget: VideoBudget) = Unit

  /**
   * Starts screen capture. Returns false if it could not be started.
   */
  fun startScreen(
    projection: ProjectionHandle,
    grant: CallGrant,
  ) = false

  /** Stops screen capture. */
  fun stopScreen() = Unit

  /** Applies a replacement token to the active screen-share channel. */
  fun renewScreen(grant: CallGrant) = Unit

  /** Binds a view to [uid]'s video. */
  fun render(
    uid: Int,
    view: Any?,
  ) = Unit

  /** Releases the engine. */
  fun release()
}
