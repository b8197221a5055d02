package decrypt

import java.security.KeyPair
import java.security.MessageDigest
import javax.crypto.Cipher

/**
 * The SDK's RSA-2048 key pair, made once per component, and the OAEP cipher that unwraps keys.
 */
class RsaKeys(val keyPair: KeyPair, val cipher: Cipher)

/**
 * Holds the AES cipher of the segment being decrypted.
 */
class AesCipher {
    /**
     * Reading this before a cipher is set throws UninitializedPropertyAccessException.
     */
    lateinit var cipher: Cipher
}

/**
 * The keys and ciphers one ContentDecryptor works with.
 */
class CryptoKeys(val rsa: RsaKeys) {
    val aes = AesCipher()

    /**
     * A MessageDigest keeps state between calls, so each CryptoKeys has its own.
     */
    val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
}
