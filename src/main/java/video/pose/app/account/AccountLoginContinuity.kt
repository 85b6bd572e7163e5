/*
 * Keeps login jobs persisted in private shared preferences, each tagged with a token that is
 * unique to this instance, and links them to identity changes of a bound AccountStore. bind
 * records the starting identity and, on each change, notes the old-to-new transition and drops any
 * authorization. begin, retain and settle move a job through the store. prepare then checks the
 * job, its receipt and the remembered principal against the current identity and transition
 * history before it records an authorization. The validators check that authorization under
 * AccountCommitFence.monitor, and retire clears it.
 */
package video.pose.app.account

import android.content.Context
import video.pose.app.chat.state.AccountCommitFence
import video.pose.app.chat.state.AccountIdentity
import java.util.UUID

/**
 * Process-owned bridge between a committed server merge and local authority promotion.
 */
internal class AccountLoginContinuity(context: Context) {
    /**
     * A new token for each instance; prepare compares it with a job's saved token to tell whether
     * the job began in this instance or in an earlier one.
     */
    private val processToken = UUID.randomUUID().toString()
    private val jobs = AccountLoginContinuityStore(
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE),
        processToken,
    )
    /**
     * A cached answer for lock-free readers, refreshed by begin, hasPending and settle.
     */
    @Volatile internal var pendingKnown: Boolean = jobs.hasPending(); private set
    private var account: AccountStore? = null
    private var initialIdentity: AccountIdentity? = null
    private var previous: AccountIdentity? = null
    private var transitionsObserved = 0
    /**
     * Maps each earlier identity to the one that replaced it; if the same identity appears twice,
     * the later transition overwrites the first.
     */
    private val transitions = hashMapOf<AccountIdentity, AccountIdentity>()
    private var authenticated: Pair<AccountServerPrincipal, Long>? = null
    private var authorization: Authorization? = null

    /**
     * Repeating a call with the same store returns early. A different store fails the check. The
     * listener is registered only on the first bind.
     */
    internal fun bind(store: AccountStore) {
        synchronized(AccountCommitFence.monitor) {
            check(account == null || account === store)
            if (account != null) return
            account = store
            previous = identity()
            initialIdentity = previous
            store.onIdentityChanged {
                val next = identity()
                transitionsObserved++
                previous?.let { old -> next?.let { transitions[old] = it } }
                previous = next
                // Any identity change drops authentication and authorization, so a merge prepared
                // earlier stops validating until prepare succeeds again.
                authenticated = null
                authorization = null
            }
        }
    }

    /**
     * Returns null when no store is bound or the state is not Bound.
     */
    private fun identity(): AccountIdentity? {
        val store = account ?: return null
        val accountId = (store.state.value as? AccountState.Bound)?.accountId
            ?: return null
        return AccountIdentity(accountId, store.identityEpoch.value)
    }

    /**
     * Throws "login pending" when the store refuses to begin, for example while another job is
     * held.
     */
    internal fun begin(
        source: AccountServerPrincipal,
        epoch: Long,
        target: LoginTarget,
        method: String,
    ): PendingAccountLogin = checkNotNull(jobs.begin(source, epoch, target, method)) { "login pending" }
        .also { pendingKnown = jobs.hasPending() }

    internal fun hasPending(): Boolean = jobs.hasPending().also { pendingKnown = it }
    internal fun pending(device: String): List<PendingAccountLogin> = jobs.pending(device)

    internal fun retain(
        job: PendingAccountLogin,
        receipt: AccountContinuityReceipt,
    ): PendingAccountLogin = checkNotNull(jobs.retainReceipt(job, receipt)) { "receipt" }

    /**
     * If the store fails to settle, pendingKnown stays true, because the job may still be stored.
     */
    internal fun settle(job: PendingAccountLogin): Boolean =
        jobs.settle(job).also { pendingKnown = if (it) jobs.hasPending() else true }

    internal fun prepare(
        job: PendingAccountLogin,
        destination: AccountServerPrincipal,
        targetEpoch: Long,
        resolved: Boolean = false,
    ): AuthenticatedAnonymousMerge? {
        // Each check returns null on failure, and no authorization is recorded until all of them
        // pass.
        val held = jobs.load(job.source) ?: return null
        if (held != job || held.receipt == null) return null
        // The principal is saved first and then read back, so a value that failed to persist is
        // rejected.
        if (!jobs.rememberPrincipal(destination)) return null
        val saved = jobs.principal() ?: return null
        if (saved != destination) return null

        val receipt = held.receipt
        // The destination must match the receipt's target device, account and binding version
        // exactly.
        if (destination != AccountServerPrincipal(
                receipt.deviceId,
                receipt.toAccountId,
                receipt.toBindingVersion,
            )) return null
        // A job from another instance passes this step only when the caller sets resolved.
        val proof = held.processToken == processToken || resolved
        if (!proof) return null

        val merge = AuthenticatedAnonymousMerge(receipt, held.fromIdentityEpoch, targetEpoch)
        synchronized(AccountCommitFence.monitor) {
            // The local identity must already be the destination at targetEpoch.
            if (identity() != AccountIdentity(destination.accountId, targetEpoch)) return null
            // A job begun in this instance also needs an observed transition from its source
            // identity to the destination.
            if (
                held.processToken == processToken &&
                transitions[AccountIdentity(held.source.accountId, held.fromIdentityEpoch)] !=
                    AccountIdentity(destination.accountId, targetEpoch)
            ) return null
            // Example: this instance started as (source, 0), saw exactly one change, to
            // (destination, 1), and targetEpoch is 1.
            val recoveredLocalSource =
                held.processToken != processToken &&
                    initialIdentity == AccountIdentity(held.source.accountId, 0L) &&
                    transitionsObserved == 1 &&
                    targetEpoch == 1L &&
                    transitions[AccountIdentity(held.source.accountId, 0L)] ==
                    AccountIdentity(destination.accountId, 1L)
            // The instance started already bound to the destination at epoch 0 and has seen no
            // changes.
            val alreadyAuthenticatedIdentity =
                initialIdentity == AccountIdentity(destination.accountId, 0L) &&
                    transitionsObserved == 0 &&
                    targetEpoch == 0L
            // A job from another instance needs one of the two cases above; resolved alone is not
            // enough.
            if (held.processToken != processToken &&
                !recoveredLocalSource &&
                !alreadyAuthenticatedIdentity
            ) return null
            authenticated = destination to targetEpoch
            authorization = Authorization(held, merge, destination, recoveredLocalSource)
        }
        return merge
    }

    /**
     * The source principal is rebuilt from the receipt's from-fields and must equal the job's
     * saved source. The current identity must still be the receipt's target at the merge's epoch.
     */
    fun validateContinuity(merge: AuthenticatedAnonymousMerge): Boolean =
        synchronized(AccountCommitFence.monitor) {
            val authority = authorization
            authority != null &&
                authority.merge == merge &&
                authority.job.receipt == merge.receipt &&
                authority.job.source == AccountServerPrincipal(
                    merge.receipt.deviceId,
                    merge.receipt.fromAccountId,
                    merge.receipt.fromBindingVersion,
                ) &&
                authority.job.fromIdentityEpoch == merge.fromIdentityEpoch &&
                authenticated == authority.destination to merge.toIdentityEpoch &&
                identity() == AccountIdentity(
                    merge.receipt.toAccountId,
                    merge.toIdentityEpoch,
                )
        }

    /**
     * Validates a merge whose login was begun by an earlier process.
     */
    fun validateRecoveredContinuity(merge: AuthenticatedAnonymousMerge): Boolean =
        synchronized(AccountCommitFence.monitor) {
            // Besides the general checks, this requires the recovered single-transition case, from
            // epoch 0 to epoch 1. The nested lock on the same monitor is reentrant on the JVM.
            validateContinuity(merge) &&
                authorization?.recoveredLocalSource == true &&
                transitionsObserved == 1 &&
                initialIdentity == AccountIdentity(merge.receipt.fromAccountId, 0L) &&
                merge.toIdentityEpoch == 1L
        }

    /**
     * Clears state only for the matching merge, so retiring an older merge leaves a newer
     * authorization in place.
     */
    internal fun retire(merge: AuthenticatedAnonymousMerge) = synchronized(AccountCommitFence.monitor) {
        if (authorization?.merge == merge) {
            authorization = null
            authenticated = null
        }
    }

    private data class Authorization(
        val job: PendingAccountLogin,
        val merge: AuthenticatedAnonymousMerge,
        val destination: AccountServerPrincipal,
        val recoveredLocalSource: Boolean,
    )

    companion object { const val FILE = "pose-account-login-continuity-v1" }
}
