package video.pose.app.album.review

import video.pose.app.chat.state.AccountCommitFence

/**
 * Runs [invalidate] only while [admission] still belongs to the refused principal and is still the current one.
 */
public fun invalidateRefusedPrincipal(refused: ReviewChannelScope, admission: ReviewAdmission?, current: () -> ReviewAdmission?, invalidate: () -> Unit): Boolean {
    synchronized(AccountCommitFence.monitor) {
        // A null admission or a throwing current gives false; invalidate runs only when true,
        // inside the lock.
        return (admission?.let { candidate -> candidate.principal == refused.principal && runCatching(current).getOrNull() == candidate } == true).also { invalidate.takeIf { _ -> it }?.invoke() }
    }
}
