/*
 * Takes a Unit and a time, ignores both, returns Unit.
 */
package video.pose.app

internal class CameraStatusTicker : suspend (Unit, Long) -> Unit {
    override suspend fun invoke(unit: Unit, time: Long) = Unit
}
