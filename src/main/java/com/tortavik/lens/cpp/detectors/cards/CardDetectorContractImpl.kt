/*
 * Bridges Kotlin to a native card detector. TensorFlowModelLoader loads the model buffers with the
 * settings key, and JNI calls build a native handle from them. Init runs in a fixed order: the
 * half or full card model creates the handle, and the fast model, the five credit-card text models
 * and the fraud detector are then tied to it. Every frame, crop and query call passes that handle,
 * and Mats cross the boundary as their nativeObj addresses. close deletes the handle and drops the
 * model references.
 */
package com.tortavik.lens.cpp.detectors.cards

import android.content.Context
import com.tortavik.lens.cpp.detectors.NativeLibLoader
import com.tortavik.lens.cpp.detectors.documents.FraudDetector
import com.tortavik.lens.cpp.detectors.documents.ObjectResult
import com.tortavik.lens.cpp.detectors.models.DetectorSettings
import com.tortavik.lens.cpp.interfaces.ExportLogs
import com.tortavik.lens.cpp.interfaces.Logger
import com.tortavik.lens.cpp.tensorflow.BackTextModelSpec
import com.tortavik.lens.cpp.tensorflow.ExpiryTextModelSpec
import com.tortavik.lens.cpp.tensorflow.FastCardModelSpec
import com.tortavik.lens.cpp.tensorflow.FrontTextModelSpec
import com.tortavik.lens.cpp.tensorflow.FullCardModelSpec
import com.tortavik.lens.cpp.tensorflow.HalfCardModelSpec
import com.tortavik.lens.cpp.tensorflow.ModelSpec
import com.tortavik.lens.cpp.tensorflow.NameTextModelSpec
import com.tortavik.lens.cpp.tensorflow.NumberTextModelSpec
import com.tortavik.lens.cpp.tensorflow.TensorFlowModelLoader
import com.tortavik.lens.cpp.tensorflow.TensorFlowModelLoader.ModelData
import org.opencv.core.Mat
import java.nio.ByteBuffer

class CardDetectorContractImpl(
    context: Context,
    exportLogs: ExportLogs,
    logger: Logger,
    private val settings: DetectorSettings,
): NativeLibLoader(), CardDetectorContract, CardAutoCaptureContract {

    /**
     * This loader is also handed to FraudDetector so the fraud models load in the same way.
     */
    private val tensorFlowModelLoader=TensorFlowModelLoader(context, exportLogs, logger)
    /**
     * This is the full-card spec unless settings.loadHalfModel switches it to the half spec in
     * init.
     */
    private var cardModelSpec: ModelSpec= FullCardModelSpec.spec
    private var cardModel: ModelData? = null

    // Handle of the native card detector, 0 once closed
    private var mCardHandler: Long
    /**
     * The fast model is loaded only when the half model is not.
     */
    private var fastModel: ModelData? = null
    /**
     * The text models load only for credit cards, and getCardText passes them again straight to
     * native code.
     */
    private var frontTextModel : ModelData? = null
    private var backTextModel: ModelData? = null
    private var numberTextModel: ModelData? = null
    private var expiryTextModel: ModelData? = null
    private var nameTextModel: ModelData? = null
    /**
     * This stays null unless fraud detection is on, and then the object and LCD queries return
     * empty results.
     */
    private var mFraudDetector: FraudDetector? = null

    init {
        if(settings.loadHalfModel){
            cardModelSpec= HalfCardModelSpec.spec
        }
        // A null result from loadModel ends with a NullPointerException at the `!!` on the next
        // line.
        cardModel = tensorFlowModelLoader.loadModel(cardModelSpec, settings.secretKey)
        // The handle must exist first, because every later setup call attaches its models to it.
        mCardHandler = initCardDetectorCpp(cardModel!!.model, cardModel!!.size,settings.gpuEnabled)
        if(!settings.loadHalfModel) {
            fastModel = tensorFlowModelLoader.loadModel(FastCardModelSpec.spec, settings.secretKey)
            setCardFastModelCpp(fastModel!!.model, fastModel!!.size, mCardHandler)
        }
        if(settings.isCreditCard) {
            frontTextModel = tensorFlowModelLoader.loadModel(FrontTextModelSpec.spec, settings.secretKey)
            backTextModel = tensorFlowModelLoader.loadModel(BackTextModelSpec.spec, settings.secretKey)
            numberTextModel=tensorFlowModelLoader.loadModel(NumberTextModelSpec.spec, settings.secretKey)
            expiryTextModel=tensorFlowModelLoader.loadModel(ExpiryTextModelSpec.spec, settings.secretKey)
            nameTextModel=tensorFlowModelLoader.loadModel(NameTextModelSpec.spec, settings.secretKey)
            // The margins and the auto-capture mode go to native code here, so changing them needs
            // a new instance.
            initCardAutoCaptureCpp(frontTextModel!!.model,
                frontTextModel!!.size,
                backTextModel!!.model,
                backTextModel!!.size,
                numberTextModel!!.model,
                numberTextModel!!.size,
                expiryTextModel!!.model,
                expiryTextModel!!.size,
                nameTextModel!!.model,
                nameTextModel!!.size,
                settings.gpuEnabled,
                settings.creditCardMarginTop,
                settings.creditCardMarginBottom,
                settings.creditCardAutoCaptureMode,
                mCardHandler)
        }

        if(settings.isFraudDetectionOn) {
            // The fraud detector gets the same handle, so its work is tied to this card detector.
            mFraudDetector = FraudDetector(
                settings.secretFraudKey,
                tensorFlowModelLoader,
                mCardHandler,
                exportLogs,
                logger,
                FraudDetector.FraudDocumentType.CARD,
                settings.secretKey,
            )
        }
    }

    private external fun cropCardImageCpp(cardImgMat: Long, intensitiesMat: Long, colorsChannelsMat: Long, laplacianMat: Long,probabilitiesArray: FloatArray, rotationProbabilitiesArray: FloatArray, returnBoundingBoxes: Boolean, isAutoRotateOn: Boolean, handler:Long): Int
    private external fun getCardRectCpp(outMat: Long,handler:Long)
    private external fun processFrameCardDetectorCpp(matBuffer: ByteBuffer, width: Int,height:Int, handler:Long): Int
    private external fun setCardFastModelCpp(model: ByteBuffer, modelLength: Long, handler:Long)
    /**
     * This is the only frame entry that declares a nullable buffer, but the override below always
     * passes a non-null one.
     */
    private external fun processFrameWithAutoCaptureBusinessCardDetectorCpp(
        matBuffer: ByteBuffer?,
        width: Int,
        height: Int,
        handler: Long
    ): Int

    private external fun processFrameWithAutoCaptureCardDetectorCpp(
        matBuffer: ByteBuffer,
        width: Int,
        height: Int,
        handler: Long
    ): Int

    private external fun deleteCardDetectorCpp(handler: Long)
    private external fun initCardDetectorCpp(mModel: ByteBuffer, mSize: Long, gpuEnabled:Boolean): Long
    /**
     * This overload takes raw Longs, so the call inside the Mat-taking override resolves to this
     * external function rather than recursing.
     */
    private external fun getCardTextFrame(mat: Long, handler: Long): Array<String>


    /**
     * No handle is passed here, so text extraction depends only on the model buffers given to it.
     */
    private external fun getCardTextExtraction(
        frontModel: ByteBuffer,
        frontSize: Long,
        backModel: ByteBuffer,
        backSize: Long,
        numberModel: ByteBuffer,
        numberSize: Long,
        expiryModel: ByteBuffer,
        expirySize: Long,
        nameModel: ByteBuffer,
        nameSize: Long,
        cardMat: Long
    ): Array<String>

    private external fun initCardAutoCaptureCpp(
        frontModel: ByteBuffer,
        frontSize: Long,
        backModel: ByteBuffer,
        backSize: Long,
        numberModel: ByteBuffer,
        numberSize: Long,
        expiryModel: ByteBuffer,
        expirySize: Long,
        nameModel: ByteBuffer,
        nameSize: Long,
        gpuEnabled: Boolean,
        creditCardMarginTop: Int,
        creditCardMarginBottom: Int,
        creditCardAutoCaptureMode: Int,
        handler: Long,
    ):Boolean

    override fun getCardTextFrame(out: Mat): Array<String> {
        return getCardTextFrame(out.nativeObj, mCardHandler)
    }

    override fun close() {
        // The positive check keeps a second close from deleting the handle again, and later calls
        // pass 0 to native code.
        if(mCardHandler>0) deleteCardDetectorCpp(mCardHandler)
        mCardHandler = 0
        cardModel = null
        fastModel = null
        frontTextModel = null
        backTextModel = null
        numberTextModel = null
        expiryTextModel = null
        nameTextModel = null
        // The fraud detector is closed, but its reference is kept.
        mFraudDetector?.close()
    }

    override fun cropImage(inputMat: Mat, outMat1: Mat, outMat2: Mat, outMat3: Mat,outputProbabilities: FloatArray, outputRotationProbabilities: FloatArray): Int {
        // Bounding boxes are always turned off here, and native code writes the three output Mats
        // and both probability arrays in place.
        return cropCardImageCpp(inputMat.nativeObj, outMat1.nativeObj, outMat2.nativeObj, outMat3.nativeObj,outputProbabilities, outputRotationProbabilities, false, settings.autoRotateIsOn, mCardHandler)
    }

    fun getCardText(mat: Mat):Array<String>{
        // This needs the text models loaded in init, so it throws unless settings.isCreditCard was
        // true.
        return getCardTextExtraction(frontTextModel!!.model,frontTextModel!!.size,backTextModel!!.model,backTextModel!!.size,numberTextModel!!.model,
            numberTextModel!!.size,expiryTextModel!!.model,expiryTextModel!!.size,
            nameTextModel!!.model,nameTextModel!!.size, mat.nativeObj)

    }

    override fun getDetectedObjects(): Array<Array<ObjectResult>> {
        return mFraudDetector?.getDetectedObjects() ?: emptyArray()
    }

    override fun getLCDProbabilities(): Pair<Array<Float>, Array<Float>> {
        // With no fraud detector, both arrays in the pair are empty.
        return mFraudDetector?.getLCDProbabilities() ?: Pair(emptyArray(), emptyArray())
    }

    override fun getRect(mat: Mat) {
        getCardRectCpp(mat.nativeObj, mCardHandler)
    }

    override fun processFrame(matBuffer: ByteBuffer, width: Int, height: Int): Int {
        return processFrameCardDetectorCpp(matBuffer, width,height, mCardHandler)
    }

    override fun processFrameWithAutoCapture(matBuffer: ByteBuffer, width: Int, height: Int): Int {
        return processFrameWithAutoCaptureCardDetectorCpp(matBuffer, width,height, mCardHandler)
    }

    override fun processFrameWithAutoCaptureBusiness(matBuffer: ByteBuffer, width: Int, height: Int): Int {
        // The integer returned is the code that CardDetector compares with AutoCaptureState
        // ordinals.
        return processFrameWithAutoCaptureBusinessCardDetectorCpp(matBuffer, width,height, mCardHandler)
    }

}
