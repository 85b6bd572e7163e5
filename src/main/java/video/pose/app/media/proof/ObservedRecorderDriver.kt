/*
 * Brackets the start, stop and emergency-stop calls of a camera recorder driver with log entries:
 * one before the delegate call with false and one after it with true. A missing true entry
 * therefore marks a call that did not return normally. probeSensor passes through unlogged.
 */
package video.pose.app.media.proof

import video.pose.core.interval.CameraRecorderDriver
import video.pose.core.interval.RecorderStartPermit
import video.pose.core.interval.SensorProbe

/** 任意 driver 実装の契約呼出しを前後で境界ログ化する。 */
class ObservedRecorderDriver(
    private val delegate: CameraRecorderDriver,
    private val log: ProofEventLog,
) : CameraRecorderDriver {
    override fun requestStart(executionId: Long, permit: RecorderStartPermit) {
        log.onDriverCall("requestStart", executionId, false)
        delegate.requestStart(executionId, permit)
        log.onDriverCall("requestStart", executionId, true)
    }

    override fun requestStop(executionId: Long) {
        log.onDriverCall("requestStop", executionId, false)
        delegate.requestStop(executionId)
        log.onDriverCall("requestStop", executionId, true)
    }

    override fun emergencyStop() {
        log.onDriverCall("emergencyStop", null, false)
        delegate.emergencyStop()
        log.onDriverCall("emergencyStop", null, true)
    }

    override fun probeSensor(): SensorProbe = delegate.probeSensor()
}
