package video.pose.core.command

import video.pose.core.camera.CameraCore

/**
 * The doorway between the command leg and the camera subsystem.
 */
interface CommandExecutor {
    /**
     * Carry out the command and return the resulting receipt.
     *
     * Throws [CameraCore.CommandRefused] when the camera refuses the command.
     */
    @Throws(CameraCore.CommandRefused::class)
    suspend fun execute(record: ControlCommandRecord): ExecutionReceipt
}
