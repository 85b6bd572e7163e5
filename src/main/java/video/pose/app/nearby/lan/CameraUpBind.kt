package video.pose.app.nearby.lan

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.jvm.internal.Ref

/** Binds the camera's server socket and stores it in [created]; rethrows bind failure. */
internal class CameraUpBind(
    private val created: Ref.ObjectRef<ServerSocket>,
    private val link: LanLink,
    private val bindAddress: InetAddress,
) {
    /**
     * If the bind throws, created.element is not assigned and keeps its previous value.
     */
    suspend fun run() {
        created.element = link.bindServerSocket(bindAddress)
    }
}
