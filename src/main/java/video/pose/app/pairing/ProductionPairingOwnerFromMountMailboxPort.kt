/*
 * Implements the mailbox port without holding an adapter itself. Each of put, inbox and ack first
 * asks ProductionPairingOwner for an HTTP mailbox adapter, passing the mount, the shared
 * mailboxRef holder and the credential supplier. It then forwards its own arguments to that
 * adapter unchanged. Because mailboxRef is a mutable holder shared with its creator, whatever is
 * stored in it is seen by all three methods.
 */
package video.pose.app.pairing

import kotlin.jvm.internal.Ref

import video.pose.app.interval.HttpV2PairingMailbox
import video.pose.app.interval.PairingV2MailKind
import video.pose.app.interval.PairingV2MailboxPage
import video.pose.app.interval.PairingV2MailboxPort
import video.pose.app.interval.PairingV2MailboxReceipt
import video.pose.app.media.originals.OriginalsMount

/** Delega cada chamada ao mailbox HTTP obtido a partir do mount. */
class ProductionPairingOwnerFromMountMailboxPort internal constructor(
    private val mount: OriginalsMount,
    private val mailboxRef: Ref.ObjectRef<HttpV2PairingMailbox?>,
    private val credential: () -> String,
) : PairingV2MailboxPort {
    /**
     * The arguments, the receipt and any exception pass through untouched, and this class adds no
     * retry or caching of its own.
     */
    override suspend fun put(
        recipient: String,
        exchangeId: String,
        requestId: String,
        kind: PairingV2MailKind,
        wire: String,
    ): PairingV2MailboxReceipt = ProductionPairingOwner.`fromMount$mailboxAdapter`(mount, mailboxRef, credential)
        .put(recipient, exchangeId, requestId, kind, wire)

    /**
     * The credential supplier is only handed on and is never invoked here.
     */
    override suspend fun inbox(after: Long, limit: Int): PairingV2MailboxPage =
        ProductionPairingOwner.`fromMount$mailboxAdapter`(mount, mailboxRef, credential)
            .inbox(after, limit)

    override suspend fun ack(id: Long, wireHash: String): Boolean =
        ProductionPairingOwner.`fromMount$mailboxAdapter`(mount, mailboxRef, credential)
            .ack(id, wireHash)
}
