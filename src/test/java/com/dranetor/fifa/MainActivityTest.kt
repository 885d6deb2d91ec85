/*
 * Drives MainActivity end to end on the Robolectric host against a Backend process that each test
 * starts. The tests cover sign-in, line listing and measuring, refresh, mode switching,
 * connecting, free mode, import, the drawers and logout. Each test starts the activity with
 * startMain and polls with await on view text, adapter rows or the run log, because sign-in,
 * measuring and VPN state changes finish on other threads and the main looper. Shared state such
 * as DataStore.profileId, UserManager's login and VpnManager's state is set or read directly
 * between steps.
 */
package com.dranetor.fifa

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import com.dranetor.fifa.dialog.ImportDialog
import com.dranetor.fifa.dialog.LoadingDialog
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.utils.UserManager
import com.kyle.baserecyclerview.LRecyclerView
import com.wp.commonlib.log.EnvLogManager
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.database.Profile
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The account shown after sign-in; its local part matches the ANDROID_ID that device writes.
     */
    private val user = "a1b2c3d4e5f60718@accel.example"

    /**
     * Runs after every test, passed or failed, so a failing test still destroys its activities and
     * resets any RxJava scheduler handler it set midway.
     */
    @After
    fun tearDown() = destroyAll()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.drawer() = findViewById<DrawerLayout>(R.id.drawerLayout)

    /** Whether the drawer has settled open (or closed); the host draws no frames, so it is moved on here. */
    private fun DrawerLayout.settled(gravity: Int, open: Boolean = true): Boolean {
        computeScroll()
        // Closed needs both not open and not visible, because a drawer that is still sliding shut
        // is no longer open but is still partly visible.
        return if (open) isDrawerOpen(gravity) else !isDrawerOpen(gravity) && !isDrawerVisible(gravity)
    }

    /** Waits for the lines, measured, and for the start-up sign-in, which a connect's sign-in needs. */
    private fun MainActivity.awaitLines(count: Int) = await("lines and sign-in") {
        // All three must hold in one poll: the row count, no row left at NOT_MEASURED, and a
        // stored login. For example, awaitLines(3) keeps waiting while one of three rows is still
        // unmeasured.
        adapter.data.size == count && adapter.data.all { it.delay != DelayProfile.NOT_MEASURED } && UserManager.getLoginInfo() != null
    }

    /**
     * Makes the power manager report the app as exempt from battery optimisation, so tapping start
     * goes on to the VPN request instead of opening the battery settings.
     */
    private fun MainActivity.allowBattery() =
        shadowOf(getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(packageName, true)

    /** Grants the VPN permission that the VPN core asks for. */
    private fun MainActivity.grantVpn() {
        var request: Intent? = null
        await("VPN permission request") {
            // A negative request code is not taken as the permission request, so only a launch
            // made for a result with a real code ends the wait; entries read here are consumed.
            request = shadowOf(this).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.intent
            request != null
        }
        // Answers that launch with RESULT_OK, as if the user allowed the VPN, so the core can go
        // on to connect.
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, null)
    }

    /**
     * A connection is found in the run log, not in VpnManager's state, by the exact line logged
     * for Connected with the line name as its message; a null name is matched as the text "null".
     */
    private fun connected(line: String?) = EnvLogManager.getLogs().contains("vpn状态改变,state:Connected,msg:$line")

    @Test
    fun firstStartSignsInAndListsLinesThenRestartRestoresThem() = Backend().use {
        val activity = startMain()
        await("sign-in") { activity.text(R.id.tvDays) == "剩余0天" }
        assertEquals(user, activity.text(R.id.tvAccount))
        // Pins only the format, such as 2099-01-01 00:00:00, not the value.
        assertTrue(activity.text(R.id.tvEndTime).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlLogout).visibility)
        activity.awaitLines(3)
        assertEquals(listOf("香港 01", "日本 01", "美国 01"), activity.adapter.data.map { it.profile?.name })
        assertEquals("无法连接", ProfileAdapter.getDelayStr(activity.adapter.data[2].delay))
        assertTrue(activity.adapter.data[0].delay >= 0)

        // The account text is cleared first, so the await can pass only after the version tap has
        // made the activity sign in again and rewrite the account.
        activity.findViewById<TextView>(R.id.tvAccount).text = ""
        activity.click(R.id.tvVersion)
        await("sign-in again") { activity.text(R.id.tvAccount) == user }
        // The first activity is destroyed before the restart, so its timers stop and only the
        // second activity affects the checks.
        destroyAll()

        // Chooses the second stored profile, so the restart must restore that one and not the
        // first.
        DataStore.profileId = ProfileManager.getAllProfiles()!![1].id
        // While a never-advanced TestScheduler stands in for io, io work queued during setup does
        // not run. The checks therefore see only what the restart restores from storage: the
        // chosen line, an unmeasured delay and the three stored rows.
        RxJavaPlugins.setIoSchedulerHandler { TestScheduler() }
        val restarted = startMain()
        RxJavaPlugins.reset()
        assertEquals("日本 01", restarted.text(R.id.tvLineName))
        assertEquals("未测速", restarted.text(R.id.tvDelay))
        assertEquals(3, restarted.adapter.data.size)
    }

    @Test
    fun startWithServerDownShowsErrorAndRetrySignsIn() {
        // A free port with no server behind it makes the start-up sign-in fail. The backend is
        // then started on that same port, so the dialog's retry reaches it.
        val port = freePort()
        device(port)
        val activity = startMain()
        await("error") { dialog("登录失败") != null }
        Backend(port).use {
            (dialog("登录失败") as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            await("sign-in") { activity.text(R.id.tvAccount) == user }
        }
    }

    @Test
    fun wrongPasswordIsNotRegisteredAgain() = Backend().use {
        // Registers the account with a different password first, so the app's sign-in gets a 403.
        // The dialog must show that code rather than the app registering over it.
        it.get("register?username=$user&pwd=other")
        startMain()
        await("error") { dialog("登录失败\ncode:403") != null }
    }

    @Test
    fun refreshDownloadsWithoutPopupAndShowsFailure() {
        val backend = Backend()
        val activity = startMain()
        activity.awaitLines(3)
        // Keeps the first download's ids; the refresh counts as done only when no old id remains,
        // which means every row was replaced.
        val ids = activity.adapter.data.map { it.profile!!.id }
        activity.click(R.id.llRefresh)
        // Checked right after the click, before the looper runs, so a loading popup shown by the
        // click itself would be caught.
        assertTrue(popups(activity).none { it is LoadingDialog })
        await("new lines") { activity.adapter.data.map { it.profile!!.id }.intersect(ids).isEmpty() }
        // With the server closed, the second refresh must end with the failure view shown and the
        // progress view hidden.
        backend.close()
        activity.click(R.id.llRefresh)
        await("failure") { activity.findViewById<View>(R.id.loadFail).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun modeDialogSwitchesToShuntFlow() = Backend().use {
        val activity = startMain()
        activity.awaitLines(3)
        activity.click(R.id.rlMode)
        // The mode popup is the last one shown, and the second child of its mode list is the shunt
        // mode.
        popups(activity).last().findViewById<LinearLayout>(R.id.llModes).getChildAt(1).performClick()
        assertEquals("分流模式", activity.text(R.id.tvMode))
        assertEquals(R.mipmap.icon_mode_shunt, shadowOf(activity.findViewById<ImageView>(R.id.imgMode).background).createdFromResId)
        // The shunt mode loads its own line list, here two rows headed by a line that the default
        // list does not have.
        activity.awaitLines(2)
        assertEquals("新加坡 01", activity.adapter.data[0].profile?.name)
        assertEquals(Mode.SHUNT_FLOW, Mode.curMode)
    }

    @Test
    fun tappingRowChoosesItAndConnects() = Backend().use {
        val activity = startMain()
        activity.allowBattery()
        activity.awaitLines(3)
        // Clicks the row's own view, so the adapter's click handling chooses the line; position 1
        // is the second row.
        activity.findViewById<LRecyclerView>(R.id.listUrls).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        activity.grantVpn()
        assertEquals("日本 01", activity.text(R.id.tvLineName))
        assertTrue(activity.text(R.id.tvDelay).endsWith(" ms"))
        assertEquals(activity.adapter.data[1].profile!!.id, DataStore.profileId)
        // Choosing a row by hand leaves free mode.
        assertFalse(activity.isInFreeMode)
        await("connect") { connected("日本 01") }
    }

    @Test
    fun startButtonAsksBatteryThenLineThenConnects() = Backend().use {
        val activity = startMain()
        // Waits only for some days text: the first tap needs a sign-in but not the lines.
        await("sign-in") { activity.text(R.id.tvDays).isNotEmpty() }
        // Battery optimisation is not ignored yet, so the tap opens the battery settings and the
        // VPN stays stopped.
        activity.click(R.id.rlStart)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(VpnManager.getInstance().state.canStop)

        activity.allowBattery()
        // With profile id 0 and the lines still loading, the tap only shows the wait toast and
        // opens the line drawer.
        DataStore.profileId = 0
        activity.click(R.id.rlStart)
        assertEquals("请等待加载完成", ShadowToast.getTextOfLatestToast())
        await("line drawer") { activity.drawer().settled(Gravity.RIGHT) }

        activity.awaitLines(3)
        DataStore.profileId = activity.adapter.data[0].profile!!.id
        activity.click(R.id.rlStart)
        // While this handler is set, io work is queued but never run. The state still reaches
        // Connected, and the button still shows the connecting text.
        RxJavaPlugins.setIoSchedulerHandler { TestScheduler() }
        activity.grantVpn()
        await("connected") { VpnManager.getInstance().state == BaseService.State.Connected }
        assertTrue(connected("香港 01"))
        assertEquals("正在连接", activity.text(R.id.tvStart))
        // Tapping while connected stops the VPN and brings back the idle text; reset restores the
        // real io scheduler for the next connect.
        activity.click(R.id.rlStart)
        RxJavaPlugins.reset()
        assertEquals("点击开启", activity.text(R.id.tvStart))

        activity.click(R.id.rlStart)
        activity.grantVpn()
        await("mainland") { popup(activity, "已连接国内网络") != null }
        await("expiry") { popup(activity, "账号已到期") != null && activity.text(R.id.tvStart) == "点击开启" }
        assertEquals(BaseService.State.Stopped, VpnManager.getInstance().state)
    }

    @Test
    fun lineOutsideMainlandIsStoppedAndOpensLineDrawer() {
        val data = java.io.File("stubs/backend/data.json").readText().replace("\"127.\", ", "")
        Backend(data = data).use {
            val activity = startMain()
            activity.allowBattery()
            activity.awaitLines(3)
            DataStore.profileId = activity.adapter.data[0].profile!!.id
            activity.click(R.id.rlStart)
            activity.grantVpn()
            await("unusable") { popup(activity, "当前线路不可用") != null }
            assertEquals(BaseService.State.Stopped, VpnManager.getInstance().state)
            // Confirming the popup is what opens the line drawer.
            popup(activity, "当前线路不可用")!!.findViewById<View>(R.id.tvConfirm).performClick()
            await("line drawer") { activity.drawer().settled(Gravity.RIGHT) }
        }
    }

    @Test
    fun freeModeFollowsFastestLineAndCardReturnsToIt() = Backend().use {
        val activity = startMain()
        activity.allowBattery()
        activity.awaitLines(3)
        val fastest = activity.adapter.fastestDelayProfile!!
        // The 5.2 s sleep comes before the ten-second await, so the free card has that much real
        // time plus await's limit to show the fastest line.
        Thread.sleep(5200)
        await("free line") { activity.text(R.id.tvFreeProfile) == fastest.profile?.name }
        assertEquals(fastest.profile!!.id, DataStore.profileId)

        // Free mode is turned off by hand, so the tap on the free card must turn it back on.
        activity.isInFreeMode = false
        activity.click(R.id.rlFreeRoot)
        assertTrue(activity.isInFreeMode)
        activity.grantVpn()
        await("connect") { connected(fastest.profile?.name) }
        // After destroy, the fastest-line timer must be disposed, the activity must be gone from
        // ApiService.disposableMap and the static logDialog must be cleared.
        destroyAll()
        assertTrue(activity.fastestLineTimer!!.isDisposed)
        assertFalse(activity in ApiService.disposableMap || MainActivity.logDialog != null)
    }

    @Test
    fun importAddsLineAndRefusesEmptyText() = Backend().use {
        val activity = startMain()
        activity.awaitLines(3)
        activity.click(R.id.importProfile)
        // With the field empty, the import shows the toast and leaves the dialog open; single
        // fails if more than one import dialog is shown.
        val dialog = popups(activity).filterIsInstance<ImportDialog>().single()
        dialog.findViewById<View>(R.id.tvImport).performClick()
        assertEquals("请粘贴正确的线路", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShow)
        // A profile as JSON with name, server, port, password and method; a valid one closes the
        // dialog and is added as the fourth row.
        dialog.findViewById<EditText>(R.id.etProfile)
            .setText("{\"name\":\"自建 01\",\"server\":\"127.0.0.1\",\"server_port\":18083,\"password\":\"p\",\"method\":\"aes-256-gcm\"}")
        dialog.findViewById<View>(R.id.tvImport).performClick()
        assertFalse(dialog.isShow)
        activity.awaitLines(4)
        assertEquals("自建 01", activity.adapter.data[3].profile?.name)
    }

    @Test
    fun drawersOpenCloseAndBackGoesHome() = Backend().use {
        // Stores one profile before start; the drawer checks never wait for the download.
        ProfileManager.createProfile(Profile(0, "香港 01", "127.0.0.1", 18081))
        val activity = startMain()
        val drawer = activity.drawer()
        activity.click(R.id.rlScreen)
        await("left drawer") { drawer.settled(Gravity.LEFT) }
        activity.onBackPressed()
        await("closed") { drawer.settled(Gravity.LEFT, false) }
        activity.click(R.id.tvChooseLine)
        await("line drawer") { drawer.settled(Gravity.RIGHT) }
        activity.click(R.id.rlBack)
        await("closed") { drawer.settled(Gravity.RIGHT, false) }
        // A long press on the mode row also opens the line drawer.
        activity.findViewById<View>(R.id.rlMode).performLongClick()
        await("line drawer") { drawer.settled(Gravity.RIGHT) }
        activity.onBackPressed()
        await("closed") { drawer.settled(Gravity.RIGHT, false) }
        // With both drawers closed, back sends a HOME intent and leaves the activity unfinished.
        activity.onBackPressed()
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun logoutAsksSignsOutAndClosesApp() = Backend().use {
        val activity = startMain()
        await("sign-in") { activity.text(R.id.tvAccount) == user }
        // Confirming logout finishes the activity, clears the stored login and tells the backend,
        // whose isLogin query then reports false.
        activity.click(R.id.rlLogout)
        val confirm = popup(activity, "点击确定会立即退出登录")!!
        confirm.findViewById<View>(R.id.tvConfirm).performClick()
        await("closed") { activity.isFinishing }
        assertNull(UserManager.getLoginInfo())
        assertEquals("{\"isLogin\": false}", it.get("isLogin?username=$user"))
        // A fresh start signs the same account in again.
        val next = startMain()
        await("signed in again") { next.text(R.id.tvAccount) == user }
        assertNotNull(UserManager.getLoginInfo())
    }
}
