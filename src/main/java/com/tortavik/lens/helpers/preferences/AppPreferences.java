/*
 * Keeps the SDK's saved settings, flags, counters and last-result strings in one private
 * SharedPreferences file. Each value has a typed getter and setter bound to a fixed key. The
 * constructor looks up the file once. Every getter reads with a hard-coded default, and every
 * setter opens its own editor and calls apply(), so later reads see the new value at once while
 * the disk write runs in the background. Some boolean keys also have an isX() alias that only
 * calls the matching getter. fillPreferencesCache() can be called first so that the wait for the
 * file to load happens up front.
 */
package com.tortavik.lens.helpers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences, kept in one SharedPreferences file. Each value is stored under one key and
 * can be read and written both as getX()/setX() and, for flags, as isX().
 */
public class AppPreferences {
    /**
     * Name of the backing file. Changing it would point every accessor at a new, empty file, so
     * every getter would return its default until the value is written again.
     */
    private static final String PREFERENCES_NAME = "tortavik_lens_preferences";

    /**
     * Used by every accessor. Within one process Android returns the same SharedPreferences object
     * for the same file name, so separate AppPreferences instances see each other's writes at
     * once.
     */
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // Using the application context means the held preferences object does not keep a passed
        // Activity or Service reachable. MODE_PRIVATE limits the file to this app.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reading every value makes SharedPreferences finish loading its file, so later reads do not
     * wait for the disk.
     */
    public void fillPreferencesCache() {
        // The returned map is thrown away; only the blocking load matters. Calling this on a
        // background thread moves the wait off whichever thread reads next.
        preferences.getAll();
    }

    /**
     * Every boolean getter has this shape: it returns the stored value, or the literal default
     * when the key was never written or was removed. All of them default to false except detect,
     * document_detected and geometric_correction, which default to true.
     */
    public boolean getAfterCaptureCloseView() {
        return preferences.getBoolean("after_capture_close_view", false);
    }

    /**
     * Every setter has this shape: a new editor for each call, then apply(). apply() updates
     * memory before it returns and writes to disk later, so setAfterCaptureCloseView(true)
     * followed at once by getAfterCaptureCloseView() returns true. Successive setter calls each
     * queue their own write; this class never groups several values into one edit.
     */
    public void setAfterCaptureCloseView(boolean value) {
        preferences.edit().putBoolean("after_capture_close_view", value).apply();
    }

    /**
     * Each key is a plain string literal repeated in its getter and setter. If only one of the two
     * is edited, reads fall back to the default. Reading a key with a different type than it was
     * written with throws ClassCastException.
     */
    public boolean getAutoDocumentDetectCrop() {
        return preferences.getBoolean("auto_document_detect_crop", false);
    }

    public void setAutoDocumentDetectCrop(boolean value) {
        preferences.edit().putBoolean("auto_document_detect_crop", value).apply();
    }

    public boolean getAutoLightDetection() {
        return preferences.getBoolean("auto_light_detection", false);
    }

    public void setAutoLightDetection(boolean value) {
        preferences.edit().putBoolean("auto_light_detection", value).apply();
    }

    public boolean getBackUpImageInGallery() {
        return preferences.getBoolean("back_up_image_in_gallery", false);
    }

    public void setBackUpImageInGallery(boolean value) {
        preferences.edit().putBoolean("back_up_image_in_gallery", value).apply();
    }

    /**
     * blur_detected here and blur_detection below are distinct keys that hold separate values. A
     * rename must keep them apart.
     */
    public boolean getBlurDetected() {
        return preferences.getBoolean("blur_detected", false);
    }

    public void setBlurDetected(boolean value) {
        preferences.edit().putBoolean("blur_detected", value).apply();
    }

    public boolean getBlurDetection() {
        return preferences.getBoolean("blur_detection", false);
    }

    public void setBlurDetection(boolean value) {
        preferences.edit().putBoolean("blur_detection", value).apply();
    }

    public boolean getCollectCategory() {
        return preferences.getBoolean("collect_category", false);
    }

    public void setCollectCategory(boolean value) {
        preferences.edit().putBoolean("collect_category", value).apply();
    }

    public boolean getCollectCostCodes() {
        return preferences.getBoolean("collect_cost_codes", false);
    }

    public void setCollectCostCodes(boolean value) {
        preferences.edit().putBoolean("collect_cost_codes", value).apply();
    }

    public boolean getCollectExternalId() {
        return preferences.getBoolean("collect_external_id", false);
    }

    public void setCollectExternalId(boolean value) {
        preferences.edit().putBoolean("collect_external_id", value).apply();
    }

    public boolean getCollectNotes() {
        return preferences.getBoolean("collect_notes", false);
    }

    public void setCollectNotes(boolean value) {
        preferences.edit().putBoolean("collect_notes", value).apply();
    }

    public boolean getCollectProjectCustomer() {
        return preferences.getBoolean("collect_project_customer", false);
    }

    public void setCollectProjectCustomer(boolean value) {
        preferences.edit().putBoolean("collect_project_customer", value).apply();
    }

    public boolean getCollectTag() {
        return preferences.getBoolean("collect_tag", false);
    }

    public void setCollectTag(boolean value) {
        preferences.edit().putBoolean("collect_tag", value).apply();
    }

    /** Nothing writes it: on, the live detection (and long-receipt stitching) runs and its indicator shows */
    public boolean getDetect() {
        return preferences.getBoolean("detect", true);
    }

    public void setDetect(boolean value) {
        preferences.edit().putBoolean("detect", value).apply();
    }

    /**
     * Defaults to true, so on a new file this flag reads as set before anything writes it.
     */
    public boolean getDocumentDetected() {
        return preferences.getBoolean("document_detected", true);
    }

    public void setDocumentDetected(boolean value) {
        preferences.edit().putBoolean("document_detected", value).apply();
    }

    public boolean getGeometricCorrection() {
        return preferences.getBoolean("geometric_correction", true);
    }

    public void setGeometricCorrection(boolean value) {
        preferences.edit().putBoolean("geometric_correction", value).apply();
    }

    /**
     * A separate key from geometric_correction, with the opposite default. On a new file,
     * geometric_correction reads true while this one reads false.
     */
    public boolean getGeometricCorrectionApplied() {
        return preferences.getBoolean("geometric_correction_applied", false);
    }

    public void setGeometricCorrectionApplied(boolean value) {
        preferences.edit().putBoolean("geometric_correction_applied", value).apply();
    }

    public boolean getGlareDetection() {
        return preferences.getBoolean("glare_detection", false);
    }

    public void setGlareDetection(boolean value) {
        preferences.edit().putBoolean("glare_detection", value).apply();
    }

    public boolean getHandsFreeDocumentCapture() {
        return preferences.getBoolean("hands_free_document_capture", false);
    }

    public void setHandsFreeDocumentCapture(boolean value) {
        preferences.edit().putBoolean("hands_free_document_capture", value).apply();
    }

    public boolean getAutoCropped() {
        return preferences.getBoolean("auto_cropped", false);
    }

    /**
     * The isX() aliases from here to isGPUSupported() add no logic of their own. Not every flag
     * has one; getMultipleDocuments() and getTorchModeEnabled(), for example, do not. A new alias
     * must call its getter so that both forms read the same key.
     */
    public boolean isAutoCropped() {
        return getAutoCropped();
    }

    public void setAutoCropped(boolean value) {
        preferences.edit().putBoolean("auto_cropped", value).apply();
    }

    public boolean getLogVideoOn() {
        return preferences.getBoolean("log_video_on", false);
    }

    public boolean isLogVideoOn() {
        return getLogVideoOn();
    }

    public void setLogVideoOn(boolean value) {
        preferences.edit().putBoolean("log_video_on", value).apply();
    }

    public boolean getPDFBrowse() {
        return preferences.getBoolean("pdf_browse", false);
    }

    public boolean isPDFBrowse() {
        return getPDFBrowse();
    }

    public void setPDFBrowse(boolean value) {
        preferences.edit().putBoolean("pdf_browse", value).apply();
    }

    public boolean getRunningTest() {
        return preferences.getBoolean("running_test", false);
    }

    public boolean isRunningTest() {
        return getRunningTest();
    }

    public void setRunningTest(boolean value) {
        preferences.edit().putBoolean("running_test", value).apply();
    }

    public boolean getSecretLogsOn() {
        return preferences.getBoolean("secret_logs_on", false);
    }

    public boolean isSecretLogsOn() {
        return getSecretLogsOn();
    }

    public void setSecretLogsOn(boolean value) {
        preferences.edit().putBoolean("secret_logs_on", value).apply();
    }

    public boolean getStitchGallery() {
        return preferences.getBoolean("stitch_gallery", false);
    }

    public boolean isStitchGallery() {
        return getStitchGallery();
    }

    public void setStitchGallery(boolean value) {
        preferences.edit().putBoolean("stitch_gallery", value).apply();
    }

    /**
     * Defaults to false, so until something stores true, both getValidClient() and isValidClient()
     * return false.
     */
    public boolean getValidClient() {
        return preferences.getBoolean("valid_client", false);
    }

    public boolean isValidClient() {
        return getValidClient();
    }

    public void setValidClient(boolean value) {
        preferences.edit().putBoolean("valid_client", value).apply();
    }

    public boolean getMultipleDocuments() {
        return preferences.getBoolean("multiple_documents", false);
    }

    public void setMultipleDocuments(boolean value) {
        preferences.edit().putBoolean("multiple_documents", value).apply();
    }

    public boolean getShowPoweredByTortavik() {
        return preferences.getBoolean("show_powered_by_tortavik", false);
    }

    public void setShowPoweredByTortavik(boolean value) {
        preferences.edit().putBoolean("show_powered_by_tortavik", value).apply();
    }

    public boolean getTorchModeEnabled() {
        return preferences.getBoolean("torch_mode_enabled", false);
    }

    public void setTorchModeEnabled(boolean value) {
        preferences.edit().putBoolean("torch_mode_enabled", value).apply();
    }

    public boolean getUserSettingsEnabled() {
        return preferences.getBoolean("user_settings_enabled", false);
    }

    public void setUserSettingsEnabled(boolean value) {
        preferences.edit().putBoolean("user_settings_enabled", value).apply();
    }

    public boolean getViaVoiceAnimation() {
        return preferences.getBoolean("via_voice_animation", false);
    }

    public void setViaVoiceAnimation(boolean value) {
        preferences.edit().putBoolean("via_voice_animation", value).apply();
    }

    public boolean getFraudDetectionOn() {
        return preferences.getBoolean("fraud_detection_on", false);
    }

    public boolean isFraudDetectionOn() {
        return getFraudDetectionOn();
    }

    public void setFraudDetectionOn(boolean value) {
        preferences.edit().putBoolean("fraud_detection_on", value).apply();
    }

    public boolean getGPUSupported() {
        return preferences.getBoolean("gpu_supported", false);
    }

    public boolean isGPUSupported() {
        return getGPUSupported();
    }

    public void setGPUSupported(boolean value) {
        preferences.edit().putBoolean("gpu_supported", value).apply();
    }

    /**
     * Every integer key defaults to 0, so a counter read before its first write starts at 0.
     * Raising a count takes a get followed by a set, which are two separate calls with no locking
     * between them.
     */
    public int getBlurDialogCount() {
        return preferences.getInt("blur_dialog_count", 0);
    }

    public void setBlurDialogCount(int value) {
        preferences.edit().putInt("blur_dialog_count", value).apply();
    }

    public int getCameraLandscapeToastCount() {
        return preferences.getInt("camera_landscape_toast_count", 0);
    }

    public void setCameraLandscapeToastCount(int value) {
        preferences.edit().putInt("camera_landscape_toast_count", value).apply();
    }

    public int getCameraToastCount() {
        return preferences.getInt("camera_toast_count", 0);
    }

    public void setCameraToastCount(int value) {
        preferences.edit().putInt("camera_toast_count", value).apply();
    }

    public int getGalleryCounter() {
        return preferences.getInt("gallery_counter", 0);
    }

    public void setGalleryCounter(int value) {
        preferences.edit().putInt("gallery_counter", value).apply();
    }

    public int getGuideCounter() {
        return preferences.getInt("guide_counter", 0);
    }

    public void setGuideCounter(int value) {
        preferences.edit().putInt("guide_counter", value).apply();
    }

    public int getImagesCount() {
        return preferences.getInt("images_count", 0);
    }

    public void setImagesCount(int value) {
        preferences.edit().putInt("images_count", value).apply();
    }

    /**
     * An unset value reads as 0, which cannot be told apart from a stored 0.
     */
    public int getLastSelectedDocumentType() {
        return preferences.getInt("last_selected_document_type", 0);
    }

    public void setLastSelectedDocumentType(int value) {
        preferences.edit().putInt("last_selected_document_type", value).apply();
    }

    public int getRotationDetected() {
        return preferences.getInt("rotation_detected", 0);
    }

    public void setRotationDetected(int value) {
        preferences.edit().putInt("rotation_detected", value).apply();
    }

    public int getStitchedFramesCount() {
        return preferences.getInt("stitched_frames_count", 0);
    }

    public void setStitchedFramesCount(int value) {
        preferences.edit().putInt("stitched_frames_count", value).apply();
    }

    public int getStitchToastCount() {
        return preferences.getInt("stitch_toast_count", 0);
    }

    public void setStitchToastCount(int value) {
        preferences.edit().putInt("stitch_toast_count", value).apply();
    }

    public int getDeviceAngle() {
        return preferences.getInt("device_angle", 0);
    }

    public void setDeviceAngle(int value) {
        preferences.edit().putInt("device_angle", value).apply();
    }

    public int getCropToastCount() {
        return preferences.getInt("crop_toast_count", 0);
    }

    public void setCropToastCount(int value) {
        preferences.edit().putInt("crop_toast_count", value).apply();
    }

    public int getValidateClientRetry() {
        return preferences.getInt("validate_client_retry", 0);
    }

    public void setValidateClientRetry(int value) {
        preferences.edit().putInt("validate_client_retry", value).apply();
    }

    public int getBroadcastClient() {
        return preferences.getInt("broadcast_client", 0);
    }

    public void setBroadcastClient(int value) {
        preferences.edit().putInt("broadcast_client", value).apply();
    }

    /**
     * Returns -1 until a score is written. A caller can therefore tell "never stored" from any
     * stored score that is not -1.
     */
    public float getBlurScore() {
        return preferences.getFloat("blur_score", -1f);
    }

    public void setBlurScore(float value) {
        preferences.edit().putFloat("blur_score", value).apply();
    }

    /**
     * Defaults to 1, not 0, unlike the other numeric keys, so an unwritten zoom reads as 1.
     */
    public float getZoomLevel() {
        return preferences.getFloat("zoom_level", 1f);
    }

    public void setZoomLevel(float value) {
        preferences.edit().putFloat("zoom_level", value).apply();
    }

    /**
     * Returns 0 until written. This class attaches no unit and no check to the stored long.
     */
    public long getExpirationDate() {
        return preferences.getLong("expiration_date", 0L);
    }

    public void setExpirationDate(long value) {
        preferences.edit().putLong("expiration_date", value).apply();
    }

    /**
     * Every string key defaults to null, so callers must handle null. SharedPreferences treats
     * putString with null as removing the key, so setBarcodes(null) followed by getBarcodes()
     * returns the default null again.
     */
    public String getBarcodes() {
        return preferences.getString("barcodes", null);
    }

    public void setBarcodes(String value) {
        preferences.edit().putString("barcodes", value).apply();
    }

    public String getCorners() {
        return preferences.getString("corners", null);
    }

    public void setCorners(String value) {
        preferences.edit().putString("corners", value).apply();
    }

    public String getDetectedObjects() {
        return preferences.getString("detected_objects", null);
    }

    public void setDetectedObjects(String value) {
        preferences.edit().putString("detected_objects", value).apply();
    }

    public String getImageSize() {
        return preferences.getString("image_size", null);
    }

    public void setImageSize(String value) {
        preferences.edit().putString("image_size", value).apply();
    }

    public String getLcdResults() {
        return preferences.getString("lcd_results", null);
    }

    public void setLcdResults(String value) {
        preferences.edit().putString("lcd_results", value).apply();
    }

    public String getLcdScores() {
        return preferences.getString("lcd_scores", null);
    }

    public void setLcdScores(String value) {
        preferences.edit().putString("lcd_scores", value).apply();
    }

    public String getOrientation() {
        return preferences.getString("orientation", null);
    }

    public void setOrientation(String value) {
        preferences.edit().putString("orientation", value).apply();
    }

    public String getScanInternalSource() {
        return preferences.getString("scan_internal_source", null);
    }

    public void setScanInternalSource(String value) {
        preferences.edit().putString("scan_internal_source", value).apply();
    }

    public String getSource() {
        return preferences.getString("source", null);
    }

    public void setSource(String value) {
        preferences.edit().putString("source", value).apply();
    }

    /**
     * Nothing here creates the uuid; it stays null until a caller stores one.
     */
    public String getUuid() {
        return preferences.getString("uuid", null);
    }

    public void setUuid(String value) {
        preferences.edit().putString("uuid", value).apply();
    }

    /**
     * Upload speed and time are kept as strings, not numbers. Any formatting belongs to the
     * caller, and a numeric use must parse whatever was written.
     */
    public String getUploadingSpeed() {
        return preferences.getString("uploading_speed", null);
    }

    public void setUploadingSpeed(String value) {
        preferences.edit().putString("uploading_speed", value).apply();
    }

    public String getUploadingTime() {
        return preferences.getString("uploading_time", null);
    }

    public void setUploadingTime(String value) {
        preferences.edit().putString("uploading_time", value).apply();
    }

    /**
     * Kept as raw text. Nothing here parses or validates it, so the reader gets back exactly the
     * string last written, or null.
     */
    public String getUploadRegionsJson() {
        return preferences.getString("upload_regions_json", null);
    }

    public void setUploadRegionsJson(String value) {
        preferences.edit().putString("upload_regions_json", value).apply();
    }

    /**
     * Holds only the last OCR JSON written. Each set replaces the previous value, and no history
     * is kept.
     */
    public String getLastOCRJson() {
        return preferences.getString("last_ocr_json", null);
    }

    public void setLastOCRJson(String value) {
        preferences.edit().putString("last_ocr_json", value).apply();
    }

    /**
     * This and the next two model keys are independent strings, each null until set. Setting one
     * leaves the others unchanged.
     */
    public String getCropModelKey() {
        return preferences.getString("crop_model_key", null);
    }

    public void setCropModelKey(String value) {
        preferences.edit().putString("crop_model_key", value).apply();
    }

    public String getStitchModelKey() {
        return preferences.getString("stitch_model_key", null);
    }

    public void setStitchModelKey(String value) {
        preferences.edit().putString("stitch_model_key", value).apply();
    }

    public String getCropCardModelKey() {
        return preferences.getString("crop_card_model_key", null);
    }

    /**
     * Like every setter, this one returns before the value reaches disk. A process killed right
     * after the call may lose the write, while the in-memory value has already changed for readers
     * in that process.
     */
    public void setCropCardModelKey(String value) {
        preferences.edit().putString("crop_card_model_key", value).apply();
    }
}
