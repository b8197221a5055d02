/*
 * Checks that ContentDecryptor restores exactly the bytes the test encryptor started from, for
 * both segment layouts, along with the chunk counts it reports. The keyed layout is decrypted with
 * the content key the encryptor exposes. The session layout is encrypted against the decryptor's
 * own RSA public key. The SDK is initialized before each test and torn down after it.
 */
package com.evbevex.sdk

import decrypt.ContentDecryptor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import segment.SegmentChunks
import stubs.SegmentEncryptor
import kotlin.random.Random

/** The two segment layouts, as the content service's stand-in encrypts them. */
@RunWith(RobolectricTestRunner::class)
class ContentDecryptorTest {
    private val encryptor = SegmentEncryptor()

    // three chunks: two encrypted, one plain, and a last one of 552 bytes padded to 560
    private val plain = Random(1).nextBytes(2600)

    private lateinit var decryptor: ContentDecryptor

    @Before
    fun init() {
        EvbevexSDK.init(RuntimeEnvironment.getApplication(), "http://localhost:1", "", "key", "viv-only", RecordingListener())
        decryptor = ContentDecryptor()
    }

    @After
    fun tearDown() = EvbevexSDK.tearDown()

    private fun assertDecrypted(chunks: SegmentChunks) {
        assertArrayEquals(plain, chunks.buffer)
        // Counts are compared in the order total, encrypted, unencrypted.
        assertEquals(listOf(3, 2, 1), listOf(chunks.totalChunks, chunks.encryptedChunks, chunks.unencryptedChunks))
    }

    @Test
    fun keyedLayoutDecryptsTheFlaggedChunksAndDropsThePadding() {
        assertDecrypted(decryptor.decryptKeyedSegments(encryptor.keyed(plain), encryptor.contentKey))
    }

    @Test
    fun sessionLayoutDecryptsTheFlaggedChunksWithTheSdkKey() {
        assertDecrypted(decryptor.decryptSegments(encryptor.session(plain, decryptor.cryptoKeys.rsa.keyPair.public)))
    }

    @Test
    fun sessionLayoutRejectsATruncatedHeaderAndANegativeLength() {
        val segment = encryptor.session(plain, decryptor.cryptoKeys.rsa.keyPair.public)
        // Six extra bytes after a complete segment must be rejected, not ignored.
        assertThrows(IllegalArgumentException::class.java) { decryptor.decryptSegments(segment + ByteArray(6)) }
        assertThrows(IllegalArgumentException::class.java) {
            // As the test name says, these eight appended bytes must be rejected as a negative
            // length.
            decryptor.decryptSegments(segment + byteArrayOf(0, 0, 0, 0, -128, 0, 0, 0))
        }
    }
}
