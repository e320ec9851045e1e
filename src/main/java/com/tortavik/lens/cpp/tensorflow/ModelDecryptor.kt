/*
 * Decrypts AES-GCM data and hashes text for the model loader. TensorFlowModelLoader chains the
 * methods: sha256 makes a hex text key, cipherDecryptString uses it to decrypt the Base64 model
 * key, parseStringToSecretKey turns the result into a 16-byte AES key, and decryptData uses that
 * key to decrypt a blob that carries its own IV. The string helpers log and return null on any
 * exception, while decryptData lets its exceptions reach the caller.
 */
package com.tortavik.lens.cpp.tensorflow

import android.util.Base64
import com.tortavik.lens.cpp.interfaces.Logger
import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class ModelDecryptor(
    private val logger: Logger
) {
    /**
     * Builds the AES key from the first 16 characters of encryptionKey, and the same 16 bytes are
     * also passed as the GCM IV with a 128-bit tag. Any exception returns null, including a key
     * shorter than 16 characters, bad Base64 or a tag mismatch.
     */
    fun cipherDecryptString(value: String, encryptionKey: String): String? {
        return try {
            val aesKey = ByteArray(16)
            for (i in 0 until 16) {
                // Keeps only the low 8 bits of each character, so an ASCII hex key such as the
                // sha256 output maps each character to its ASCII code.
                aesKey[i] = encryptionKey[i].code.toByte()
            }
            val secKey = SecretKeySpec(aesKey, "AES")

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(128, aesKey)
            cipher.init(Cipher.DECRYPT_MODE, secKey, spec)

            val plainText = cipher.doFinal(Base64.decode(value, Base64.DEFAULT))
            String(plainText, Charsets.UTF_8)
        } catch (ex: Exception) {
            logger.d(TAG, ex.message.toString())
            null
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Expects a 4-byte big-endian IV length (ByteBuffer's default order), then that many IV bytes,
     * then the ciphertext with its 16-byte tag. For example, 00 00 00 0C is followed by a 12-byte
     * IV, and the rest is the ciphertext. A length larger than the remaining bytes makes get
     * throw.
     */
    fun decryptData(modelKey: SecretKey?, inputData: ByteArray?): ByteArray {
        val byteBuffer = ByteBuffer.wrap(inputData!!)
        val ivLength = byteBuffer.int
        val iv = ByteArray(ivLength)
        byteBuffer.get(iv)
        val cipherText = ByteArray(byteBuffer.remaining())
        byteBuffer.get(cipherText)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, modelKey, spec)

        return cipher.doFinal(cipherText)
    }

    fun parseStringToSecretKey(key: String?): SecretKey? {
        return try {
            // Uses only the first 16 decoded bytes. Any exception, such as a decoded value shorter
            // than 16 bytes, returns null.
            SecretKeySpec(Base64.decode(key, Base64.DEFAULT), 0, 16, "AES")
        } catch (ex: Exception) {
            logger.d(TAG, ex.message.toString())
            null
        }
    }

    /**
     * Returns 64 upper-case hex characters for the 32-byte digest.
     */
    fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(input.toByteArray(Charsets.UTF_8))
        val hexString = StringBuilder(hash.size * 2)

        // Upper-case hex, two characters per byte
        for (byte in hash) {
            // Masking undoes sign extension. Byte 0xA7 becomes -89 as an Int, then shr 4 and 0x0f
            // gives 0xA ('A'), and the low nibble gives '7'.
            hexString.append(HEX_CHARS[byte.toInt() shr 4 and 0x0f])
            hexString.append(HEX_CHARS[byte.toInt() and 0x0f])
        }
        return hexString.toString()
    }

    companion object {
        private const val TAG = "EncryptionHelper"
        private const val HEX_CHARS = "0123456789ABCDEF"
    }
}
