/*
 * Signs a ClosePreview command with a fresh P-256 key pair and checks verifiedCommand. It returns
 * the command only for the signing key's public SPKI together with the exact canonical text and
 * signature bytes. A different key, an edited command id, or a signature with its last byte bumped
 * each give null.
 */
package video.pose.core.interval

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import video.pose.core.crypto.Crypto
import video.pose.core.util.fromBase64
import video.pose.core.util.toBase64

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PreviewIssuerProofTest {
    private val command = ClosePreview("cmd-1", "rider-1", "camera-1", "session-1", "preview-1")

    @Test
    fun aCommandSignedByOneKeyVerifiesOnlyWithItsPublicKeyAndUnchangedBytes() {
        val key = Crypto.generateP256KeyPair()
        val proof = PreviewIssuerProof.issue(command, key)

        assertEquals(command, proof.verifiedCommand(key.publicSpki))
        assertNull(proof.verifiedCommand(Crypto.generateP256KeyPair().publicSpki))

        // The id inside the canonical text is changed while the old signature is kept.
        val flipped = proof.canonicalCommand.replace("cmd-1", "cmd-2")
        assertNull(proof.copy(canonicalCommand = flipped).verifiedCommand(key.publicSpki))
        // Adding 1 to the last byte, wrapped by toByte, breaks the signature but keeps its length.
        val signature = proof.signatureBase64.fromBase64().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(proof.copy(signatureBase64 = signature.toBase64()).verifiedCommand(key.publicSpki))
    }
}
