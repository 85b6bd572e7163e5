package video.pose.app

/**
 * Gives the current pairing surface, if there is one, an opportunity to run.
 */
suspend fun AppGraph.opportunityPairing() {
    // Does nothing while no pairing surface is set.
    _pairing.value?.opportunity()
}
