/*
 * Supplies a preview command authorizer that refuses every command.
 */
package video.pose.core.interval

internal object DenyingPreviewCommandAuthorizer : PreviewCommandAuthorizer {
    override suspend fun authorize(command: PreviewCommand, delivery: AuthenticatedDelivery): Boolean = false
}
