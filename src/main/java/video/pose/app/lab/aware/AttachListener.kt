package video.pose.app.lab.aware

/** Callbacks for the outcome of an attach attempt. */
interface AttachListener {
    fun onAttached(session: LabAttachSession)

    /**
     * No cause is passed; only the failure itself is reported.
     */
    fun onAttachFailed()
}
