/*
 * Stand-in for com.codec.text.TextEncoder, which can't be had. Written from its one caller
 * (DataRepository.encodeId): the text URL-encoded as UTF-8.
 */
package com.codec.text;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TextEncoder {

    public static String encode(String text, Context context) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }
}
