package video.pose.app.album.threads

/**
 * Thrown when the signed-in principal is no longer the one that started the operation.
 */
class PrincipalChanged : IllegalStateException("principal changed")
