/*
 * Chooses the upload destination (bucket, regions, identity, token, folder) from a regions JSON
 * cached in AppPreferences. With no cached JSON, a default UploadConfig is returned, with partner
 * defaults in partner mode. Otherwise a configured awsRegion picks the region whose bucket_region
 * matches it; without one, the region nearest the location is used, or the first region when there
 * is no location. Both builders read the shared "pool" object in partner mode and fill the config
 * through applyBucketConfig. getRegion separately maps a region name to the AWS SDK Regions enum.
 */
package com.tortavik.lens.helpers

import android.app.Activity
import android.content.Context
import android.location.Location
import com.amazonaws.regions.Regions
import com.tortavik.lens.helpers.preferences.AppPreferences
import org.json.JSONArray
import org.json.JSONObject

object RegionHelper {

    fun getTortavikLensRegion(
        applicationContext: Context,
        location: Location?,
        settings: TortavikLensSettings
    ): UploadConfig {
        val regionsJson = AppPreferences(applicationContext).getUploadRegionsJson()
        return if (regionsJson.isNullOrEmpty()) {
            var uploadConfig = UploadConfig()
            if (ApiUrls.isPartner()) {
                uploadConfig = uploadConfig.defaultPartnerValues()
            }
            uploadConfig
        } else {
            // An explicit awsRegion setting takes precedence over the device location.
            if (settings.awsRegion?.isNotEmpty() == true) {
                buildRegionForAwsRegion(regionsJson, settings, applicationContext)
            } else {
                buildRegionFromLocation(regionsJson, location, applicationContext)
            }
        }
    }

    private fun buildRegionForAwsRegion(
        regionsJson: String,
        settings: TortavikLensSettings,
        applicationContext: Context
    ): UploadConfig {
        // org.json throws JSONException here on malformed text, and on the next lines when
        // "regions" is missing.
        val jsonObject = JSONObject(regionsJson)
        val uploadConfig = UploadConfig()

        var defaultIdentityId = ""
        var defaultToken = ""
        val regionsArray = jsonObject.getJSONArray("regions")

        if (ApiUrls.isPartner()) {
            // In partner mode without a "pool" object, client validation is started with no
            // activity, load balancing on and an empty callback. The returned config has no bucket
            // fields filled.
            if (!jsonObject.has("pool")) {
                val activity: Activity? = null
                val loadBalance = true
                PartnerHelper.validateClientId(activity, applicationContext, loadBalance) { }
                return uploadConfig
            }
            val poolJsonObject = jsonObject.getJSONObject("pool")
            defaultIdentityId = poolJsonObject.getString("identity_id")
            defaultToken = poolJsonObject.getString("token")
            if (poolJsonObject.has("id")) {
                val poolId = poolJsonObject.getString("id")
                uploadConfig.poolId = poolId
            }
        }

        // Defaults to index 0 when no region matches. The loop does not stop at a match, so the
        // last match wins: with bucket_region values [us-east-1, eu-west-1, us-east-1] and
        // awsRegion us-east-1, index 2 is used.
        var minDistanceCount = 0
        for (index in 0 until regionsArray.length()) {
            val regionJsonObject = regionsArray.getJSONObject(index)

            val regionAwsRegion = regionJsonObject.getString("bucket_region")
            if (regionAwsRegion == settings.awsRegion) {
                minDistanceCount = index
            }
        }

        // An empty regions array makes getJSONObject(0) throw JSONException.
        val regionJsonObject = regionsArray.getJSONObject(minDistanceCount)
        // Same fields as a region chosen by location, pool region and log bucket included.
        applyBucketConfig(uploadConfig, regionJsonObject, defaultIdentityId, defaultToken)

        // Pretty-prints the chosen region with an indent of 2 for the exported log.
        ExportLogsHelper.appendLog("Region selected: \n" + regionJsonObject.toString(2), applicationContext)
        return uploadConfig
    }

    private fun buildRegionFromLocation(
        regionsJson: String,
        location: Location?,
        applicationContext: Context
    ): UploadConfig {
        val jsonObject = JSONObject(regionsJson)
        val uploadConfig = UploadConfig()

        var defaultIdentityId = ""
        var defaultToken = ""
        val regionsArray = jsonObject.getJSONArray("regions")

        if (ApiUrls.isPartner()) {
            if (!jsonObject.has("pool")) {
                val activity: Activity? = null
                val loadBalance = true
                PartnerHelper.validateClientId(activity, applicationContext, loadBalance) { }
                return uploadConfig
            }
            val poolJsonObject = jsonObject.getJSONObject("pool")
            defaultIdentityId = poolJsonObject.getString("identity_id")
            defaultToken = poolJsonObject.getString("token")
            if (poolJsonObject.has("id")) {
                val poolId = poolJsonObject.getString("id")
                uploadConfig.poolId = poolId
            }
        }
        // A null location means no distance can be measured, so the first listed region is used
        // instead.
        if (location != null) {
            val (minDistance, minDistanceCount) = findNearestRegion(location, regionsArray)
            val regionJsonObject = regionsArray.getJSONObject(minDistanceCount)
            applyBucketConfig(uploadConfig, regionJsonObject, defaultIdentityId, defaultToken)

            Logger.d("RegionHelper", "minDistance: $minDistance")
            Logger.d("RegionHelper", "region name: ${uploadConfig.bucketName}")
            ExportLogsHelper.appendLog("Region selected: \n" + regionJsonObject.toString(2), applicationContext)
        } else {
            applyFirstRegion(applicationContext, regionsArray, uploadConfig, defaultIdentityId, defaultToken)
        }
        return uploadConfig
    }

    private fun applyBucketConfig(
        awsConfig: UploadConfig,
        bucket: JSONObject,
        defaultIdentityId: String,
        defaultToken: String
    ) {
        // Partner configs take the identity from the pool object. Other configs read "pool_id"
        // from the chosen bucket.
        awsConfig.identityId = if (ApiUrls.isPartner()) defaultIdentityId else bucket.getString("pool_id")
        awsConfig.bucketName = bucket.getString("name")
        awsConfig.bucketRegion = bucket.getString("bucket_region")
        awsConfig.bucket = bucket.getString("bucket")
        // The pool region is the text before the first colon of the identity id, so
        // "eu-west-1:abc" gives "eu-west-1". An id without a colon is used whole. A null id throws
        // on !!, and that failure falls back to bucket_region.
        awsConfig.poolRegion = try {
            val identityId = awsConfig.identityId
            val split = identityId!!.split(":")
            split.first()
        } catch (ex: Exception) {
            bucket.getString("bucket_region")
        }
        // lat, lng, name, bucket and folder are required, and getDouble or getString throws when
        // one is missing. The log bucket fields are optional and are left unchanged when absent.
        awsConfig.lat = bucket.getDouble("lat")
        awsConfig.lng = bucket.getDouble("lng")
        // The token comes only from the partner pool; other callers pass the unchanged initial
        // value.
        awsConfig.token = defaultToken
        awsConfig.folder = bucket.getString("folder")
        if (bucket.has("log_bucket")) {
            awsConfig.logBucket = bucket.getString("log_bucket")
        }
        if (bucket.has("log_bucket_region")) {
            awsConfig.logBucketRegion = bucket.getString("log_bucket_region")
        }
    }

    /**
     * Linear scan where the first region seeds the minimum, and later regions replace it only when
     * strictly closer. With distances 500, 200 and 200, index 1 wins. An empty array returns
     * distance 0 at index 0, and the caller's getJSONObject(0) then throws.
     */
    private fun findNearestRegion(location: Location, regionsArray: JSONArray): RegionLocationData {
        var minDistance = 0f
        var minDistanceCount = 0
        for (index in 0 until regionsArray.length()) {
            if (index == 0) {
                val loc = Location("bucket")
                val regJsonObject = regionsArray.getJSONObject(index)
                loc.latitude = regJsonObject.getDouble("lat")
                loc.longitude = regJsonObject.getDouble("lng")
                minDistance = location.distanceTo(loc)
                minDistanceCount = index
            } else {
                val loc = Location("bucket")
                val regJsonObject = regionsArray.getJSONObject(index)
                loc.latitude = regJsonObject.getDouble("lat")
                loc.longitude = regJsonObject.getDouble("lng")
                val distance = location.distanceTo(loc)
                if (distance < minDistance) {
                    minDistance = distance
                    minDistanceCount = index
                }
            }
        }
        return RegionLocationData(minDistance, minDistanceCount)
    }

    /**
     * Fallback when no location is known. It uses the first entry and logs it the same way as the
     * other selections.
     */
    private fun applyFirstRegion(
        applicationContext: Context,
        regionsArray: JSONArray,
        awsConfig: UploadConfig,
        defaultIdentityId: String,
        defaultToken: String
    ) {
        val regionJsonObject = regionsArray.getJSONObject(0)
        applyBucketConfig(awsConfig, regionJsonObject, defaultIdentityId, defaultToken)

        ExportLogsHelper.appendLog("Region selected: \n" + regionJsonObject.toString(2), applicationContext)
    }

    /**
     * Every call is logged, even when context is null. An empty name gives Regions.DEFAULT_REGION,
     * and any other name is resolved by Regions.fromName.
     */
    fun getRegion(region: String, context: Context? = null): Regions {
        ExportLogsHelper.appendLog("RegionHelper.getRegion: " + region, context)

        if (region.isEmpty())
            return Regions.DEFAULT_REGION

        return Regions.fromName(region)
    }

    /**
     * Destructured in declaration order, so the caller gets the distance first and the array index
     * second.
     */
    private data class RegionLocationData(val minDistance: Float, val position: Int)
}
