/*
 * Covers the pages that MainActivity opens, WebViewActivity's back handling, and UserManager's ad
 * rules: when each ad kind counts as open, what tapping a shown ad starts, and skip. Page tests
 * take each click's next started activity and build it as a real WebViewActivity to check its
 * title and the URL it loaded. Ad windows are built relative to now, so they are open or closed
 * whenever the tests run.
 */
package com.dranetor.fifa

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dranetor.fifa.http.Url
import com.dranetor.fifa.http.entity.ApiEntity
import com.dranetor.fifa.http.entity.PushResp
import com.dranetor.fifa.log.EnvLogActivity
import com.dranetor.fifa.utils.UserManager
import com.kyle.shadowsocks.core.Core
import java.text.SimpleDateFormat
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebAndAdsTest {
    @After
    fun tearDown() = destroyAll()

    /**
     * The activity's own root view, the first child of the content frame; for a page this is its
     * WebView.
     */
    private fun <T : android.app.Activity> content(activity: T) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    private fun web(intent: Intent) = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

    @Test
    fun pagesOpenAtTheServerForTheAccount() = Backend().use { backend ->
        val activity = startMain()
        await("sign-in") { UserManager.getLoginInfo() != null }
        val privacy = activity.findViewById<TextView>(R.id.tvPrivacy)
        val links = (privacy.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        val progress = activity.findViewById<View>(R.id.progress)
        // Entries above 1 are resource ids that are clicked; 0 and 1 index the clickable spans in
        // the privacy text. Each page string holds the URL type and the expected title, split at
        // the comma.
        val pages = listOf(R.id.tvBuy to "pay,购买", R.id.rlAccount to "account,我的账号", R.id.rlRechargeRecord to "rechargeRecord,充值记录",
            R.id.rlService to "help,使用方法", R.id.rlInvite to "invite,邀请奖励", 0 to "rule,用户协议", 1 to "privacy,隐私政策")
        for ((view, page) in pages) {
            val (type, title) = page.split(",")
            if (view > 1) activity.findViewById<View>(view).performClick() else links[view].onClick(privacy)
            // A span link shows the progress view at once; every page must have it hidden again
            // once its activity is started.
            if (view <= 1) assertEquals(View.VISIBLE, progress.visibility)
            var intent: Intent? = null
            await(type) { intent = shadowOf(activity).nextStartedActivity; intent != null }
            assertEquals(View.GONE, progress.visibility)
            val page = web(intent!!)
            assertEquals(title, page.title)
            // The username is URL-encoded, so "@" becomes %40, and the host part carries the
            // backend's port.
            assertEquals("http://127.0.0.1:${backend.port}/page?type=$type&username=a1b2c3d4e5f60718%40accel.example",
                shadowOf(content(page) as WebView).lastLoadedUrl)
        }
        // With the VPN stopped, the third span opens the run log instead of a page, and the log
        // must show the Stopped state change.
        Core.stopService()
        links[2].onClick(privacy)
        val log = Robolectric.buildActivity(EnvLogActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue((((content(log) as ViewGroup).getChildAt(0) as TextView).text).contains("vpn状态改变,state:Stopped"))

        // With the server closed, the link fails: progress hides, a toast reports the failure and
        // no activity is started.
        backend.close()
        links[0].onClick(privacy)
        await("failure") { progress.visibility == View.GONE }
        assertEquals("页面打开失败\n无法连接服务器", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backGoesBackInThePageBeforeClosing() {
        // Only the page base is set, so this test needs no backend.
        Url.api = ApiEntity(PAGE = "http://127.0.0.1/page")
        val page = web(Intent().putExtra("type", "help").putExtra("title", "使用方法"))
        val view = shadowOf(content(page) as WebView)
        // With history, back goes back one page and keeps the activity open; without history, back
        // finishes it.
        view.setCanGoBack(true)
        page.onBackPressed()
        assertEquals(1, view.goBackInvocations)
        assertFalse(page.isFinishing)
        view.setCanGoBack(false)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    /**
     * Takes the default time zone when the test instance is built, so the windows it writes are
     * local times.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * The window runs from fromMinutes to toMinutes after now; for example, ad(-5, 5) opened five
     * minutes ago and closes in five. base prefixes the image and page paths, which stay relative
     * when it is empty.
     */
    private fun ad(fromMinutes: Int, toMinutes: Int, base: String = "") = PushResp.Ad(
        format.format(Date(System.currentTimeMillis() + fromMinutes * 60_000L)),
        format.format(Date(System.currentTimeMillis() + toMinutes * 60_000L)), base + "ad.png", base + "page?type=ad")

    /**
     * Order: fullscreen, interstitial, native.
     */
    private fun adsOpen() = listOf(UserManager.canGoFullscreenAdvertisement(), UserManager.canGoInterstitialAdvertisement(),
        UserManager.canShowNativeAdvertisement())

    @Test
    fun adsShowInsideTheirWindowsAndSkipOpensMain() = Backend().use { backend ->
        val base = "http://127.0.0.1:${backend.port}/"
        val activity = Robolectric.setupActivity(EnvLogActivity::class.java)
        // Before this test sets any push info, all three report closed.
        assertEquals(listOf(false, false, false), adsOpen())
        val open = ad(-5, 5, base)
        UserManager.setPushInfo(PushResp(open, open, open))
        assertEquals(listOf(true, true, true), adsOpen())

        // The interstitial is a dialog whose custom frame holds the ad view; tapping it opens the
        // ad's page URL.
        UserManager.showAd(activity)
        await("interstitial ad") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom).getChildAt(0).performClick()
        assertEquals(base + "page?type=ad", shadowOf(activity).nextStartedActivity.dataString)
        val native = ImageView(activity)
        // A tap on the native ad opens its link through ACTION_VIEW.
        UserManager.showNativeAdvertisement(activity, native, R.mipmap.icon_home_bg)
        native.performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // Windows that open in a minute, or closed a minute ago, are all closed. The native view
        // then gets the fallback drawable passed in.
        UserManager.setPushInfo(PushResp(ad(1, 5), ad(-5, -1), ad(1, 5)))
        assertEquals(listOf(false, false, false), adsOpen())
        UserManager.showNativeAdvertisement(activity, native, R.mipmap.icon_home_bg2)
        assertEquals(R.mipmap.icon_home_bg2, shadowOf(native.background).createdFromResId)

        // skip starts MainActivity and finishes the current activity.
        UserManager.skip(activity)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adWindowEndingAtHalfPastTwelveIsOpenUntilThen() {
        val zone = TimeZone.getDefault()
        val day = 86_400_000L
        // offset is the zone offset, in ms, that makes local time exactly 11:00 now, and the
        // double modulo keeps it within one day; at 05:00 UTC it is 6 h. An offset over half a day
        // is moved back a day, so at 20:00 UTC 15 h becomes -9 h, which keeps it within real
        // offsets.
        val offset = ((11 * 3_600_000L - System.currentTimeMillis()) % day + day) % day
        TimeZone.setDefault(SimpleTimeZone((if (offset > day / 2) offset - day else offset).toInt(), "eleven o'clock"))
        // finally restores the old zone, so later tests do not run eleven o'clock time.
        try {
            // today is read in the shifted zone, so the window runs from 10:00 to 12:30 on the
            // local day where it is now 11:00.
            val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
            val ad = PushResp.Ad("$today 10:00:00", "$today 12:30:00", "", "")
            UserManager.setPushInfo(PushResp(ad, ad, ad))
            assertEquals(listOf(true, true, true), adsOpen())
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
