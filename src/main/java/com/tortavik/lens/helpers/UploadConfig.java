/*
 * Carries the storage and identity settings for document uploads: buckets and regions for
 * documents and logs, a folder, identity pool values, a location and an optional token. A new
 * instance starts filled with built-in defaults, which pass isValid as they stand.
 * defaultPartnerValues wipes those defaults, after which isValid stays false until the caller sets
 * each required string again.
 */
package com.tortavik.lens.helpers;

public final class UploadConfig
{
    private String bucket = "example-uploads-us-west-2";

    private String bucketName = "oregon";

    private String bucketRegion = "us-west-2";

    private String folder = "documents";

    private String identityId = "us-west-2:IDENTITY_POOL_ID_PLACEHOLDER";

    private String logBucket = "logs-example-us-west-2";

    private String logBucketRegion = "us-west-2";

    private String poolId = "us-west-2:IDENTITY_POOL_ID_PLACEHOLDER";

    private String poolRegion = "us-west-2";

    /**
     * Location defaults are boxed Doubles, so setLat and setLng also accept null.
     */
    private Double lat = 45.26D;

    private Double lng = -120.82D;

    /**
     * Starts as null and is not covered by isValid.
     */
    private String token;

    public final String getBucket() {
        return this.bucket;
    }

    public final String getBucketName() { return this.bucketName; }

    public final String getBucketRegion() { return this.bucketRegion; }

    public final String getFolder()
    {
        return this.folder;
    }

    public final String getIdentityId() { return this.identityId; }

    public final String getLogBucket()
    {
        return this.logBucket;
    }

    public final String getLogBucketRegion()
    {
        return this.logBucketRegion;
    }

    public final String getPoolId() { return this.poolId; }

    public final String getPoolRegion() { return this.poolRegion; }

    public final String getToken()
    {
        return this.token;
    }

    /**
     * Clears every field in place, strings to empty, poolId and token to null, both coordinates to
     * 0.0, and returns this so setters can follow in one chain; afterwards isValid is false until
     * all eight required strings are set again.
     */
    public final UploadConfig defaultPartnerValues()
    {
        this.bucketRegion = "";
        this.bucketName = "";
        this.bucket = "";
        this.poolRegion = "";
        // Both coordinates end up holding the same boxed 0.0.
        this.lng = this.lat = 0.0D;
        this.poolId = null;
        this.identityId = "";
        this.folder = "";
        this.logBucket = "";
        this.logBucketRegion = "";
        this.token = null;
        return this;
    }

    /**
     * True only when all eight of bucketRegion, bucketName, bucket, poolRegion, poolId, folder,
     * logBucket and logBucketRegion are non-null and non-empty; identityId, token, lat and lng are
     * not checked. With poolId null, as defaultPartnerValues leaves it, the result is false
     * whatever the other fields hold.
     */
    public final boolean isValid()
    {
        // Reading each field as a CharSequence lets one null-or-empty test be reused down the
        // chain; any failed test falls through to false.
        CharSequence value = (CharSequence)this.bucketRegion;
        if (value != null && value.length() != 0)
        {
            value = (CharSequence)this.bucketName;
            if (value != null && value.length() != 0)
            {
                value = (CharSequence)this.bucket;
                if (value != null && value.length() != 0)
                {
                    value = (CharSequence)this.poolRegion;
                    if (value != null && value.length() != 0)
                    {
                        value = (CharSequence)this.poolId;
                        if (value != null && value.length() != 0)
                        {
                            value = (CharSequence)this.folder;
                            if (value != null && value.length() != 0)
                            {
                                value = (CharSequence)this.logBucket;
                                if (value != null && value.length() != 0)
                                {
                                    value = (CharSequence)this.logBucketRegion;
                                    if (value != null && value.length() != 0)
                                    {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Setters store the value as given, including null or empty, so validity is only known by
     * calling isValid.
     */
    public final void setBucket(String bucket)
    {
        this.bucket = bucket;
    }

    public final void setBucketName(String bucketName) { this.bucketName = bucketName; }

    public final void setBucketRegion(String bucketRegion)
    {
        this.bucketRegion = bucketRegion;
    }

    public final void setFolder(String folder)
    {
        this.folder = folder;
    }

    public final void setIdentityId(String identityId) { this.identityId = identityId; }

    public final Double getLat() { return this.lat; }

    public final void setLat(Double lat) { this.lat = lat; }

    public final Double getLng() { return this.lng; }

    public final void setLng(Double lng) { this.lng = lng; }

    public final void setLogBucket(String logBucket)
    {
        this.logBucket = logBucket;
    }

    public final void setLogBucketRegion(String logBucketRegion)
    {
        this.logBucketRegion = logBucketRegion;
    }

    public final void setPoolId(String poolId) { this.poolId = poolId; }

    public final void setPoolRegion(String poolRegion)
    {
        this.poolRegion = poolRegion;
    }

    public final void setToken(String token) { this.token = token; }
}
