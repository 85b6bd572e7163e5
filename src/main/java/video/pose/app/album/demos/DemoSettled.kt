package video.pose.app.album.demos

/** True once [demoId] has a held row whose status is no longer [DemoCopyStatus.DOWNLOADING]. */
internal fun isDemoSettled(held: Map<String, DemoCopyRow>, demoId: String): Boolean =
    held[demoId]?.copyStatus.let { it != null && it != DemoCopyStatus.DOWNLOADING }
