package video.pose.app.lab.aware

import kotlin.jvm.internal.Ref

/**
 * Waits on engine events, never picking one, until a [LabFailure] ends the
 * wait; then records it in [lost] and releases the socket so the watched work
 * stops too.
 */
internal suspend fun AwareLabEngine.watcher(
  lost: Ref.ObjectRef<LabFailure?>,
  owned: OwnedSet,
) {
  // Only LabFailure is caught; cancellation and other errors pass through.
  try {
    await { null as Unit? }
  } catch (f: LabFailure) {
    // Recorded before the socket is released, so stopped work can read it.
    lost.element = f
    owned.release(Res.SOCKET)
  }
}
