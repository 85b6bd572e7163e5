/*
 * A suspend callback taking a command projection whose body does nothing.
 */
package video.pose.core.command

private class ControlPlaneOnSealedCommandLambda : suspend (CommandProjection) -> Unit { override suspend fun invoke(projection: CommandProjection) {} }
