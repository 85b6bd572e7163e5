/*
 * A suspend function taking a string that always returns null.
 */
package video.pose.core.command

private class ControlPlaneSealKeyLambda : suspend (String) -> Any? { override suspend fun invoke(value: String) = null }
