/*
 * Checks ChatEnvelope's signing, encoding and validation on fixed envelopes. text() builds a text
 * envelope from device that mentions other, with its mentions derived from the body. The tests
 * sign it with fresh P-256 keys, then re-encode, alter and validate it. They show which inputs
 * still verify and which rule name validateEnvelope or validateRawEnvelope reports.
 */
package video.pose.app.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.core.crypto.Crypto

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatEnvelopeTest {
    /**
     * Each device id is "dev_" plus 32 hex characters. The two ids differ, so a mention can name
     * another member.
     */
    private val device = "dev_" + "a1".repeat(16)
    private val other = "dev_" + "b2".repeat(16)

    /**
     * mentions stays null rather than an empty list when the body names no one; for example,
     * text(null) has null mentions. The default body mentions other once.
     */
    private fun text(body: String? = "hi @{$other}") = ChatEnvelope.Envelope(
        id = "m_0123456789abcdef", group = "g1", from = device, epoch = "e1", seq = 1,
        sentAtMs = 1_700_000_000_000, kind = "text", text = body,
        mentions = ChatEnvelope.mentionIds(body).takeIf { it.isNotEmpty() },
    )

    @Test
    fun signatureCoversTheCanonicalFormOnly() {
        val key = Crypto.generateP256KeyPair()
        val envelope = text()
        val sig = ChatEnvelope.signEnvelope(key, envelope)
        val raw = ChatEnvelope.encode(envelope)
        assertTrue(ChatEnvelope.verifyEnvelope(key.publicSpki, raw, sig))
        // Key order and spacing do not matter; the content does.
        val reordered = Json.parseToJsonElement(raw) as JsonObject
        // Rebuilds the same fields in reverse key order and puts ", " between entries.
        val spaced = JsonObject(reordered.entries.reversed().associate { it.key to it.value }).toString().replace(",", ", ")
        assertTrue(ChatEnvelope.verifyEnvelope(key.publicSpki, spaced, sig))
        val tampered = ChatEnvelope.encode(envelope.copy(text = "hi"))
        assertFalse(ChatEnvelope.verifyEnvelope(key.publicSpki, tampered, sig))
        // An SPKI from a different key fails. So does "[1]", which is valid JSON but not an
        // object, and it fails without throwing.
        assertFalse(ChatEnvelope.verifyEnvelope(Crypto.generateP256KeyPair().publicSpki, raw, sig))
        assertFalse(ChatEnvelope.verifyEnvelope(key.publicSpki, "[1]", sig))
    }

    @Test
    fun endSignatureAndRoundTrip() {
        val key = Crypto.generateP256KeyPair()
        // An End carrying two 64-character hashes. decodeEnd must give back an equal data class.
        val end = ChatEnvelope.End(1, "m_0123456789abcdef", "g1", device, 2, 30, 600, "done", listOf("a".repeat(64), "b".repeat(64)))
        val json = ChatEnvelope.encodeEnd(end)
        assertEquals(end, ChatEnvelope.decodeEnd(json))
        val sig = ChatEnvelope.signEnd(key, end)
        // signEnd signs the exact text encodeEnd produces, so its base64 signature verifies
        // directly against those UTF-8 bytes.
        assertTrue(Crypto.verifyP256(key.publicSpki, json.encodeToByteArray(), java.util.Base64.getDecoder().decode(sig)))
    }

    @Test
    fun rulesPerKind() {
        assertNull(ChatEnvelope.validateEnvelope(text()))
        // Each failing rule comes back as a short name; null means the envelope is valid.
        assertEquals("text.missing", ChatEnvelope.validateEnvelope(text(null)))
        assertEquals("id", ChatEnvelope.validateEnvelope(text().copy(id = "m_1")))
        assertEquals("seq", ChatEnvelope.validateEnvelope(text().copy(seq = 0)))
        // The same mention id listed twice is refused.
        assertEquals("mentions", ChatEnvelope.validateEnvelope(text().copy(mentions = listOf(other, other))))
        val blob = ChatEnvelope.Blob("b_0123456789abcdef", 10, "image/jpeg", "c".repeat(64))
        assertNull(ChatEnvelope.validateEnvelope(text(null).copy(kind = "picture", blob = blob)))
        assertEquals("picture.missing", ChatEnvelope.validateEnvelope(text(null).copy(kind = "picture")))
        // A text envelope that also carries a blob is refused as "payload", so a kind takes only
        // its own payload.
        assertEquals("payload", ChatEnvelope.validateEnvelope(text().copy(blob = blob)))
        // Changing only the blob's width to 3 is reported as "blob.dimensions".
        assertEquals("blob.dimensions", ChatEnvelope.validateEnvelope(text(null).copy(kind = "picture", blob = blob.copy(width = 3))))
        assertEquals("kind", ChatEnvelope.validateEnvelope(text().copy(kind = "nope")))
    }

    @Test
    fun rawEnvelopeMustKeepItsShapeAndSize() {
        val raw = ChatEnvelope.encode(text())
        assertNull(ChatEnvelope.validateRawEnvelope(raw))
        // Adding one unknown key, x, to otherwise valid raw text fails as "shape".
        val extra = JsonObject((Json.parseToJsonElement(raw) as JsonObject) + ("x" to JsonPrimitive(1))).toString()
        assertEquals("shape", ChatEnvelope.validateRawEnvelope(extra))
        // A small envelope gets MAX_ENVELOPE_BYTES as its limit. With a 9,000-character text,
        // wireEnvelopeLimit throws instead.
        assertEquals(ChatEnvelope.MAX_ENVELOPE_BYTES, ChatEnvelope.wireEnvelopeLimit(raw))
        val big = ChatEnvelope.encode(text("x".repeat(9_000)))
        assertTrue(runCatching { ChatEnvelope.wireEnvelopeLimit(big) }.isFailure)
    }

    @Test
    fun mentionsResolveToNames() {
        val body = "hi @{$other} and @{$device} @{$other}"
        // The ids come back in first-seen order, and the repeated other is dropped.
        assertEquals(listOf(other, device), ChatEnvelope.mentionIds(body))
        // Each mention becomes @ plus the name the resolver gives, or @? when it returns null.
        assertEquals("hi @Bo and @? @Bo", ChatEnvelope.stripMentions(body) { if (it == other) "Bo" else null })
        // A high surrogate with no low surrogate after it is not well-formed UTF-16.
        assertFalse(ChatEnvelope.isWellFormedUtf16("a\uD800"))
    }
}
