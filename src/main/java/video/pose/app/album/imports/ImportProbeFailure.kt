package video.pose.app.album.imports

/** A rejected source file; the message is the name of [reason]. */
internal class ImportProbeFailure(val reason: ImportProbeReason, cause: Throwable? = null) : Exception(reason.name, cause)
