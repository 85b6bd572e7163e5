/*
 * A suspend function taking two strings whose body does nothing.
 */
package video.pose.core.command

private class ControlPlaneStateMessageLambda : suspend (String, String) -> Unit { override suspend fun invoke(value: String, value2: String) {} }
