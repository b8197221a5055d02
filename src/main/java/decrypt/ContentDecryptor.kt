/*
 * Decrypts media segment bytes in two container layouts into a SegmentChunks that holds the joined
 * output and counts of total, encrypted and plain chunks. Both methods use RSA-OAEP with SHA-256
 * to unwrap a header that carries the AES material. They then walk the body chunk by chunk,
 * decrypting only the flagged chunks and appending every chunk in input order. decryptSegments
 * uses the injected key pair and one AES-GCM key and IV for all chunks. decryptKeyedSegments takes
 * a PKCS#8 key from the caller and derives an AES-CBC IV for each chunk.
 */
package decrypt

import app.bits.BitSetCodec
import app.bits.ByteSlices
import app.di.AppComponentImpl
import com.evbevex.sdk.EvbevexSDK
import segment.SegmentChunks
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.interfaces.RSAPrivateKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.BitSet
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import kotlin.experimental.xor

/**
 * Each instance injects its fields from the SDK's Dagger component on construction, so it throws
 * if EvbevexSDK.init has not run or tearDown has cleared the component.
 */
class ContentDecryptor() {

    /**
     * Both fields have the same type; decryptSegments reads cryptoKeys and decryptKeyedSegments
     * reads session.
     */
    @Inject lateinit var cryptoKeys: CryptoKeys
    @Inject lateinit var session: CryptoKeys

    init {
        (EvbevexSDK.getDaggerComponent() as AppComponentImpl).injectController(this)
    }

    // Layout: 12-byte IV, 256-byte RSA-wrapped AES key, then chunks of
    // 4-byte flag, 4-byte length and the (optionally encrypted) payload.
    fun decryptSegments(bytes: ByteArray): SegmentChunks {
        val cryptoKeys = cryptoKeys
        val chunks = SegmentChunks(bytes.size)
        // Example: a 300-byte input gives IV bytes 0–11, wrapped key bytes 12–267 and a 32-byte
        // body; Kotlin's copyOfRange throws if the input is shorter than 268 bytes.
        val ivBytes = bytes.copyOfRange(0, 12)
        val encryptedKey = bytes.copyOfRange(12, 268)
        val start = 268
        val end = bytes.size
        val body = bytes.copyOfRange(start, end)
        val keyBytes = with(cryptoKeys.rsa) {
            cipher.init(
                Cipher.DECRYPT_MODE, keyPair.private,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
            )
            cipher.doFinal(encryptedKey)
        }

        val secretKey = SecretKeySpec(keyBytes, "AES")
        val iv = IvParameterSpec(ivBytes)

        // One key and IV then serve every encrypted chunk; GCM checks each chunk's tag in doFinal
        // and throws AEADBadTagException on a mismatch.
        cryptoKeys.aes.cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cryptoKeys.aes.cipher.init(Cipher.DECRYPT_MODE, secretKey, iv)

        val buffer = ByteArrayOutputStream()

        var from = 0
        while (from < body.size) {
            val encryptionFlag = ByteSlices.isFlagSet(body, from, from.plus(4))
            val to = from.plus(4)
            require(to.plus(4) <= body.size) { "Truncated chunk header at offset $from" }
            // BigInteger reads the four bytes as signed big-endian, so a length with the high bit
            // set comes out negative and is rejected below.
            val chunkSize = BigInteger(ByteSlices.sliceBytes(body, to, to.plus(4))).toInt()
            require(chunkSize >= 0 && chunkSize <= body.size - to.plus(4)) {
                "Invalid chunk length $chunkSize at offset $from"
            }
            // Example: flag in bytes 0–3, length 24 in bytes 4–7, payload in bytes 8–31, and the
            // next header starts at 32.
            var chunk = ByteSlices.sliceBytes(body, to.plus(4), to.plus(4).plus(chunkSize))

            chunks.totalChunks++
            if (encryptionFlag) {
                chunks.encryptedChunks++
                chunk = cryptoKeys.aes.cipher.doFinal(chunk)
            } else {
                chunks.unencryptedChunks ++
            }

            buffer.write(chunk)
            from = to.plus(4).plus(chunkSize)
        }

        chunks.buffer = buffer.toByteArray()
        return chunks
    }

    // Layout: 4-byte prefix, 256-byte RSA-wrapped header, then fixed-size chunks;
    // the header's bit set marks which chunks are encrypted.
    fun decryptKeyedSegments(bytes: ByteArray, key: ByteArray): SegmentChunks {
        val session = session
        val chunks = SegmentChunks(bytes.size)
        val rsaKeys = session.rsa
        val wrappedHeader = ByteSlices.sliceBytes(bytes, 4, 260)
        // The caller's bytes must encode a PKCS#8 RSA private key; otherwise generatePrivate
        // throws InvalidKeySpecException.
        val privateRsaKey = (KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(key))) as RSAPrivateKey

        val header = with(rsaKeys.cipher) {
            init(
                Cipher.DECRYPT_MODE, privateRsaKey,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
            )
            doFinal(wrappedHeader)
        }

        // Header fields are read as signed big-endian values: an 8-byte IV time, a 32-byte key, a
        // 2-byte chunk size, an 8-byte chunk count and a 2-byte last size.
        val ivTime = BigInteger(ByteSlices.sliceBytes(header, 0, 8))
        val aesKey = ByteSlices.sliceBytes(header, 8, 40)
        val chunkSize = BigInteger(ByteSlices.sliceBytes(header, 40, 42)).toInt()
        val chunkCount = BigInteger(ByteSlices.sliceBytes(header, 42, 50))
        val lastChunkSize = BigInteger(ByteSlices.sliceBytes(header, 50, 52))
        require(chunkSize > 0) { "Invalid chunk size $chunkSize" }
        require(lastChunkSize.signum() >= 0) { "Invalid last chunk size $lastChunkSize" }
        val bitSet = ByteSlices.toBitSet(header)

        val body = ByteSlices.sliceBytes(bytes, 260, bytes.size)
        val buffer = java.io.ByteArrayOutputStream()

        var from = 0
        var index = 0
        while (from < body.size) {
            // The loop stops when the body runs out, not after chunkCount chunks, so index is
            // simply the chunk's position.
            val encryptionFlag = bitSet[index]
            // the last chunk is padded up to the AES block size
            val to = if (BigInteger.valueOf(index.toLong()) ==
                chunkCount.subtract(BigInteger.valueOf(1))) {
                if (lastChunkSize.toInt() % 16 == 0) {
                    lastChunkSize.toInt()
                } else {
                    // Example: a last size of 100 is not a multiple of 16, so 100 + 12 = 112 bytes
                    // are read, and the output is later cut back to 100.
                    lastChunkSize.toInt() + (16 - lastChunkSize.toInt() % 16)
                }
            } else chunkSize

            chunks.totalChunks++
            var chunk = ByteSlices.sliceBytes(body, from, from + to)

            if (encryptionFlag) {
                // Little-endian values go in the order 8, 2, 8 and 2 bytes, then the padded bit
                // set, then the 4-byte index.
                val ivInput = ByteBuffer.allocate(152)
                ivInput.order(ByteOrder.LITTLE_ENDIAN)
                ivInput.putLong(ivTime.toLong())
                ivInput.putShort(chunkSize.toShort())
                ivInput.putLong(chunkCount.toLong())
                ivInput.putShort(lastChunkSize.toShort())
                val clonedBitSet = bitSet.clone() as BitSet
                // Only the copy loses this chunk's bit, so each flagged chunk hashes a different
                // bit set while the header's set stays intact.
                clonedBitSet.clear(index % (32 * 32))
                ivInput.put(BitSetCodec.toPaddedBytes(clonedBitSet))
                ivInput.putInt(index)

                // per-chunk IV: digest of the chunk parameters folded into 16 bytes by XOR
                val ivDigest = session.digest.digest(ivInput.array())
                var counter = 0
                val chunkIv = ByteArray(128 / 8)
                // Digest byte i is XORed into chunkIv[i % 16]; with a 32-byte digest, bytes 0 and
                // 16 fold into chunkIv[0].
                ivDigest.forEach { byte ->
                    chunkIv[counter] = chunkIv[counter] xor byte
                    counter++
                    if (counter == chunkIv.size) counter = 0
                }

                // The 32 header bytes named aesKey serve as the AES-256 key. The derived chunkIv is
                // the real IV.
                val secretKey = SecretKeySpec(aesKey, "AES")
                val ivSpec = IvParameterSpec(chunkIv)

                // A new cipher is built for each encrypted chunk because each chunk has its own
                // IV; with NoPadding the chunk length must be a multiple of 16.
                session.aes.cipher = Cipher.getInstance("AES/CBC/NoPadding")
                session.aes.cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

                chunks.encryptedChunks ++
                chunk = session.aes.cipher.doFinal(chunk)
            } else {
                chunks.unencryptedChunks ++
            }

            // Trimming to the real size drops the padding that was read for the last chunk.
            val decryptedChunk = ByteSlices.sliceBytes(
                chunk, 0,
                if (BigInteger.valueOf(index.toLong()) ==
                    chunkCount.subtract(BigInteger.valueOf(1))
                ) lastChunkSize.toInt() else chunkSize
            )

            buffer.write(decryptedChunk)
            from += to
            index++
        }

        chunks.buffer = buffer.toByteArray()
        return chunks
    }

}
