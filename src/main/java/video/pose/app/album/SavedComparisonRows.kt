package video.pose.app.album

import java.util.UUID

/**
 * Length-prefixed namespaces that keep draft, history, receipt, and
 * recovery rows apart from the Confirmed store.
 */
fun comparisonNamespacePrefix(owner: String): String =
    "comparison-scope:${owner.length}:$owner:"

/**
 * Owner "ab" yields "comparison-scope:2:ab:confirmed".
 */
fun confirmedComparisonsOwner(owner: String): String =
    comparisonNamespacePrefix(owner) + "confirmed"

/**
 * Encoding for a live binding generation. The length prefix keeps account
 * text and the numeric epoch from aliasing one another.
 */
fun privateComparisonsOwner(
    owner: String,
    identity: SavedComparisonIdentity,
    binding: Long,
): String =
    comparisonNamespacePrefix(owner) +
        "draft:${identity.accountId.length}:${identity.accountId}:${identity.epoch}:$binding"

fun comparisonOwedOwner(owner: String): String =
    comparisonNamespacePrefix(owner) + "owed"

/**
 * A random UUID gives every call its own history namespace, so repeated copies of one source never
 * share an owner.
 */
fun comparisonHistoryOwner(owner: String, source: SavedComparisonRow): String =
    comparisonNamespacePrefix(owner) +
        "history:${source.owner.length}:${source.owner}:${UUID.randomUUID()}"

/**
 * Keyed by requestId, so one outbox request always maps to the same receipt owner.
 */
fun comparisonReceiptOwner(owner: String, source: SavedComparisonOutboxRow): String =
    comparisonNamespacePrefix(owner) +
        "receipt:${source.owner.length}:${source.owner}:${source.requestId}"

fun comparisonRetiredOwner(owner: String): String =
    comparisonNamespacePrefix(owner) + "retired-source"
