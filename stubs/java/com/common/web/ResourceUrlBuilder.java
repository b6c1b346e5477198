/*
 * Stand-in for com.common.web.ResourceUrlBuilder, which can't be had. Written from its callers
 * (UserAccount.setGidAndAvatar, DataRepository.getPhotoUrl): the avatar URL of a user on the
 * account server, <base URL>app/get/res/<URL-encoded "profiles/<gid>/photo.thumb.jpg">, the
 * resource path UserAccount's own fallback names.
 */
package com.common.web;

import android.content.Context;

import com.cloud.config.ServerUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ResourceUrlBuilder {

    public static String getAvatarUrl(String gid, Context context) throws UnsupportedEncodingException {
        String resource = String.format("profiles/%s/photo.thumb.jpg", gid);
        return ServerUrls.getBaseUrl(context) + "app/get/res/" + URLEncoder.encode(resource, "UTF-8");
    }
}
