package com.tellenix.glservice;

/**
 * The results of a binary response, with the marker the response
 * classes share.
 */
public class ResponseResult {

    private static String marker;

    public static void setMarker(String marker) {
        ResponseResult.marker = marker;
    }

    public static String getMarker() {
        return marker;
    }
}
