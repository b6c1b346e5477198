/*
 * Holds one account's key, gid, user name, password, avatar URL and last-update time, and converts
 * them to and from a JSON object. Both directions use the same key names, so a string from
 * toJSONString, parsed and passed to fromJSON, restores the fields. The avatar URL has no plain
 * setter: it is only written by fromJSON or derived from the gid in setGidAndAvatar.
 */
package com.melridor.account;

import android.content.Context;

import com.common.web.ResourceUrlBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User account data with JSON serialization.
 */
public class UserAccount {
	
    private long primaryKey;
    private int gid = 0;

    private String userName = "";
    private String password = "";
    private String avatarUrl = "";

    /**
     * Boxed, unlike the other fields, so setLastUpdateTime can store null; fromJSON always stores
     * a non-null value.
     */
    private Long lastUpdateTime = (long) 0;

    // ******************** Serialization Method ******************** //

    /**
     * Method to serialize an instance of this object.
     * @return A string representation of the instance.
     */
    public String toJSONString(){

        final JSONObject instance = new JSONObject();
        // If any put throws, the keys after it are skipped and the partly filled object is still
        // returned as a string.
        try {
        	instance.put("primaryKey", primaryKey);
            instance.put("gid", gid);
            instance.put("userName", userName);
            instance.put("password", password);
            // The key is spelled "avatarURL" here and in fromJSON; both must change together or
            // the avatar is lost on a round trip.
            instance.put("avatarURL", avatarUrl);
            instance.put("lastUpdateTime", lastUpdateTime);
        }
        catch (JSONException e){
            // Unable to parse values.
        }

        return instance.toString();
    }

    /**
     * Reads the values from the given JSON object.
     *
     * @param instance
     */
    public void fromJSON(JSONObject instance){
    	// The opt getters return 0 or "" for a missing key, so every field is overwritten even
    	// when the JSON lacks it.
    	primaryKey = instance.optLong("primaryKey");
        gid = instance.optInt("gid");
        userName = instance.optString("userName");
        password = instance.optString("password");
        avatarUrl = instance.optString("avatarURL");
        lastUpdateTime = instance.optLong("lastUpdateTime");
    }

    // ******************** Get and Set methods ******************** //
    
    public long getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}

	public int getGid() {
        return gid;
    }

    public void setGidAndAvatar(Context context, int gid) {
        
    	// The gid is stored before the URL is built, so it is kept even when both URL attempts
    	// fail.
    	this.gid = gid;
        try {
                avatarUrl = ResourceUrlBuilder.getAvatarUrl(String.valueOf(gid), context);
        } catch (UnsupportedEncodingException e1) {
        	
                // Fall back to building the URL directly.
                try {
                        // Fallback path for gid 42: "profiles/42/photo.thumb.jpg" is encoded to
                        // "profiles%2F42%2Fphoto.thumb.jpg", then encoded again while appending,
                        // giving "profiles%252F42%252Fphoto.thumb.jpg".
                        final String resource = String.format("profiles/%s/photo.thumb.jpg", String.valueOf(gid));
                        final String encodeFilename = URLEncoder.encode(resource, "UTF-8");
                        avatarUrl = "http://res.fitness-cloud.example/app/get/res/" +
                                URLEncoder.encode(encodeFilename, "UTF-8");
                } catch (UnsupportedEncodingException e2) {
                        // If UTF-8 encoding also fails here, the avatar URL is cleared rather than
                        // left pointing at a previous gid.
                        avatarUrl = "";
                }
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
