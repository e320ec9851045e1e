/*
 * Holds the metadata of one package as plain fields with getters and setters, and turns it into a
 * JSONObject and back through the static toJson and fromJson. toJson writes each field under a
 * fixed snake_case key and fromJson reads the same keys, so a key changed in one method but not
 * the other loses that field on a round trip, including for rows already stored as JSON. Location
 * is not written as an object: toJson flattens it into three gps keys and fromJson rebuilds a
 * Location from them. Several values have two getters, a get- and an is- name, that read the same
 * field.
 */
package com.tortavik.lens.helpers.models;

import android.location.Location;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata of one capture package: device, capture state, detections, settings and timings. It is
 * sent with the upload and stored as JSON while the upload is pending. The GPS values come from
 * location.
 */
public class DocumentInformation {
    /**
     * Written under session_id. Each field's key is fixed in both toJson and fromJson, and stored
     * JSON only reads back while the two agree.
     */
    private String sessionId;
    private String uuid;
    /**
     * Written under device_oem_id, not device_id.
     */
    private String deviceId;
    private String deviceHost;
    private String created;
    private String gpsSignalQuality;
    private String orientationDirection;
    private String source;
    private String devicePlatform;
    private String deviceModel;
    private String appVer;
    private String sdkVersion;
    /**
     * Written under system_ver.
     */
    private String systemVersion;
    private String timezone;
    private String documentType;
    private String externalId;
    private String deviceUserUuid;
    private String packageId;
    private String country;
    private String carrierName;
    private String uploadingConnection;
    private String uploadingSpeed;
    private String version;
    private JSONObject deviceInformation;
    /**
     * An object, not a flag, written under is_blurry; getIsBlurry returns this same field.
     */
    private JSONObject blurry;
    /**
     * Written under lcd_result, singular.
     */
    private JSONObject lcdResults;
    private JSONObject imageSize;
    private JSONObject meta;
    /**
     * Written under lens_settings.
     */
    private JSONObject settings;
    private JSONArray categories;
    private JSONArray lcdScores;
    private JSONArray detectedObjects;
    private JSONArray corners;
    private JSONArray events;
    /**
     * The int fields below default to 0, and fromJson also gives 0 for a missing key, so an absent
     * value and a real 0 cannot be told apart after a round trip.
     */
    private int blurDetected;
    private int documentDetected;
    private int framesCount;
    private int torchMode;
    private int autoCropped;
    /**
     * Written under is_reimbursable, as pdf is written under is_pdf.
     */
    private int reimbursable;
    private int stitches;
    private int deviceAngle;
    private int pdf;
    private int timezoneOffset;
    /**
     * Boxed so it can hold no value: null is left out of the JSON and read back as null, unlike
     * the int fields.
     */
    private Integer imageBytes;
    /**
     * Nullable like imageBytes; fromJson reads it as a double and narrows it to float.
     */
    private Float imageCompression;
    /**
     * The two booleans are written as is_emulator and is_ocr_ok and read back as false when their
     * keys are missing.
     */
    private boolean emulator;
    private boolean ocrOk;
    /**
     * The four times are written under device_processing_time and inference_time_crop,
     * inference_time_blur and inference_time_lcd; a missing key reads back as 0.0.
     */
    private double deviceProcessingTime;
    private double inferenceCropTime;
    private double inferenceBlurTime;
    private double inferenceLCDTime;
    /**
     * Never written itself: toJson keeps only its latitude, longitude and accuracy, so the rest of
     * the Location, such as its time or altitude, does not survive a round trip.
     */
    private Location location;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceHost() {
        return deviceHost;
    }

    public void setDeviceHost(String deviceHost) {
        this.deviceHost = deviceHost;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getGpsSignalQuality() {
        return gpsSignalQuality;
    }

    public void setGpsSignalQuality(String gpsSignalQuality) {
        this.gpsSignalQuality = gpsSignalQuality;
    }

    public String getOrientationDirection() {
        return orientationDirection;
    }

    public void setOrientationDirection(String orientationDirection) {
        this.orientationDirection = orientationDirection;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDevicePlatform() {
        return devicePlatform;
    }

    public void setDevicePlatform(String devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getDeviceUserUuid() {
        return deviceUserUuid;
    }

    public void setDeviceUserUuid(String deviceUserUuid) {
        this.deviceUserUuid = deviceUserUuid;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getUploadingConnection() {
        return uploadingConnection;
    }

    public void setUploadingConnection(String uploadingConnection) {
        this.uploadingConnection = uploadingConnection;
    }

    public String getUploadingSpeed() {
        return uploadingSpeed;
    }

    public void setUploadingSpeed(String uploadingSpeed) {
        this.uploadingSpeed = uploadingSpeed;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public JSONObject getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(JSONObject deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    public JSONObject getBlurry() {
        return blurry;
    }

    public void setBlurry(JSONObject blurry) {
        this.blurry = blurry;
    }

    @Nullable // no LCD results recorded
    public JSONObject getLcdResults() {
        return lcdResults;
    }

    public void setLcdResults(JSONObject lcdResults) {
        this.lcdResults = lcdResults;
    }

    public JSONObject getImageSize() {
        return imageSize;
    }

    public void setImageSize(JSONObject imageSize) {
        this.imageSize = imageSize;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    public JSONObject getSettings() {
        return settings;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public JSONArray getCategories() {
        return categories;
    }

    public void setCategories(JSONArray categories) {
        this.categories = categories;
    }

    public JSONArray getLcdScores() {
        return lcdScores;
    }

    public void setLcdScores(JSONArray lcdScores) {
        this.lcdScores = lcdScores;
    }

    public JSONArray getDetectedObjects() {
        return detectedObjects;
    }

    public void setDetectedObjects(JSONArray detectedObjects) {
        this.detectedObjects = detectedObjects;
    }

    public JSONArray getCorners() {
        return corners;
    }

    public void setCorners(JSONArray corners) {
        this.corners = corners;
    }

    public JSONArray getEvents() {
        return events;
    }

    public void setEvents(JSONArray events) {
        this.events = events;
    }

    public int getBlurDetected() {
        return blurDetected;
    }

    public void setBlurDetected(int blurDetected) {
        this.blurDetected = blurDetected;
    }

    public int getDocumentDetected() {
        return documentDetected;
    }

    public void setDocumentDetected(int documentDetected) {
        this.documentDetected = documentDetected;
    }

    public int getFramesCount() {
        return framesCount;
    }

    public void setFramesCount(int framesCount) {
        this.framesCount = framesCount;
    }

    public int getTorchMode() {
        return torchMode;
    }

    public void setTorchMode(int torchMode) {
        this.torchMode = torchMode;
    }

    public int getAutoCropped() {
        return autoCropped;
    }

    public void setAutoCropped(int autoCropped) {
        this.autoCropped = autoCropped;
    }

    public int getReimbursable() {
        return reimbursable;
    }

    public void setReimbursable(int reimbursable) {
        this.reimbursable = reimbursable;
    }

    public int getStitches() {
        return stitches;
    }

    public void setStitches(int stitches) {
        this.stitches = stitches;
    }

    public int getDeviceAngle() {
        return deviceAngle;
    }

    public void setDeviceAngle(int deviceAngle) {
        this.deviceAngle = deviceAngle;
    }

    public int getPdf() {
        return pdf;
    }

    public void setPdf(int pdf) {
        this.pdf = pdf;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    @Nullable // set per page, after its EXIF is written
    public Integer getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(Integer imageBytes) {
        this.imageBytes = imageBytes;
    }

    @Nullable // no size limit set
    public Float getImageCompression() {
        return imageCompression;
    }

    public void setImageCompression(Float imageCompression) {
        this.imageCompression = imageCompression;
    }

    public boolean getEmulator() {
        return emulator;
    }

    public void setEmulator(boolean emulator) {
        this.emulator = emulator;
    }

    public boolean getOcrOk() {
        return ocrOk;
    }

    public void setOcrOk(boolean ocrOk) {
        this.ocrOk = ocrOk;
    }

    public double getDeviceProcessingTime() {
        return deviceProcessingTime;
    }

    public void setDeviceProcessingTime(double deviceProcessingTime) {
        this.deviceProcessingTime = deviceProcessingTime;
    }

    public double getInferenceCropTime() {
        return inferenceCropTime;
    }

    public void setInferenceCropTime(double inferenceCropTime) {
        this.inferenceCropTime = inferenceCropTime;
    }

    public double getInferenceBlurTime() {
        return inferenceBlurTime;
    }

    public void setInferenceBlurTime(double inferenceBlurTime) {
        this.inferenceBlurTime = inferenceBlurTime;
    }

    public double getInferenceLCDTime() {
        return inferenceLCDTime;
    }

    public void setInferenceLCDTime(double inferenceLCDTime) {
        this.inferenceLCDTime = inferenceLCDTime;
    }

    /**
     * Reads the same field as getEmulator.
     */
    public boolean isEmulator() {
        return emulator;
    }

    /**
     * Returns the blurry object, the same as getBlurry.
     */
    public JSONObject getIsBlurry() {
        return blurry;
    }

    /**
     * Reads the same field as getOcrOk.
     */
    public boolean isOcrOk() {
        return ocrOk;
    }

    /**
     * Reads the same field as getPdf.
     */
    public int getIsPdf() {
        return pdf;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Setting null makes the next toJson leave out all three gps keys.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    @Nullable // no location
    public Double getGpsLatitude() {
        // A null result makes toJson drop gps_latitude, because JSONObject.put with a null value
        // removes the key.
        return location != null ? location.getLatitude() : null;
    }

    @Nullable // no location
    public Double getGpsLongitude() {
        return location != null ? location.getLongitude() : null;
    }

    @Nullable // no location
    public Float getGpsAccuracy() {
        // Null also when the location carries no accuracy; fromJson sets accuracy only when
        // gps_accuracy is present, so that state survives a round trip.
        return location != null && location.hasAccuracy() ? location.getAccuracy() : null;
    }

    /**
     * information must not be null; DocumentInformationConverter.toText checks that before
     * calling. Null fields are left out, since put with a null value removes the key, and fromJson
     * then restores them as null.
     */
    public static JSONObject toJson(DocumentInformation information) {
        JSONObject json = new JSONObject();
        try {
            // Keys are snake_case, and several differ from the field names, such as device_oem_id,
            // system_ver, lens_settings and the is_ flags.
            json.put("session_id", information.sessionId);
            json.put("uuid", information.uuid);
            json.put("device_oem_id", information.deviceId);
            json.put("device_host", information.deviceHost);
            json.put("created", information.created);
            json.put("gps_signal_quality", information.gpsSignalQuality);
            json.put("orientation_direction", information.orientationDirection);
            json.put("source", information.source);
            json.put("device_platform", information.devicePlatform);
            json.put("device_model", information.deviceModel);
            json.put("app_ver", information.appVer);
            json.put("sdk_version", information.sdkVersion);
            json.put("system_ver", information.systemVersion);
            json.put("timezone", information.timezone);
            json.put("document_type", information.documentType);
            json.put("external_id", information.externalId);
            json.put("device_user_uuid", information.deviceUserUuid);
            json.put("package_id", information.packageId);
            json.put("country", information.country);
            json.put("carrier_name", information.carrierName);
            json.put("uploading_connection", information.uploadingConnection);
            json.put("uploading_speed", information.uploadingSpeed);
            json.put("version", information.version);
            json.put("device_information", information.deviceInformation);
            json.put("is_blurry", information.blurry);
            json.put("lcd_result", information.lcdResults);
            json.put("image_size", information.imageSize);
            json.put("meta", information.meta);
            json.put("lens_settings", information.settings);
            json.put("categories", information.categories);
            json.put("lcd_scores", information.lcdScores);
            json.put("detected_objects", information.detectedObjects);
            json.put("corners", information.corners);
            json.put("events", information.events);
            // Ints and booleans get their key every time, even at 0 or false.
            json.put("blur_detected", information.blurDetected);
            json.put("document_detected", information.documentDetected);
            json.put("frames_count", information.framesCount);
            json.put("torch_mode", information.torchMode);
            json.put("auto_cropped", information.autoCropped);
            json.put("is_reimbursable", information.reimbursable);
            json.put("stitches", information.stitches);
            json.put("device_angle", information.deviceAngle);
            json.put("is_pdf", information.pdf);
            json.put("timezone_offset", information.timezoneOffset);
            // A null imageBytes or imageCompression leaves its key out, which fromJson detects
            // with has.
            json.put("image_bytes", information.imageBytes);
            json.put("image_compression", information.imageCompression);
            json.put("is_emulator", information.emulator);
            json.put("is_ocr_ok", information.ocrOk);
            json.put("device_processing_time", information.deviceProcessingTime);
            json.put("inference_time_crop", information.inferenceCropTime);
            json.put("inference_time_blur", information.inferenceBlurTime);
            json.put("inference_time_lcd", information.inferenceLCDTime);
            // Without a location all three gps keys are absent.
            json.put("gps_latitude", information.getGpsLatitude());
            json.put("gps_longitude", information.getGpsLongitude());
            json.put("gps_accuracy", information.getGpsAccuracy());
        } catch (JSONException e) {
            // If any put throws, for example on a NaN or infinite double, the trace is printed
            // here and the object is still returned, holding only the keys written before that
            // put.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads back what toJson wrote; a missing key keeps the field's default.
     */
    public static DocumentInformation fromJson(JSONObject json) {
        DocumentInformation information = new DocumentInformation();
        // opt gives null for a missing key, so absent strings stay null; a present value has to be
        // a string for the cast to succeed.
        information.sessionId = (String) json.opt("session_id");
        information.uuid = (String) json.opt("uuid");
        information.deviceId = (String) json.opt("device_oem_id");
        information.deviceHost = (String) json.opt("device_host");
        information.created = (String) json.opt("created");
        information.gpsSignalQuality = (String) json.opt("gps_signal_quality");
        information.orientationDirection = (String) json.opt("orientation_direction");
        information.source = (String) json.opt("source");
        information.devicePlatform = (String) json.opt("device_platform");
        information.deviceModel = (String) json.opt("device_model");
        information.appVer = (String) json.opt("app_ver");
        information.sdkVersion = (String) json.opt("sdk_version");
        information.systemVersion = (String) json.opt("system_ver");
        information.timezone = (String) json.opt("timezone");
        information.documentType = (String) json.opt("document_type");
        information.externalId = (String) json.opt("external_id");
        information.deviceUserUuid = (String) json.opt("device_user_uuid");
        information.packageId = (String) json.opt("package_id");
        information.country = (String) json.opt("country");
        information.carrierName = (String) json.opt("carrier_name");
        information.uploadingConnection = (String) json.opt("uploading_connection");
        information.uploadingSpeed = (String) json.opt("uploading_speed");
        information.version = (String) json.opt("version");
        // optJSONObject and optJSONArray give null when the key is missing or holds a value of
        // another type.
        information.deviceInformation = json.optJSONObject("device_information");
        information.blurry = json.optJSONObject("is_blurry");
        information.lcdResults = json.optJSONObject("lcd_result");
        information.imageSize = json.optJSONObject("image_size");
        information.meta = json.optJSONObject("meta");
        information.settings = json.optJSONObject("lens_settings");
        information.categories = json.optJSONArray("categories");
        information.lcdScores = json.optJSONArray("lcd_scores");
        information.detectedObjects = json.optJSONArray("detected_objects");
        information.corners = json.optJSONArray("corners");
        information.events = json.optJSONArray("events");
        // optInt gives 0 for a missing key, which matches the field default.
        information.blurDetected = json.optInt("blur_detected");
        information.documentDetected = json.optInt("document_detected");
        information.framesCount = json.optInt("frames_count");
        information.torchMode = json.optInt("torch_mode");
        information.autoCropped = json.optInt("auto_cropped");
        information.reimbursable = json.optInt("is_reimbursable");
        information.stitches = json.optInt("stitches");
        information.deviceAngle = json.optInt("device_angle");
        information.pdf = json.optInt("is_pdf");
        information.timezoneOffset = json.optInt("timezone_offset");
        // has separates a missing key from a stored 0: {"image_bytes": 0} gives 0, while no key
        // gives null.
        information.imageBytes = json.has("image_bytes") ? json.optInt("image_bytes") : null;
        // Read as a double and cast to float, e.g. 0.5 becomes 0.5f; no key gives null.
        information.imageCompression = json.has("image_compression") ? (float) json.optDouble("image_compression") : null;
        // A missing flag reads as false.
        information.emulator = json.optBoolean("is_emulator");
        information.ocrOk = json.optBoolean("is_ocr_ok");
        // The default 0.0 is passed because optDouble without one returns NaN for a missing key.
        information.deviceProcessingTime = json.optDouble("device_processing_time", 0.0);
        information.inferenceCropTime = json.optDouble("inference_time_crop", 0.0);
        information.inferenceBlurTime = json.optDouble("inference_time_blur", 0.0);
        information.inferenceLCDTime = json.optDouble("inference_time_lcd", 0.0);
        // A location is rebuilt only when both coordinates are present; with either missing,
        // location stays null and all three gps getters return null.
        if (json.has("gps_latitude") && json.has("gps_longitude")) {
            Location location = new Location("");
            location.setLatitude(json.optDouble("gps_latitude"));
            location.setLongitude(json.optDouble("gps_longitude"));
            // Accuracy is set only when stored, so {"gps_latitude": 52.5, "gps_longitude": 13.4}
            // gives a location whose hasAccuracy is false and whose getGpsAccuracy is null.
            if (json.has("gps_accuracy")) {
                location.setAccuracy((float) json.optDouble("gps_accuracy"));
            }
            information.location = location;
        }
        return information;
    }
}
