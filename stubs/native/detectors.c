/*
 * Stands in for the detectors' native library (the one NativeLibLoader.kt loads), which is not in the tree and no
 * package serves. One function per `external fun` of cpp/detectors; each gives the answer of a detector that finds
 * nothing, so the Kotlin callers take their usual "not found" paths: no corners, no model blur score (the code falls
 * back to blurDetectionCpp, a Laplacian variance), the crop hands back the whole input as its one page, the OCR
 * check passes, no fraud objects, no card text, no OpenCL device.
 * Mats are worked on through OpenCV's own Java natives (org.opencv.core.Mat, Imgproc, Core), called over JNI.
 * Built by the pom (antrun, gcc) for the machine it runs on.
 */
#include <jni.h>

/* Ordinals of cpp/detectors/models/FrameResult.kt and AutoCaptureState.kt */
#define FRAME_DOCUMENT_NOT_DETECTED 6
#define AUTO_CAPTURE_NOT_DETECTED 2
#define HANDLE 1

#define FN(cls, name) JNICALL Java_com_tortavik_lens_cpp_detectors_##cls##_##name

static jclass cls;

static jmethodID method(JNIEnv *env, const char *name, const char *method, const char *sig) {
    cls = (*env)->FindClass(env, name);
    return (*env)->GetStaticMethodID(env, cls, method, sig);
}

static jlong new_mat(JNIEnv *env) {
    jmethodID m = method(env, "org/opencv/core/Mat", "n_Mat", "()J");
    return (*env)->CallStaticLongMethod(env, cls, m);
}

static void delete_mat(JNIEnv *env, jlong mat) {
    jmethodID m = method(env, "org/opencv/core/Mat", "n_delete", "(J)V");
    (*env)->CallStaticVoidMethod(env, cls, m, mat);
}

static void copy_mat(JNIEnv *env, jlong from, jlong to) {
    jmethodID m = method(env, "org/opencv/core/Mat", "n_copyTo", "(JJ)V");
    (*env)->CallStaticVoidMethod(env, cls, m, from, to);
}

static jobjectArray empty_array(JNIEnv *env, const char *cls) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, cls), NULL);
}

/* ImageHelper */
JNIEXPORT jboolean FN(ImageHelper, estimateOcrOk)(JNIEnv *env, jobject self, jlong mat) { return JNI_TRUE; }

/* blur.BlurDetector */
JNIEXPORT jlong FN(blur_BlurDetector, initBlurDetector)(JNIEnv *env, jobject self, jobject model, jlong size, jdouble threshold) { return HANDLE; }
JNIEXPORT void FN(blur_BlurDetector, closeBlurDetector)(JNIEnv *env, jobject self, jlong handle) {}
JNIEXPORT jdouble FN(blur_BlurDetector, detectBlur)(JNIEnv *env, jobject self, jlong mat, jlong handle) { return -1.0; }

/* Variance of the Laplacian of the first channel: low for a blurred image */
JNIEXPORT jdouble FN(blur_BlurDetector, blurDetectionCpp)(JNIEnv *env, jobject self, jlong mat) {
    jlong laplacian = new_mat(env), mean = new_mat(env), stddev = new_mat(env);
    jmethodID m = method(env, "org/opencv/imgproc/Imgproc", "Laplacian_4", "(JJI)V");
    (*env)->CallStaticVoidMethod(env, cls, m, mat, laplacian, (jint) 6 /* CV_64F */);
    m = method(env, "org/opencv/core/Core", "meanStdDev_1", "(JJJ)V");
    (*env)->CallStaticVoidMethod(env, cls, m, laplacian, mean, stddev);
    m = method(env, "org/opencv/core/Mat", "nGet", "(JII)[D");
    jdoubleArray value = (*env)->CallStaticObjectMethod(env, cls, m, stddev, (jint) 0, (jint) 0);
    jdouble deviation = 0;
    if (value != NULL) (*env)->GetDoubleArrayRegion(env, value, 0, 1, &deviation);
    delete_mat(env, laplacian); delete_mat(env, mean); delete_mat(env, stddev);
    return deviation * deviation;
}

/* cards.CardDetectorContractImpl */
JNIEXPORT jlong FN(cards_CardDetectorContractImpl, initCardDetectorCpp)(JNIEnv *env, jobject self, jobject model, jlong size, jboolean gpu) { return HANDLE; }
JNIEXPORT void FN(cards_CardDetectorContractImpl, setCardFastModelCpp)(JNIEnv *env, jobject self, jobject model, jlong size, jlong handle) {}
JNIEXPORT jboolean FN(cards_CardDetectorContractImpl, initCardAutoCaptureCpp)(JNIEnv *env, jobject self,
        jobject m1, jlong s1, jobject m2, jlong s2, jobject m3, jlong s3, jobject m4, jlong s4, jobject m5, jlong s5,
        jboolean gpu, jint top, jint bottom, jint mode, jlong handle) { return JNI_TRUE; }
JNIEXPORT void FN(cards_CardDetectorContractImpl, deleteCardDetectorCpp)(JNIEnv *env, jobject self, jlong handle) {}
JNIEXPORT jint FN(cards_CardDetectorContractImpl, processFrameCardDetectorCpp)(JNIEnv *env, jobject self, jobject frame, jint w, jint h, jlong handle) { return FRAME_DOCUMENT_NOT_DETECTED; }
JNIEXPORT jint FN(cards_CardDetectorContractImpl, processFrameWithAutoCaptureCardDetectorCpp)(JNIEnv *env, jobject self, jobject frame, jint w, jint h, jlong handle) { return AUTO_CAPTURE_NOT_DETECTED; }
JNIEXPORT jint FN(cards_CardDetectorContractImpl, processFrameWithAutoCaptureBusinessCardDetectorCpp)(JNIEnv *env, jobject self, jobject frame, jint w, jint h, jlong handle) { return AUTO_CAPTURE_NOT_DETECTED; }
JNIEXPORT void FN(cards_CardDetectorContractImpl, getCardRectCpp)(JNIEnv *env, jobject self, jlong out, jlong handle) {}
JNIEXPORT jint FN(cards_CardDetectorContractImpl, cropCardImageCpp)(JNIEnv *env, jobject self, jlong in, jlong out1, jlong out2, jlong out3,
        jfloatArray probabilities, jfloatArray rotations, jboolean boxes, jboolean autoRotate, jlong handle) {
    copy_mat(env, in, out1);
    return 1;
}
JNIEXPORT jobjectArray FN(cards_CardDetectorContractImpl, getCardTextFrame)(JNIEnv *env, jobject self, jlong mat, jlong handle) {
    return empty_array(env, "java/lang/String");
}
JNIEXPORT jobjectArray FN(cards_CardDetectorContractImpl, getCardTextExtraction)(JNIEnv *env, jobject self,
        jobject m1, jlong s1, jobject m2, jlong s2, jobject m3, jlong s3, jobject m4, jlong s4, jobject m5, jlong s5, jlong mat) {
    return empty_array(env, "java/lang/String");
}

/* documents.DocumentDetectorContractImpl */
JNIEXPORT jlong FN(documents_DocumentDetectorContractImpl, initDocumentDetectorCpp)(JNIEnv *env, jobject self, jobject model, jlong size, jboolean gpu, jint frames) { return HANDLE; }
JNIEXPORT void FN(documents_DocumentDetectorContractImpl, initTextModelCpp)(JNIEnv *env, jobject self, jobject model, jlong size, jlong handle) {}
JNIEXPORT void FN(documents_DocumentDetectorContractImpl, setDocumentFastModelCpp)(JNIEnv *env, jobject self, jobject model, jlong size, jlong handle) {}
JNIEXPORT void FN(documents_DocumentDetectorContractImpl, setInsideCheckerCpp)(JNIEnv *env, jobject self, jdouble ratio, jlong handle) {}
JNIEXPORT void FN(documents_DocumentDetectorContractImpl, deleteDocumentDetectorCpp)(JNIEnv *env, jobject self, jlong handle) {}
JNIEXPORT void FN(documents_DocumentDetectorContractImpl, softBinarizationItself)(JNIEnv *env, jobject self, jlong mat) {}
JNIEXPORT jint FN(documents_DocumentDetectorContractImpl, processFrameDocumentDetectorCpp)(JNIEnv *env, jobject self, jobject frame, jint w, jint h, jlong handle) { return FRAME_DOCUMENT_NOT_DETECTED; }
JNIEXPORT jint FN(documents_DocumentDetectorContractImpl, processFrameDocumentAutoCaptureCpp)(JNIEnv *env, jobject self, jobject frame, jint w, jint h, jboolean margin, jlong handle) { return AUTO_CAPTURE_NOT_DETECTED; }
JNIEXPORT jfloat FN(documents_DocumentDetectorContractImpl, getDocumentAutoCaptureProgress)(JNIEnv *env, jobject self, jlong handle) { return 0.0f; }
JNIEXPORT void FN(documents_DocumentDetectorContractImpl, getDocumentRectCpp)(JNIEnv *env, jobject self, jlong out, jlong handle) {}
JNIEXPORT jint FN(documents_DocumentDetectorContractImpl, cropDocumentImageCpp)(JNIEnv *env, jobject self, jlong in, jlong out1, jlong out2, jlong out3,
        jfloatArray probabilities, jfloatArray rotations, jboolean cleanBorder, jboolean oneRotation, jboolean webApp,
        jboolean lowQuality, jboolean skew, jboolean dewarp, jlong handle) {
    copy_mat(env, in, out1);
    return 1;
}

/* documents.FraudDetector */
JNIEXPORT jlong FN(documents_FraudDetector, initFraudDetector)(JNIEnv *env, jobject self, jobject lcd, jlong lcdSize, jobject fraud, jlong fraudSize,
        jlong side, jlong offset, jlong maxObjects) { return HANDLE; }
JNIEXPORT void FN(documents_FraudDetector, attachFraudDetector)(JNIEnv *env, jobject self, jlong fraud, jlong detector) {}
JNIEXPORT void FN(documents_FraudDetector, attachFraudCardDetector)(JNIEnv *env, jobject self, jlong fraud, jlong detector) {}
JNIEXPORT void FN(documents_FraudDetector, closeFraudDetector)(JNIEnv *env, jobject self, jlong handle) {}
JNIEXPORT jobjectArray FN(documents_FraudDetector, findObjects)(JNIEnv *env, jobject self, jintArray classes, jlong handle) {
    return empty_array(env, "[Lcom/tortavik/lens/cpp/detectors/documents/ObjectResult;");
}
JNIEXPORT jobject FN(documents_FraudDetector, findLCDProbabilities)(JNIEnv *env, jobject self, jlong handle) {
    jclass pair = (*env)->FindClass(env, "kotlin/Pair");
    jmethodID init = (*env)->GetMethodID(env, pair, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    return (*env)->NewObject(env, pair, init, empty_array(env, "java/lang/Float"), empty_array(env, "java/lang/Float"));
}

/* cpp.GpuInfo */
JNIEXPORT jobjectArray JNICALL Java_com_tortavik_lens_cpp_GpuInfo_openCLDevices(JNIEnv *env, jobject self) {
    return empty_array(env, "java/lang/String");
}
