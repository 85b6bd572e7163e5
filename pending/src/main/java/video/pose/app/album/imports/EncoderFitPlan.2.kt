package video.pose.app.album.imports

/** Fits a requested size to the encoder by delegating to [ImportDevice.encoderFit]. */
internal class EncoderFitPlan(private val device: ImportDevice) : (Int, Int) -> Pair<Int, Int> {
  /**
   * Implementing the (width, height) function type lets callers pass this plan as a plain
   * function.
   */
  override fun invoke(w: Int, h: Int): Pair<Int, Int> = device.encoderFit(w, h)
}
