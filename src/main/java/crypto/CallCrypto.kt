package crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end key exchange of a 1:1 call. Each side makes an EC P-256 key pair per call and sends
 * its public key with its SDP (callerKey in the offer, calleeKey in the answer). The caller then
 * derives the call key from the ECDH secret, bound to the call id and to the DTLS fingerprints of
 * both descriptions, so a key or description swapped on the way gives another key.
 */
object CallCrypto {

    /** A fresh P-256 key pair for one call. */
    fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** The public half as sent to the server: Base64 of its X.509 encoding. */
    fun publicKey(keyPair: KeyPair): String = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)

    /**
     * Derives the 32-byte call key from this side's [keyPair] and the peer's Base64 public key.
     * Throws when the peer key cannot be read or does not fit the key pair's curve.
     */
    fun setupPeer(keyPair: KeyPair, peerKey: String, callId: String, localSdp: String, remoteSdp: String): ByteArray {
        require(peerKey.isNotBlank()) { "Missing peer key" }
        val decoded = Base64.decode(peerKey, Base64.DEFAULT)
        val peerPublic = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decoded))
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(keyPair.private)
            doPhase(peerPublic, true)
            generateSecret()
        }
        // Both sides sort the fingerprints, so the caller's and the callee's key are the same.
        val fingerprints = (fingerprints(localSdp) + fingerprints(remoteSdp)).sorted()
        val context = (listOf("changliao-call", callId) + fingerprints).joinToString("|")
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(secret, "HmacSHA256"))
            doFinal(context.toByteArray(Charsets.UTF_8))
        }
    }

    /** The "a=fingerprint:" values of a description. */
    private fun fingerprints(sdp: String): List<String> =
        sdp.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("a=fingerprint:") }
            .map { it.removePrefix("a=fingerprint:").trim().lowercase() }
            .distinct()
            .toList()
}
