/*
 * Adapts the pairing owner and the account callbacks to the surface port, sending code and scanner
 * calls straight to the owner. Scan outcomes become bilingual status messages. opportunity()
 * records whether the mailbox reports unknown account requests and kicks membership offers when it
 * does; accountBehind() returns that flag. refreshOffers() rate-limits offer refreshes using a
 * mutex and the time of the last attempt.
 */
package video.pose.app.pairing

import kotlinx.coroutines.sync.Mutex
import video.pose.app.interval.RoomPairingV2Scanner
import video.pose.app.ui.t
import video.pose.core.pairing.PairingV2Role

/** Adapts the pairing owner and the account callbacks to the surface's port. */
internal class ProductionPairingSurfacePort(
    private val owner: ProductionPairingOwner,
    private val accountRefresh: suspend () -> Unit,
    private val nowMs: () -> Long,
    private val inAccount: () -> Boolean,
    private val memberships: suspend () -> Boolean,
) : ProductionPairingSurface.Port {
    /**
     * Written by opportunity() and read by accountBehind(), which may run on different threads.
     */
    @Volatile
    private var behind = false
    /**
     * MIN_VALUE means no attempt yet, so the first call refreshes; the explicit check avoids the
     * overflow that now minus MIN_VALUE would cause.
     */
    @Volatile
    private var attemptedAt = Long.MIN_VALUE
    private val refreshing = Mutex()
    override suspend fun openCode(): String = owner.openHost(PairingV2Role.CAMERA).toUri()
    override suspend fun closeCode() = owner.closeHost()
    override suspend fun openScanner(): Long = owner.openScanner()
    override suspend fun closeScanner(generation: Long) = owner.closeScanner(generation)
    override suspend fun scan(generation: Long, wire: String): String =
        when (val result = owner.scan(generation, wire, PairingV2Role.RIDER)) {
            ProductionPairingOwner.Scan.Stale ->
                t("Scan expired. Scan the current code again.", "二维码已失效，请重新扫描当前的二维码。")
            is ProductionPairingOwner.Scan.Result -> when (result.start) {
                is RoomPairingV2Scanner.Start.Ready ->
                    t("Pairing request saved. Waiting for the other phone.", "配对请求已保存，正在等待另一台手机。")
                RoomPairingV2Scanner.Start.AlreadyCompleted ->
                    t("This request was completed. Checking current pairing.", "此请求已完成，正在检查当前配对。")
                RoomPairingV2Scanner.Start.Invalid ->
                    t("This pairing code is invalid.", "此配对码无效。")
                RoomPairingV2Scanner.Start.Conflict ->
                    t("Pairing request conflicts with saved data.", "配对请求与已保存的数据冲突。")
            }
        }
    override suspend fun opportunity(): String? {
        val step = owner.opportunity() ?: return null
        // Any positive count sets the flag and zero clears it, so it reflects only the latest
        // step.
        behind = step.mailbox.unknownAccountRequests > 0
        if (behind) owner.membershipOffers.kick()
        // A null failure list and an empty one both yield no message.
        return if (step.failures.isNullOrEmpty()) null else
            t("Pairing connection is incomplete. Try again.", "配对连接未完成，请重试。")
    }
    override suspend fun refreshAccount() = accountRefresh()
    // Refreshes offers after a kick, or once the interval (10 s while unknown, 60 s once known) has passed.
    override suspend fun refreshOffers() {
        // A concurrent caller returns at once instead of waiting, so refreshes never overlap.
        if (!refreshing.tryLock()) return
        try {
            val source = owner.membershipOffers
            // Only a RoomMembershipOffers source can report a kick; any other source counts as not
            // kicked.
            val kick = source is RoomMembershipOffers && source.takeKick()
            val now = nowMs()
            val interval = if (source.snapshot().known) 60_000L else 10_000L
            // Example: unknown offers give a 10,000 ms interval, so after an attempt at 5,000 a
            // call at 14,000 skips and one at 15,000 refreshes.
            if (kick || attemptedAt == Long.MIN_VALUE || now - attemptedAt >= interval) {
                // Stamped before refresh(), so a refresh that throws still waits out the interval.
                attemptedAt = now
                source.refresh()
            }
        } finally { refreshing.unlock() }
    }
    override fun accountBound(): Boolean = inAccount()
    override suspend fun hasMemberships(): Boolean = memberships()
    override fun accountBehind(): Boolean = behind
    override suspend fun unsettled(): Boolean = owner.unsettled()
}
