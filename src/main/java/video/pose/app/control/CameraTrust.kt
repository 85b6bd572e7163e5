/*
 * Declares the per-peer checks a camera trust source answers: authentication, permission for
 * terminal and new work, the new-work epoch and withdrawal, and refusal reasons for starting
 * intervals or preview leases.
 */
package video.pose.app.control

import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.PreviewLease

interface CameraTrust {
    val version: Long
    fun authenticates(peer: String): Boolean
    fun terminalAllowed(peer: String): Boolean
    fun newWorkAllowed(peer: String): Boolean
    fun newWorkEpoch(peer: String): Long?
    fun newWorkWithdrawn(peer: String): Boolean
    fun startRefusal(interval: IntervalExecution): String?
    fun previewStartRefusal(lease: PreviewLease): String?
}
