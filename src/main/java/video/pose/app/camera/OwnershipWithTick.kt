package video.pose.app.camera

/** Pairs the ownership inputs with the tick. */
fun ownershipWithTick(
    owned: Triple<Boolean, CaptureController.ViewfinderPhase, Boolean>,
    tick: Long,
): Pair<Triple<Boolean, CaptureController.ViewfinderPhase, Boolean>, Long> = owned to tick
