package video.pose.app

/** Run one pairing opportunity. No pairing surface = nothing to do. */
class PairingWakeStep(private val graph: AppGraph) {
    suspend operator fun invoke() {
        // Reads the current value once; a surface set later is not run.
        graph._pairing.value?.opportunity()
    }
}
