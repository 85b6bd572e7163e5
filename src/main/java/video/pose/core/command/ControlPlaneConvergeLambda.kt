/*
 * A suspend function taking a leg and a string whose body does nothing.
 */
package video.pose.core.command

private class ControlPlaneConvergeLambda : suspend (ControlPlane.Leg, String) -> Unit { override suspend fun invoke(leg: ControlPlane.Leg, value: String) {} }
