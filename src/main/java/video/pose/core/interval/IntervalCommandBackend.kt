/*
 * Suspending backend calls to submit an issuer proof, fetch a command view by key, or page pending
 * ones.
 */
package video.pose.core.interval

interface IntervalCommandBackend {
    suspend fun submit(proof: IntervalIssuerProof): BackendCommandView
    suspend fun get(key: IntervalCommandKey): BackendCommandView?
    suspend fun pending(after: Long, limit: Int): PendingPage
}
