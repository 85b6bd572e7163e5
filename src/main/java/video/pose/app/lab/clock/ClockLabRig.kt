package video.pose.app.lab.clock

import android.hardware.camera2.CameraAccessException
import java.io.FileNotFoundException

/**
 * A measuring device driven **by elapsed time, not by frames**: the host calls [tick] with the
 * elapsed time, and every fact goes out through the [ClockLabSink] passed to [report].
 */
interface ClockLabRig {
  /** Reset state and start driving the app. */
  @Throws(CameraAccessException::class, FileNotFoundException::class, InterruptedException::class)
  fun start()

  /** Stop driving the app. */
  @Throws(CameraAccessException::class, InterruptedException::class)
  fun stop()

  /** Advance the rig's own clock to [elapsedMs]. */
  @Throws(CameraAccessException::class)
  fun tick(elapsedMs: Long) {}

  /** Emit [ClockLabRecord]s for the given [outcome] via [sink]. */
  fun report(sink: ClockLabSink, outcome: String) {}

  /** Full teardown. */
  @Throws(InterruptedException::class)
  fun release()
}
