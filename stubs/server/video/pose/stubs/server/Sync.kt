// Part of the replacement backend (stubs/server): pairing mailboxes, proofs and the media sync relay.
package video.pose.stubs.server

import java.util.Base64
import kotlinx.serialization.json.JsonObject

/** Pairing: the v2 mailbox, pairing proofs, the media sync relay (manifests, wants, previews) and pairing envelopes. */
internal class Sync(private val b: PoseBackend) {
    private class Mail(val id: Long, val json: JsonObject, val recipient: String) { var acked = false }
    private class Proof(val a: String, val bDevice: String, var revoked: Boolean = false) { val proofs = mutableMapOf<String, String>() }

    private val mailbox = mutableListOf<Mail>()
    private val proofs = mutableMapOf<String, Proof>()
    private val relay = mutableMapOf<String, Any>()
    private var previewSeq = 0L

    private fun pairKey(x: String, y: String) = if (x < y) "$x|$y" else "$y|$x"

    /** Devices [device] has a live proof pairing with. */
    fun pairedWith(device: String): Set<String> = proofs.values
        .filter { !it.revoked && it.proofs.size == 2 && it.proofs.values.toSet().size == 1 && device in it.proofs }
        .map { if (it.a == device) it.bDevice else it.a }.toSet()

    private fun Call.peer(): String = p("peer").also { b.accounts.device(it) ?: throw Fail(404, "unknown_peer") }

    private fun Call.proofReply(peer: String): JsonObject = obj("peer" to peer, "paired" to (peer in pairedWith(device.id)))

    private fun Call.register(): Any {
        val peer = peer()
        val proof = body.s("proof")
        val key = pairKey(device.id, peer)
        val held = proofs[key]
        if (held?.revoked == true && proof in held.proofs.values) {
            throw Fail(409, "pairing_revoked", body = obj("error" to "pairing revoked", "code" to "pairing_revoked"))
        }
        val pair = held?.takeIf { !it.revoked } ?: Proof(device.id, peer).also { proofs[key] = it }
        pair.proofs[device.id] = proof
        return proofReply(peer)
    }

    private fun Call.unregister(): Any {
        val peer = peer()
        val pair = proofs[pairKey(device.id, peer)] ?: throw Fail(404, "unknown_pairing")
        if (pair.proofs[device.id] != body.s("proof")) throw Fail(403, "wrong_proof")
        body.s("exchangeId")
        pair.revoked = true
        return proofReply(peer)
    }

    private class Offer(val exchangeId: String, val host: Device, val qr: String, val at: Long)
    private val offers = mutableMapOf<String, Offer>()
    private var offerVersion = 0L

    /**
     * Pairing offers for [d] with every other device of [a]: one pairing-v2 QR per pair, minted here
     * (`acct-` exchange id, the lower device id hosts with its enrolled key, a fresh 32-byte secret),
     * minted again once it nears the QR lifetime.
     */
    fun offers(a: Account, d: Device?): List<JsonObject> {
        d ?: return emptyList()
        return b.accounts.devicesOf(a).filter { it !== d }.map { peer ->
            val key = pairKey(d.id, peer.id)
            val held = offers[key]?.takeIf { now() - it.at < 240_000 } ?: run {
                val host = if (d.id < peer.id) d else peer
                val at = now()
                val id = "acct-" + hex(16)
                val secret = Base64.getEncoder().encodeToString(java.security.SecureRandom().generateSeed(32))
                val fields = listOf("protocol" to "pairing-v2", "exchangeId" to id, "hostDeviceId" to host.id,
                    "hostPublicSpkiBase64" to host.spki, "hostRole" to "CAMERA", "createdAt" to at, "secretBase64" to secret)
                val text = fields.joinToString(",", "{", "}") { (k, v) -> "${el(k)}:${el(v)}" }
                offerVersion++
                Offer(id, host, "posevideo://pair-v2?d=" + Base64.getUrlEncoder().withoutPadding().encodeToString(text.encodeToByteArray()), at)
                    .also { offers[key] = it }
            }
            obj("peer" to peer.id, "exchangeId" to held.exchangeId, "role" to if (held.host === d) "host" else "scanner", "qr" to held.qr)
        }
    }

    /** The relay slot [kind] that [from] keeps for [to]. */
    private fun slot(kind: String, from: String, to: String) = "$kind|$from|$to"

    init {
        b.on("PUT", "/pair/v2/messages") {
            val recipient = body.s("recipient")
            b.accounts.device(recipient) ?: throw Fail(404, "unknown_recipient")
            val wire = body.s("wire")
            if (body.s("kind") !in setOf("request", "response")) throw Fail(400, "invalid_kind")
            val hash = sha256(wire.encodeToByteArray())
            val held = mailbox.firstOrNull { it.json.s("sender") == device.id && it.json.s("requestId") == body.s("requestId") && it.recipient == recipient }
            if (held != null) {
                if (held.json.s("wireHash") != hash) throw Fail(409, "request_conflict")
                return@on obj("id" to held.id, "wireHash" to hash, "acceptedAt" to held.json.l("acceptedAt"), "duplicate" to true)
            }
            val m = Mail(mailbox.size + 1L, obj(
                "id" to mailbox.size + 1L, "sender" to device.id, "recipient" to recipient, "exchangeId" to body.s("exchangeId"),
                "requestId" to body.s("requestId"), "kind" to body.s("kind"), "wire" to wire, "wireHash" to hash, "acceptedAt" to now(),
            ), recipient)
            mailbox += m
            obj("id" to m.id, "wireHash" to hash, "acceptedAt" to m.json.l("acceptedAt"), "duplicate" to false)
        }
        b.on("GET", "/pair/v2/inbox") {
            val mine = mailbox.filter { it.recipient == device.id && !it.acked && it.id > ql("after") }
            val page = mine.take(ql("limit").toInt().coerceIn(1, 32))
            obj("messages" to page.map { it.json }, "nextAfter" to (page.lastOrNull()?.id ?: ql("after")), "hasMore" to (mine.size > page.size))
        }
        b.on("POST", "/pair/v2/ack") {
            val m = mailbox.firstOrNull { it.id == body.l("id") && it.recipient == device.id && it.json.s("wireHash") == body.s("wireHash") }
            m?.acked = true
            obj("acknowledged" to (m != null))
        }
        b.on("PUT", "/sync/pairings/{peer}") { register() }
        b.on("DELETE", "/sync/pairings/{peer}") { unregister() }
        b.on("GET", "/sync/pairings/{peer}") {
            val pair = proofs[pairKey(device.id, peer())]
            obj("revoked" to (pair?.revoked == true && pair.proofs.values.contains(q("proof"))))
        }
        b.on("PUT", "/sync/manifest/{peer}") { relay[slot("manifest", device.id, peer())] = body.s("envelope"); obj() }
        b.on("GET", "/sync/manifest/{peer}") { obj("envelope" to relay[slot("manifest", peer(), device.id)]) }
        b.on("PUT", "/sync/wants/{peer}") {
            body.a("assetIds")
            relay[slot("wants", device.id, peer())] = JsonObject(body + ("rider" to el(device.id)))
            obj()
        }
        b.on("GET", "/sync/wants") {
            obj("wants" to relay.filterKeys { it.startsWith("wants|") && it.endsWith("|${device.id}") }.values)
        }
        b.on("PUT", "/sync/preview/{peer}") {
            relay[slot("preview", device.id, peer())] = obj("jpeg" to Base64.getEncoder().encodeToString(bytes), "seq" to ++previewSeq, "at" to now())
            obj()
        }
        b.on("GET", "/sync/preview/{peer}") { relay[slot("preview", peer(), device.id)] ?: obj() }
        b.on("GET", "/sync/media/{owner}") {
            val owner = p("owner")
            if (owner != device.id && owner !in b.control.peers(device)) throw Fail(403, "not_peer")
            obj("assets" to b.originals.assetsOf(owner))
        }
        b.on("GET", "/sync/media/{owner}/{asset}") {
            val owner = p("owner")
            if (owner != device.id && owner !in b.control.peers(device)) throw Fail(403, "not_peer")
            b.originals.range(b.originals.bytesOf(owner, p("asset")) ?: throw Fail(404, "unknown_asset"), header("Range"))
        }
        b.on("GET", "/pair/inbox") {
            obj("messages" to relay.filterKeys { it.startsWith("pair|") && it.endsWith("|${device.id}") }
                .map { (k, v) -> obj("from" to k.split('|')[1], "envelope" to v) })
        }
        b.on("PUT", "/pair/{peer}") { relay[slot("pair", device.id, peer())] = body.s("envelope"); obj() }
        b.on("GET", "/pair/{peer}") { obj("envelope" to relay[slot("pair", peer(), device.id)]) }
        b.on("DELETE", "/pair/{peer}") {
            val key = slot("pair", peer(), device.id)
            if (relay[key] == body.s("envelope")) relay.remove(key)
            obj()
        }
        b.on("GET", "/chat/pairings") {
            val list = offers(device.account, device)
            obj("version" to offerVersion, "pairings" to list)
        }
    }
}
