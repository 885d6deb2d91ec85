/*
 * Keeps the user's name, password, login response and advertisement settings in PreferenceHelper,
 * storing objects as JSON through one shared Gson. The three ad checks read the stored push
 * response and test whether the current time falls inside that ad's start and end window. The
 * display methods run a check first and only then read the response with !!, so a push response
 * must be saved with setPushInfo before any ad appears. skip chooses the launch activity from the
 * build's application id.
 */
package com.dranetor.fifa.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView
import com.dranetor.fifa.BuildConfig
import com.dranetor.fifa.MainActivity
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.http.entity.PushResp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date

object UserManager {
    val gson = Gson()

    /**
     * The getter returns an empty string when nothing is stored, so callers never see null.
     */
    var userName: String
        get() =
            PreferenceHelper.readString("userName") ?: ""
        set(userName) {
            PreferenceHelper.write("userName", userName)
        }

    var password: String
        get() =
            PreferenceHelper.readString("password") ?: ""
        set(password) {
            PreferenceHelper.write("password", password)
        }

    fun getLoginInfo(): LoginResp? {
        val json = PreferenceHelper.readString("loginResp")
        // TextUtils.isEmpty is true for both null and "", so a missing entry and an empty stored
        // string both yield null.
        return if (TextUtils.isEmpty(json)) {
            null
        } else {
            gson.fromJson<LoginResp>(json, LoginResp::class.java)
        }
    }

    fun setLoginInfo( loginResp:LoginResp?) {
        // A null argument writes null under the key instead of JSON text.
        PreferenceHelper.write(
            "loginResp",
            if (loginResp == null) null else gson.toJson(loginResp)
        )
    }

    fun getPushInfo(): PushResp? {
        val json = PreferenceHelper.readString("pushResp")
        return if (TextUtils.isEmpty(json)) {
            null
        } else {
            gson.fromJson<PushResp>(json, PushResp::class.java)
        }
    }

    fun setPushInfo(pushResp: PushResp?) {
        PreferenceHelper.write(
            "pushResp",
            if (pushResp == null) null else gson.toJson(pushResp)
        )
    }

    fun canGoFullscreenAdvertisement(): Boolean {
        val pushResp = getPushInfo()
        if (pushResp?.fullscreen_ad != null) {
            // The pattern is parsed in the device's default time zone. An unparseable start or end
            // throws ParseException out of this method.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val currentDate = Date()
            // Both bounds are strict: when the current millis equal the start or the end exactly,
            // the method returns false.
            if (currentDate.time > simpleDateFormat.parse(pushResp.fullscreen_ad.start).time
                && currentDate.time < simpleDateFormat.parse(pushResp.fullscreen_ad.end).time
            ) {
                return true
            }
        }
        return false
    }

    fun isLogin(): Boolean {
        // Only checks that non-empty login JSON is stored; its fields are not inspected.
        return (getLoginInfo() != null)
    }

    fun showAd(context: Context) {
        if(canGoInterstitialAdvertisement()){
            // The !! relies on canGoInterstitialAdvertisement having just found a stored response;
            // preferences are read again here.
            val pushResp = getPushInfo()!!
            Glide.with(context).load(pushResp.interstitial_ad.images).submit()
            // This second request skips the memory cache and disk caching and hands its result to
            // AdPreloadListener.
            Glide.with(context).load(pushResp.interstitial_ad.images).listener(AdPreloadListener(context)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).preload()

        }
    }

    fun canGoInterstitialAdvertisement(): Boolean {

        val pushResp = getPushInfo()
        if (pushResp?.interstitial_ad != null) {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val currentDate = Date()
            if (currentDate.time > simpleDateFormat.parse(pushResp.interstitial_ad.start).time
                && currentDate.time < simpleDateFormat.parse(pushResp.interstitial_ad.end).time
            ) {
                return true
            }

        }
        return false
    }

    fun showNativeAdvertisement(context: Context, imgAd: ImageView,defaultPic:Int) {
        if (canShowNativeAdvertisement()) {
            val pushResp = getPushInfo()!!
            Glide.with(context).load(pushResp.native_ad.images).into(imgAd)
            // A tap opens the native ad's url through goSystemWeb.
            imgAd.setOnClickListener {
                goSystemWeb(context, pushResp.native_ad.url)
            }

        } else {
            // With no active native ad, defaultPic is set as the view's background rather than its
            // image.
            imgAd.setBackgroundResource(defaultPic)
        }
    }

    fun canShowNativeAdvertisement(): Boolean {
        val pushResp = getPushInfo()
        if (pushResp?.native_ad != null) {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val currentDate = Date()
            if (currentDate.time > simpleDateFormat.parse(pushResp.native_ad.start).time
                && currentDate.time < simpleDateFormat.parse(pushResp.native_ad.end).time
            ) {
                return true
            }
        }
        return false
    }

    fun goSystemWeb(context: Context, url: String) {
        // ACTION_VIEW lets the system pick the app that handles the parsed Uri.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        context.startActivity(intent)
    }

    // Opens the main activity that belongs to the current app flavour
    fun skip(context: Context){
        val activityClass: Class<*> = when (BuildConfig.APPLICATION_ID) {
            "com.dranetor.kancn" -> {
                // Class.forName throws ClassNotFoundException if the named class is not in the
                // build.
                Class.forName("com.dranetor.kancn.KancnMainActivity")
            }
            "com.dranetor.fancn" -> {
                Class.forName("com.dranetor.fancn.FancnMainActivity")
            }
            "com.dranetor.sstap" -> {
                Class.forName("com.dranetor.sstap.SstapMainActivity")
            }
            else -> {
                MainActivity::class.java
            }
        }
        context?.let {
            it.startActivity(Intent(it, activityClass))
            (it as Activity).finish()
        }

    }
}
