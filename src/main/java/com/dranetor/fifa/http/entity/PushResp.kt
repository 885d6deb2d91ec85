package com.dranetor.fifa.http.entity

/**
 * Filled by Gson; an ad missing from the answer is null.
 */
class PushResp(val fullscreen_ad: Ad, val interstitial_ad: Ad, val native_ad: Ad) {
    /** An ad shown from start to end ("yyyy-MM-dd HH:mm:ss"): its image and the page it opens. */
    class Ad(val start: String, val end: String, val images: String, val url: String)
}
