package video.pose.app

/** Period of the recurring background work, in minutes. */
object BackgroundWorkSchedule {
    /**
     * Kept as a Long; 15 minutes gives four runs per hour.
     */
    const val PERIOD_MINUTES = 15L
}
