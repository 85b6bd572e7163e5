package video.pose.app.calls

/**
 * Owner recording toggle: requests the opposite of the desired state at the
 * current revision. On success the returned recording is adopted into the
 * session snapshot; a refusal applies and refreshes the snapshot it carries
 * (or hints the store when it has none); offline shows a failure toast.
 */
internal suspend fun CallController.applyRecording(snapshot: Recording, session: CallSession) {
    when (val r = remote.setRecording(session.callId, !snapshot.desiredEnabled, snapshot.revision)) {
        is CallReply.Ok -> _session.value = _session.value?.let {
            it.copy(snapshot = it.snapshot?.copy(recording = r.value.recording))
        }
        is CallReply.Refused -> {
            val current = r.snapshot
            if (current != null) {
                store.apply(current)
                refresh(current)
            } else {
                store.hint()
            }
        }
        CallReply.Offline -> _events.tryEmit(CallEvent.Toast(ToastKey.FAILED))
    }
}
