/*
 * Loads a model from the app's assets and returns its decrypted bytes with their size. The asset
 * is memory-mapped read-only and copied into a byte array. The model key, which is itself
 * encrypted, is decrypted into an AES key and used to decrypt that array. The plaintext goes into
 * a direct, native-order ByteBuffer. A null key skips the assets entirely and yields an empty
 * buffer of size 0.
 */
package com.tortavik.lens.cpp.tensorflow

import android.content.Context
import com.tortavik.lens.cpp.interfaces.ExportLogs
import com.tortavik.lens.cpp.interfaces.Logger
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

internal class TensorFlowModelLoader(
    private val context: Context,
    private val exportLogs: ExportLogs,
    private val logger: Logger
) {
    data class ModelData(
        val model: ByteBuffer,
        val size: Long
    )

    private val modelDecryptor = ModelDecryptor(logger)

    fun loadModel(
        model: ModelSpec,
        modelKey: String?
    ): ModelData {
        if (modelKey == null) {
            logger.d(TAG, buildMissingKeyMessage(model.name))
            val emptyModel = ByteBuffer.allocate(0)
            return ModelData(emptyModel, 0)
        }
        /**
         * Interpolates the ModelSpec itself, so the log shows its toString rather than name.
         */
        exportLogs.appendLog("Loading $model")
        return mapAssetModel(model.name, modelKey)
    }

    private fun mapAssetModel(
        modelName: String,
        modelKey: String
    ): ModelData {
        // openFd only works for assets stored uncompressed. startOffset and declaredLength locate
        // the asset's bytes inside the package file.
        val fileDescriptor = context.assets.openFd(modelName)
        val fileChannel = FileInputStream(fileDescriptor.fileDescriptor).channel
        val startOffset = fileDescriptor.startOffset
        val modelLength = fileDescriptor.declaredLength
        val mappedModel: ByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, modelLength)
        val model = decryptModelBuffer(mappedModel, modelKey)
        // The size is the decrypted model's, the bytes native code may read from the buffer.
        return ModelData(model, model.capacity().toLong())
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
     * The key step runs in three stages: hash a fixed text, decrypt modelKey with that hash, then
     * parse the result into an AES key. The helpers return null on failure, and that null is
     * passed on to decryptData.
     */
    private fun decryptModelBuffer(encryptedModel: ByteBuffer, modelKey: String): ByteBuffer {
        // Decrypt the key
        val tortavikKey = modelDecryptor.sha256("Something went wrong. Please try again later.")
        val aesKeyString = modelDecryptor.cipherDecryptString(modelKey, tortavikKey)
        val decryptionKey = modelDecryptor.parseStringToSecretKey(aesKeyString)

        // Decrypt the file
        val data = ByteArray(encryptedModel.capacity())
        // The freshly mapped buffer is at position 0, so this copies the whole asset.
        encryptedModel.get(data)
        val decryptedData = modelDecryptor.decryptData(decryptionKey, data)

        // Save it to the buffer
        val decryptedBuffer = ByteBuffer.allocateDirect(decryptedData.size).apply {
            order(ByteOrder.nativeOrder())
            put(decryptedData)
        }
        return decryptedBuffer
    }

    private fun buildMissingKeyMessage(modelSpecName: String): String {
        return "The key for the $modelSpecName is null"
    }

    companion object {
        private const val TAG = "TensorFlowModelLoader"
    }
}

/**
 * Lets callers write ModelData without the outer class name.
 */
internal typealias ModelData = TensorFlowModelLoader.ModelData
