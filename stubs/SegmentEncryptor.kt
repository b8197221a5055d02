/*
 * Stand-in, for tests and the example only: the content service's segment encryption, in the two
 * layouts the SDK's ContentDecryptor reads. Written from that reader; it is not the service's code.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.util.BitSet
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

class SegmentEncryptor {
    private val random = SecureRandom()
    private val contentKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** The content key as the key call serves it: the PKCS8 bytes of the content's private key. */
    val contentKey: ByteArray = contentKeys.private.encoded

    /**
     * The keyed layout: a 4-byte prefix, the header wrapped to the content key, then chunks of
     * [CHUNK] bytes, the last padded to 16; the even chunks are encrypted, each with its own IV.
     */
    fun keyed(plain: ByteArray): ByteArray {
        val chunks = (plain.size + CHUNK - 1) / CHUNK
        require(chunks in 1..1024) { "segment of ${plain.size} bytes does not fit the layout" }
        val lastSize = plain.size - (chunks - 1) * CHUNK
        val key = ByteArray(32).also { random.nextBytes(it) }
        val ivTime = System.currentTimeMillis()
        val flags = BitSet().apply { for (i in 0 until chunks step 2) set(i) }
        val header = ByteBuffer.allocate(52 + 128)
            .putLong(ivTime).put(key).putShort(CHUNK.toShort()).putLong(chunks.toLong()).putShort(lastSize.toShort())
            .put(flags.toByteArray().copyOf(128))
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0, 0, 0, 1))
        out.write(rsa(contentKeys.public, header.array()))
        for (i in 0 until chunks) {
            val end = minOf(plain.size, (i + 1) * CHUNK)
            var chunk = plain.copyOfRange(i * CHUNK, end).let { it.copyOf((it.size + 15) / 16 * 16) }
            if (flags[i]) {
                val ivInput = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(ivTime).putShort(CHUNK.toShort()).putLong(chunks.toLong()).putShort(lastSize.toShort())
                    .put((flags.clone() as BitSet).apply { clear(i % 1024) }.toByteArray().copyOf(128))
                    .putInt(i)
                val digest = MessageDigest.getInstance("SHA-256").digest(ivInput.array())
                val iv = ByteArray(16) { (digest[it].toInt() xor digest[it + 16].toInt()).toByte() }
                val cipher = Cipher.getInstance("AES/CBC/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
                chunk = cipher.doFinal(chunk)
            }
            out.write(chunk)
        }
        return out.toByteArray()
    }

    /**
     * The session layout: a GCM IV, an AES key wrapped to [sdkKey], then chunks of a 4-byte flag,
     * a 4-byte length and the payload; the even chunks are encrypted, each carrying its tag.
     */
    fun session(plain: ByteArray, sdkKey: PublicKey): ByteArray {
        val key = ByteArray(32).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val out = ByteArrayOutputStream()
        out.write(iv)
        out.write(rsa(sdkKey, key))
        for ((i, from) in (plain.indices step CHUNK).withIndex()) {
            var chunk = plain.copyOfRange(from, minOf(plain.size, from + CHUNK))
            val encrypted = i % 2 == 0
            if (encrypted) {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
                chunk = cipher.doFinal(chunk)
            }
            out.write(ByteBuffer.allocate(8).putInt(if (encrypted) 1 else 0).putInt(chunk.size).array())
            out.write(chunk)
        }
        return out.toByteArray()
    }

    private fun rsa(publicKey: PublicKey, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaep)
        return cipher.doFinal(data)
    }

    companion object {
        const val CHUNK = 1024
    }
}
