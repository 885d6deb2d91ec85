/*
 * Runs the home screen of a proxy VPN client. It wires the start button, mode picker, line drawers
 * and account menu to VpnManager and Core, and draws the service state back into the UI. VPN
 * status changes arrive through VpnManager's listener and redraw the start button; a Stopped state
 * also reloads the line list and restarts a five-second timer that keeps the free line pointed at
 * the adapter's fastest profile. Line and ping changes arrive over EventBus and write
 * DataStore.profileId, which toConnect reads before startVpn logs in and runs the service. The
 * companion holds helpers any FragmentActivity can call: registration from the Android ID, VPN
 * start, logout and a shared on-screen log dialog.
 */
package com.dranetor.fifa

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity

import com.dranetor.fifa.dialog.ChooseModeDialog
import com.dranetor.fifa.dialog.ConfirmDialog
import com.dranetor.fifa.dialog.ImportDialog
import com.dranetor.fifa.dialog.LoadingDialog
import com.dranetor.fifa.event.LoginEvent
import com.dranetor.fifa.event.PingChangeEvent
import com.dranetor.fifa.event.ProfileChangeEvent
import com.dranetor.fifa.event.ProfileChooseStatusChangeEvent
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.JsonResp
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.http.entity.MainDefaultValueEntity
import com.dranetor.fifa.intefaces.OnChangeLineListener
import com.dranetor.fifa.intefaces.OnVpnListener
import com.dranetor.fifa.log.EnvLogActivity
import com.dranetor.fifa.utils.AppManager
import com.dranetor.fifa.utils.BatteryUtil
import com.dranetor.fifa.utils.ErrorInfoManager
import com.dranetor.fifa.utils.HomeUtil
import com.dranetor.fifa.utils.NetUtils
import com.dranetor.fifa.utils.OverDateUtil
import com.dranetor.fifa.utils.ToastUtil
import com.dranetor.fifa.utils.UserManager
import com.dranetor.fifa.views.HomeLeftView
import com.dranetor.fifa.views.HomeRightView
import com.flyco.roundview.RoundLinearLayout
import com.flyco.roundview.RoundRelativeLayout
import com.flyco.roundview.RoundTextView
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.kyle.baserecyclerview.LRecyclerView
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.aidl.TrafficStats
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.enums.PopupStatus
import com.wp.commonlib.log.EnvLogManager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class MainActivity : AppCompatActivity() {

    /**
     * The line list's change-line callback goes through toConnect, so the battery check and the
     * profile lookup still apply when a line is picked.
     */
    val adapter = ProfileAdapter(object : OnChangeLineListener {
        override fun onChangeLine() {
            toConnect()
        }

    })
    /**
     * Last state delivered to the status listener. The start button and the over-date handler read
     * canStop from this field instead of asking VpnManager, so it stays Idle until the first
     * callback.
     */
    var state = BaseService.State.Idle
    /**
     * Each assignment redraws the list and the free-line card. While true, every fastest-line tick
     * also makes the fastest line the chosen one.
     */
    var isInFreeMode = true
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
            initFreeLine()
        }

    val mSimpleDrawerListener: DrawerLayout.SimpleDrawerListener = simpleDrawerListener()
    var canCheckBattery = true            //android端检测是否忽略电池优化
    var importDialog: ImportDialog? = null
    /**
     * Handle of the running fastest-line interval, kept so a new start or a connect attempt can
     * dispose the previous one.
     */
    var fastestLineTimer: Disposable? = null
    var modeDialog: ChooseModeDialog? = null
    /**
     * Decoded once and shared by the start button: initBtn starts it while connecting and stops it
     * when idle or stopped.
     */
    var gifFromResource: GifDrawable? = null
    /**
     * Created in onCreate. Its check runs only after a successful IP check, and it is stopped when
     * the service stops and when the activity is destroyed.
     */
    var overDateChecker: OverDateUtil? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)
        // Decoded before any state callback can reach initBtn, which assigns it to the start
        // image.
        gifFromResource = GifDrawable(resources, R.mipmap.footbar_loading)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)

        ImmersionBar.with(this)
                .statusBarDarkFont(getString(R.string.status_dark_font).toBoolean()).navigationBarEnable(false).init()
        //设置外角布局顶部边距为状态栏高度，另外的顶部布局是相对于此布局顶对齐的，这样态栏就能做到有颜色或图片的效果
        val statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        val rlTop = findViewById<RelativeLayout>(R.id.rlTop)
        // The cast assumes rlTop sits directly in a LinearLayout; any other parent throws
        // ClassCastException here.
        val layoutParams = rlTop.layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = statusBarHeight
        findViewById<HomeRightView>(R.id.rlRightTop).setPadding(0, statusBarHeight, 0, 0)
        findViewById<HomeLeftView>(R.id.llLeftTop).setPadding(0, statusBarHeight, 0, 0)

        findViewById<LRecyclerView>(R.id.listUrls).setAdapter(adapter)

        // The mode dialog is built once and reused; a tap while it is already showing returns, so
        // a double tap cannot stack two popups.
        findViewById<RoundLinearLayout>(R.id.rlMode).setOnClickListener {
            if (modeDialog == null) {
                modeDialog = ChooseModeDialog(this)
            }
            if (modeDialog?.isShow == true) {
                return@setOnClickListener
            }
            XPopup.Builder(this)
                    .asCustom(modeDialog)
                    .show()
        }

        findViewById<RelativeLayout>(R.id.rlScreen).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
        }

        // A long press on the mode button opens the line drawer instead of the mode dialog.
        findViewById<RoundLinearLayout>(R.id.rlMode).setOnLongClickListener {
            openLine()
            return@setOnLongClickListener true
        }
        findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener {
            closeLine()
        }
        findViewById<RoundLinearLayout>(R.id.llRefresh).setOnClickListener {
            // The manual refresh passes showDialog false to the profile listener.
            getProfileByServer(Mode.curMode!!, null, false)
        }
        // The Showing check only runs on later taps, since a dialog created in this same tap
        // cannot be showing yet.
        findViewById<RoundLinearLayout>(R.id.importProfile).setOnClickListener {
            if (importDialog == null) {
                importDialog = ImportDialog(this)
            } else if (importDialog!!.popupStatus == PopupStatus.Showing) {
                return@setOnClickListener
            }

            XPopup.Builder(this)
                    .asCustom(importDialog)
                    .show()
        }

        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(mSimpleDrawerListener)
        // Toggles on the cached state: a running service is stopped, anything else goes through
        // the full connect path.
        findViewById<RoundLinearLayout>(R.id.rlStart).setOnClickListener {
            if (state.canStop) {
                Core.stopService()
            } else {
                toConnect()
            }
        }

        // Every state change is logged to the shared log dialog and redrawn; only Stopped triggers
        // extra work.
        VpnManager.getInstance().setOnStatusChangeListener(object : VpnManager.OnStatusChangeListener {
            override fun onStatusChanged(state: BaseService.State, msg: String) {
                addLog(this@MainActivity, "vpn状态改变,state:" + state + ",msg:" + msg)
                initBtn(state)
                when (state) {
                    BaseService.State.Stopped -> {
                        //停止后的前五秒不检测电池优化状态
                        canCheckBattery = false
                        // For five seconds after the service stops, toConnect skips the
                        // battery-optimisation check. Without this, a quick reconnect right after
                        // stopping would open the battery permission request instead of
                        // connecting.
                        // The timer's Disposable is not kept, so it cannot be cancelled and runs
                        // even if the activity goes away.
                        Observable.timer(5, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
                            canCheckBattery = true
                        }
                        // After a stop, expiry checks halt and the list reloads with fresh pings,
                        // so the free line resumes tracking the fastest profile.
                        overDateChecker?.stop()
                        setNewDataAndStartTimer()
                    }
                    else -> {
                    }
                }
                // Assigned after the UI work. Inside this method the plain name state is the
                // parameter, so the field needs the qualified this@MainActivity.
                this@MainActivity.state = state
            }

            override fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {
            }
        })
        findViewById<RoundTextView>(R.id.tvBuy).setOnClickListener {
            WebViewActivity.startSelf(this, "pay", "购买")
        }
        findViewById<LinearLayoutCompat>(R.id.rlAccount).setOnClickListener {
            WebViewActivity.startSelf(this, "account", "我的账号")
        }
        findViewById<LinearLayoutCompat>(R.id.rlRechargeRecord).setOnClickListener {
            WebViewActivity.startSelf(this, "rechargeRecord", "充值记录")
        }
        findViewById<LinearLayoutCompat>(R.id.rlService).setOnClickListener {
            WebViewActivity.startSelf(this, "help", "使用方法")
        }
        findViewById<LinearLayoutCompat>(R.id.rlInvite).setOnClickListener {
            WebViewActivity.startSelf(this, "invite", "邀请奖励")
        }

        findViewById<TextView>(R.id.tvVersion).setText("当前版本：2025.03.05.2014")
        // Tapping the version re-runs login with the stored user name and password.
        findViewById<TextView>(R.id.tvVersion).setOnClickListener {
            ApiService.getInstance(this).login(UserManager.userName, UserManager.password, loginListener(this))
        }

        // Switching back to the free line: if free mode is already on, nothing happens. Otherwise
        // the drawer closes and the adapter's fastest profile becomes the service profile. A
        // running service is reloaded; a stopped one is started through runVpn directly, which
        // skips toConnect's battery check and login request. If no fastest profile exists yet,
        // only the mode flag changes.
        findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).setOnClickListener {
            if (isInFreeMode) {
                return@setOnClickListener
            }
            isInFreeMode = true
            closeLine()
            adapter.fastestDelayProfile?.profile?.let {
                Core.switchProfile(it.id)
                if (VpnManager.getInstance().state.canStop) {
                    Core.reloadService()
                } else {
                    runVpn(this@MainActivity)
                }
            }
        }

        // On expiry the handler stops the service only if the cached state says it can be stopped.
        overDateChecker = OverDateUtil(this, object : OverDateUtil.OnCheckOverDateHandler {
            override fun onOverDate() {
                if (state.canStop) {
                    Core.stopService()
                }
            }
        })
        // Draws the button from VpnManager's current state right away, before any change callback
        // arrives.
        initBtn(VpnManager.getInstance().state)
        // Registers on every create. The base onLogin stores the credentials and posts the sticky
        // LoginEvent; this override then fills the account panel.
        register(this@MainActivity, object : OnLoginListener() {
            override fun onLogin(androidId: String, resp: LoginResp) {
                super.onLogin(androidId, resp)
                initLoginResp(resp)
            }
        })
        val allProfiles = ProfileManager.getAllProfiles()
        // With no stored profiles the list comes from the server for the current mode. Otherwise
        // the stored selection is shown at once and the list is filled locally, without starting
        // the fastest-line timer.
        if (allProfiles == null || allProfiles.isEmpty()) {
            getProfileByServer(Mode.curMode!!, null)
        } else {
            val delayProfile = DelayProfile()
            // Delay is set to -2 before any ping result exists; ProfileAdapter's text and colour
            // helpers decide how that shows.
            delayProfile.delay = -2
            // This may be null when the stored id matches no profile; the wrapper itself is
            // non-null, so initLineName still shows the line row, with an empty name.
            delayProfile.profile = ProfileManager.getProfile(DataStore.profileId)
            initLineName(delayProfile)
            setNewData()
        }


        initPrivacy()
        // Fills the record text from the server once the default values arrive.
        ApiService.getInstance(this).getMainDefaultValue(object : ApiService.OnFinishListener<MainDefaultValueEntity>() {

            override fun onResp(t: MainDefaultValueEntity) {
                findViewById<TextView>(R.id.tvRecord).setText(t.app_record)
            }
        })

        findViewById<TextView>(R.id.tvCooperativeOperation).text = getString(R.string.cooperativeOperation) + getString(R.string.cooperativeOperation_only)
        findViewById<TextView>(R.id.tvCopyright).text = getString(R.string.copyright) + getString(R.string.copyright_only)
        UserManager.showAd(this)
    }

    /**
     * Called from onResume, so a mode changed in the dialog or on another screen shows on return.
     * GLOBAL is shown when no mode is set.
     */
    fun initMode() {
        val curMode = Mode.curMode ?: Mode.GLOBAL
        findViewById<TextView>(R.id.tvMode).setText(curMode.str)
        findViewById<ImageView>(R.id.imgMode).setBackgroundResource(curMode.img)
    }

    /**
     * Checks run in order. First, the battery permission is checked, except in the five seconds
     * after a stop. Next, a stored profile must exist; without one the user is told to wait and
     * the line drawer opens. Only then does the login and VPN start happen. On success the start
     * button stays disabled until initBtn re-enables it on Connected or Stopped; on failure the
     * list reloads and the timer restarts.
     */
    private fun toConnect() {
        if (canCheckBattery && !BatteryUtil.hasBatteryPermission(this)) {
            BatteryUtil.requestBatteryPermission(this)
            return
        }
        if (ProfileManager.getProfile(DataStore.profileId) == null) {
            ToastUtil.toast("请等待加载完成")
            openLine()
        } else {
            // The timer is stopped before connecting so a free-mode tick cannot overwrite
            // DataStore.profileId while the service starts.
            stopFastestLineTimer()
            startVpn(this@MainActivity, object : OnVpnListener {
                override fun onSuccess() {
                    findViewById<RoundLinearLayout>(R.id.rlStart).isEnabled = false
                }

                override fun onFail() {
                    onConnectError()
                }
            })

        }
    }

    /**
     * Builds one clickable line of three titles. Each title is six characters (two brackets plus
     * four characters), so the spans cover 0–6, 6–12 and 12–18. Example: a tap on character 8
     * falls in 6–12 and opens the privacy page. LinkMovementMethod at the end is what makes the
     * ClickableSpans respond to taps.
     */
    private fun initPrivacy() {
        val spannableString = SpannableStringBuilder()
        spannableString.append("《用户协议》《隐私政策》《运行日志》")
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {

                // Shows the loading gif before the web page opens; the listener passed in handles
                // what follows.
                findViewById<GifImageView>(R.id.progress).visibility = View.VISIBLE
                WebViewActivity.startSelf(this@MainActivity, "rule", "用户协议", userAgreementListener(this@MainActivity))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the span colour but drops the default link underline.
                ds.isUnderlineText = false
            }
        }, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.privacy_txt_color)), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                findViewById<GifImageView>(R.id.progress).visibility = View.VISIBLE
                WebViewActivity.startSelf(this@MainActivity, "privacy", "隐私政策", privacyPolicyListener(this@MainActivity))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.privacy_txt_color)), 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@MainActivity, EnvLogActivity::class.java))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, 12, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), 12, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tvPrivacy).text = spannableString
        findViewById<TextView>(R.id.tvPrivacy).movementMethod = LinkMovementMethod.getInstance()
    }

    private fun onConnectError() {
        setNewDataAndStartTimer()
    }

    /**
     * Disposes any earlier interval first, so repeated calls never run two timers. The first tick
     * comes after five seconds and then every five seconds on the main thread. Each tick copies
     * the adapter's fastest line onto the free card. In free mode the tick also calls the two
     * EventBus handlers directly, which stores that line as DataStore.profileId. An error is
     * printed and ends the interval, since an RxJava stream stops after onError.
     */
    private fun startFastestLineTimer() {
        fastestLineTimer?.dispose()
        fastestLineTimer = Observable.interval(5, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            val fastestLine: DelayProfile? = adapter.fastestDelayProfile
                            if (fastestLine != null) {
                                findViewById<TextView>(R.id.tvFreeProfile).setText(fastestLine.profile?.name)
                                findViewById<TextView>(R.id.tvFreeDelay).setText(ProfileAdapter.getDelayStr(fastestLine.delay))
                                findViewById<TextView>(R.id.tvFreeDelay).setTextColor(ProfileAdapter.getDelayColor(this@MainActivity, fastestLine.delay))
                                if (isInFreeMode) {
                                    onProfileChooseStateChange(ProfileChooseStatusChangeEvent(fastestLine))
                                    onPingChange(PingChangeEvent(fastestLine.delay))
                                }
                            }

                        },
                        { throwable: Throwable -> throwable.printStackTrace() }
                )


    }

    /**
     * Disposal is idempotent, so calling this on an already disposed or absent timer is harmless.
     */
    private fun stopFastestLineTimer() {
        fastestLineTimer?.dispose()
    }

    /**
     * Connected does not switch to the open look here; checkIp does that only after the server
     * confirms the IP. Stopping and Connecting keep the closed colours, so the open look never
     * appears before that check.
     */
    private fun initBtn(state: BaseService.State) {
        when (state) {
            BaseService.State.Idle,
            BaseService.State.Stopped -> {
                findViewById<TextView>(R.id.tvStart).text = "点击开启"
                setCloseColor()
                findViewById<GifImageView>(R.id.imgStart).setImageDrawable(gifFromResource)
                gifFromResource?.stop()
            }
            BaseService.State.Stopping -> {
                findViewById<TextView>(R.id.tvStart).text = "正在关闭"
                setCloseColor()
            }
            BaseService.State.Connecting -> {
                findViewById<TextView>(R.id.tvStart).text = "正在连接"
                setCloseColor()
                findViewById<GifImageView>(R.id.imgStart).setImageDrawable(gifFromResource)
                gifFromResource?.start()
            }
            BaseService.State.Connected -> {
                checkIp()
            }
        }
        // The button is re-enabled only on Connected or Stopped, which undoes the disable made
        // when a connect starts.
        if (state == BaseService.State.Connected || state == BaseService.State.Stopped) {
            findViewById<RoundLinearLayout>(R.id.rlStart).isEnabled = true
        }
    }

    /**
     * Closed look used for idle, stopped, stopping and connecting.
     */
    private fun setCloseColor() {
        findViewById<TextView>(R.id.tvStart).setTextColor(ContextCompat.getColor(this, R.color.vpn_start_btn_close_txt_color))
        findViewById<RoundLinearLayout>(R.id.rlStart).getDelegate().setBackgroundColor(ContextCompat.getColor(this, R.color.vpn_start_btn_close_bg_color))
        findViewById<RoundLinearLayout>(R.id.rlStart).getDelegate().setStrokeColor(ContextCompat.getColor(this, R.color.vpn_start_btn_close_stroke_color))
        findViewById<ImageView>(R.id.imgBigPic).setBackgroundResource(R.mipmap.icon_home_bg2)
        findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(this, R.color.vpn_status_close_txt_color))
        findViewById<TextView>(R.id.tvStatus).setText("加速已关闭")
    }

    /**
     * Stops the connecting gif and swaps in the static icon before recolouring.
     */
    private fun setOpenColor() {
        gifFromResource?.stop()
        findViewById<GifImageView>(R.id.imgStart).setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.icon_whistle))
        findViewById<TextView>(R.id.tvStart).setTextColor(ContextCompat.getColor(this, R.color.vpn_start_btn_open_txt_color))
        findViewById<RoundLinearLayout>(R.id.rlStart).getDelegate().setBackgroundColor(ContextCompat.getColor(this, R.color.vpn_start_btn_open_bg_color))
        findViewById<RoundLinearLayout>(R.id.rlStart).getDelegate().setStrokeColor(ContextCompat.getColor(this, R.color.vpn_start_btn_open_stroke_color))
        findViewById<ImageView>(R.id.imgBigPic).setBackgroundResource(R.mipmap.icon_home_bg)
        findViewById<TextView>(R.id.tvStatus).setText("加速已开启")
        findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(this, R.color.vpn_status_open_txt_color))
    }

    /**
     * A true answer shows the success dialog, switches to the open look and starts the expiry
     * check. A false answer is wrapped as a Throwable with the text "false" and handled the same
     * way as a request failure.
     */
    private fun checkIp() {
        ApiService.getInstance(this).checkIp(object : ApiService.OnFinishListener<Boolean>(false) {
            override fun onResp(t: Boolean) {
                if (t) {
                    ConfirmDialog.showConfirmDialog(this@MainActivity, "已连接国内网络\n国内应用已可用", confirmListener())
                    findViewById<TextView>(R.id.tvStart).text = "点击关闭"
                    setOpenColor()
                    overDateChecker?.checkIsOverDate()
                } else {
                    showLineValidDialog(Throwable(t.toString()))
                }
            }

            override fun onFail(t: Throwable) {
                showLineValidDialog(t)
            }

        })
    }

    /**
     * The service is stopped first, so a failing line is not left running behind the dialog;
     * confirming opens the line drawer to pick another line.
     */
    private fun showLineValidDialog(t: Throwable?) {
        if (state.canStop) {
            Core.stopService()
        }
        ConfirmDialog.showConfirmDialog(this@MainActivity, "当前线路不可用\n请重新选择线路" + ErrorInfoManager.transfer(t), object : ConfirmDialog.OnConfirmListener {
            override fun onConfirm(dialog: ConfirmDialog) {
                openLine()
                dialog.dismiss()
            }
        })
    }

    /**
     * The logout row is made visible and bound only once a login response exists.
     */
    fun initLoginResp(loginResp: LoginResp) {
        findViewById<TextView>(R.id.tvAccount).setText(loginResp.username)
        findViewById<TextView>(R.id.tvEndTime).setText(loginResp.expire)
        findViewById<TextView>(R.id.tvDays).setText("剩余" + loginResp.days + "天")
        findViewById<LinearLayoutCompat>(R.id.rlLogout).visibility = View.VISIBLE
        findViewById<LinearLayoutCompat>(R.id.rlLogout).setOnClickListener {
            logout(this@MainActivity)
        }
    }

    /**
     * Shows the spinner and hides the failure text, then requests the profile list for the given
     * mode. Only GLOBAL and SHUNT_FLOW make a request; any other mode makes none.
     */
    fun getProfileByServer(mode: Mode, handler: ApiService.OnFinishListener<List<JsonResp>>?, showDialog: Boolean = true) {
        findViewById<GifImageView>(R.id.progress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loadFail).visibility = View.GONE
        val listener: ApiService.OnFinishListener<List<JsonResp>> = profileListener(showDialog, this@MainActivity, handler)
        when (mode) {
            Mode.GLOBAL -> {
                ApiService.getInstance(this).getJsonGlobal(listener)
            }
            Mode.SHUNT_FLOW -> {
                ApiService.getInstance(this).getJsonChoose(listener)
            }
            else -> {
            }
        }
    }

    /**
     * Ping results are cleared before the list is rebuilt, so old delays are not shown against new
     * rows. The timer runs only when not connected, so a live connection is never switched to
     * another line automatically.
     */
    private fun setNewDataAndStartTimer() {
        NetUtils.clearPing()
        setNewData()
        if (VpnManager.getInstance().state != BaseService.State.Connected) {
            startFastestLineTimer()
        }
    }

    /**
     * Wraps each stored profile in a new DelayProfile with no delay yet. When there are no
     * profiles at all, null is passed to the adapter.
     */
    private fun setNewData() {
        adapter.setNewInstance(ProfileManager.getAllProfiles()?.map {
            val delayProfile = DelayProfile()
            delayProfile.profile = it
            delayProfile
        }?.toMutableList())
    }

    /**
     * Highlights the free-line card with a tinted background, a border and a check mark while free
     * mode is on, and removes all three when it is off.
     */
    private fun initFreeLine() {
        if (isInFreeMode) {
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).getDelegate().setBackgroundColor(Color.parseColor("#E9FCF3"))
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).getDelegate().setStrokeWidth(1)
            findViewById<ImageView>(R.id.imgFreeSelect).visibility = View.VISIBLE
        } else {
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).getDelegate().setBackgroundColor(Color.WHITE)
            findViewById<RoundRelativeLayout>(R.id.rlFreeRoot).getDelegate().setStrokeWidth(0)
            findViewById<ImageView>(R.id.imgFreeSelect).visibility = View.GONE
        }
    }

    /**
     * The right drawer holds the line list; the left drawer is opened from rlScreen.
     */
    private fun openLine() {
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.RIGHT)
    }

    private fun closeLine() {
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.RIGHT)
    }

    override fun onResume() {
        super.onResume()
        initMode()
    }

    override fun onStart() {
        super.onStart()
        VpnManager.getInstance().onStart()
    }

    override fun onStop() {
        super.onStop()
        VpnManager.getInstance().onStop()
    }

    /**
     * Undoes what onCreate set up: ping results, the timer, the drawer listener, the EventBus
     * registration, the expiry checker and pending requests. The static log dialog is dismissed
     * and dropped so it does not outlive this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        NetUtils.clearPing()
        stopFastestLineTimer()
        findViewById<DrawerLayout>(R.id.drawerLayout).removeDrawerListener(mSimpleDrawerListener)
        EventBus.getDefault().unregister(this)
        overDateChecker?.stop()
        ApiService.disposeAll(this)
        logDialog?.dismiss()
        logDialog = null
    }

    /**
     * Back first closes either open drawer; with none open it goes to the home screen through
     * HomeUtil instead of finishing.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT) ||
                findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.RIGHT)
        ) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
        } else {
            HomeUtil.goHome(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to VpnManager without filtering on the request code.
        VpnManager.getInstance().onActivityResult(requestCode, resultCode, data)
    }


    @Subscribe
    fun onProfileChange(event: ProfileChangeEvent) {
        // A profile change reloads the list and, when not connected, restarts the fastest-line
        // timer.
        setNewDataAndStartTimer()
    }

    @Subscribe
    fun onProfileChooseStateChange(event: ProfileChooseStatusChangeEvent) {
        // Stores the chosen profile id, or 0L when the event carries no profile. The fastest-line
        // timer also calls this directly in free mode.
        DataStore.profileId = event.delayProfile.profile?.id ?: 0L
        initLineName(event.delayProfile)
    }

    /**
     * A null choice hides the line row; otherwise the name and delay are filled and the choose
     * button is rebound on each call.
     */
    private fun initLineName(chooseProfile: DelayProfile?) {
        if (chooseProfile != null) {
            findViewById<LinearLayoutCompat>(R.id.llLine).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvLineName).setText(chooseProfile.profile?.name)
            findViewById<TextView>(R.id.tvDelay).setText(ProfileAdapter.getDelayStr(chooseProfile.delay))
            findViewById<TextView>(R.id.tvDelay).setTextColor(ProfileAdapter.getDelayColor(this, chooseProfile.delay))
            findViewById<RoundTextView>(R.id.tvChooseLine).setOnClickListener {
                openLine()
            }
        } else {
            findViewById<LinearLayoutCompat>(R.id.llLine).visibility = View.GONE
        }
    }

    @Subscribe
    fun onPingChange(event: PingChangeEvent) {
        findViewById<TextView>(R.id.tvDelay).setText(ProfileAdapter.getDelayStr(event.delay))
        findViewById<TextView>(R.id.tvDelay).setTextColor(ProfileAdapter.getDelayColor(this, event.delay))
    }


    /**
     * Static state shared by every MainActivity instance and by the other screens that call these
     * helpers.
     */
    companion object {

        var logDialog: AlertDialog? = null
        /**
         * Holds every log line shown in the dialog; it is cleared only by the dialog's dismiss
         * listener.
         */
        var logMsg = StringBuilder()
        var gson = Gson()
        /**
         * All log lines pile up in one shared builder that is cleared only when the dialog is
         * dismissed. This dialog is static; onDestroy dismisses and drops it with its activity.
         */
        fun addLog(activity: FragmentActivity, log: String) {
            EnvLogManager.addLog(log)
            logMsg.append(log).append("\n")
            if (logDialog == null) {
                logDialog = AlertDialog.Builder(activity)
                        .setOnDismissListener {
                            logMsg.clear()
                        }.setMessage(logMsg).show()
            } else {
                logDialog!!.setMessage(logMsg)
            }
            // show runs on every call, so after a dismissal the same dialog object reappears with
            // only the lines logged since then.
            logDialog!!.show()
        }


        /**
         * The confirm and cancel labels come after the message; what confirming does is left to
         * the logout listener.
         */
        fun logout(activity: FragmentActivity) {
            ConfirmDialog.showConfirmDialog(activity, "点击确定会立即退出登录" +
                    "\n与此同时会强制关闭软件" +
                    "\n再次打开软件会自动登录" +
                    "\n", "暂不退出", "确认退出",
                    logoutListener(activity))

        }

        /**
         * Uses the stored credentials, clears old ping results and logs the request before logging
         * in; the VPN start and the callbacks to the listener come from the login listener.
         */
        fun startVpn(activity: FragmentActivity, listener: OnVpnListener) {
            val userName = UserManager.userName
            val password = UserManager.password
            NetUtils.clearPing()
            addLog(activity, "请求登录接口")
            ApiService.getInstance(activity).login(userName, password, vpnLoginListener(activity, listener))

        }

        /**
         * Any exception from starting the service is shown as a dialog with its message instead of
         * crashing the screen.
         */
        fun runVpn(activity: FragmentActivity) {
            try {
                VpnManager.getInstance().run(activity)
            } catch (e: Exception) {
                AlertDialog.Builder(activity).setMessage(e.message).setNegativeButton("确定"
                ) { di, _ -> di.dismiss() }.show()
            }
        }

        /**
         * Per-device ID from Settings.Secure, used by register both in the user name and as the
         * password.
         */
        fun getAndroidId(activity: FragmentActivity): String {
            return Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        }

        /**
         * 登录失败处理方法，退出或者重试
         */
        fun showError(activity: FragmentActivity, listener: OnLoginListener, t: Throwable?, loading: BasePopupView?) {
            AlertDialog.Builder(activity).setTitle("提示")
                    .setMessage("登录失败" + ErrorInfoManager.transfer(t))
                    .setCancelable(false)
                    .setPositiveButton("退出") { di: DialogInterface, _ ->
                        di.dismiss()
                        activity.finish()
                    }
                    .setNegativeButton("重试") { di: DialogInterface, _ ->
                        di.dismiss()
                        // Retry runs the whole register again with the same listener, which shows
                        // a new loading dialog.
                        register(activity, listener)
                    }.create().show()
            // The loading popup is dismissed only after the error dialog is on screen.
            loading?.dismiss()
        }

        /**
         * Registration uses no typed credentials: the user name is the Android ID plus a fixed
         * suffix after "@", and the password is the Android ID itself. A loading popup is shown
         * unless showLoading is false, and it is passed to the listener.
         */
        fun register(activity: FragmentActivity, listener: OnLoginListener, showLoading: Boolean = true) {
            val androidId = getAndroidId(activity)
            val apiService: ApiService = ApiService.getInstance(activity)
            val username = "$androidId@accel.example"
            val loading: BasePopupView? = if (showLoading) {
                LoadingDialog.showLoading(activity)
            } else {
                null
            }
            apiService.login(username, androidId, registerListener(apiService, username, androidId, loading, listener, activity))
        }
    }

    /**
     * The base login behaviour: it stores the returned user name with the Android ID as password,
     * then posts a sticky LoginEvent so subscribers that register later still receive it.
     * Subclasses call super first, as onCreate does.
     */
    open class OnLoginListener {
        open fun onLogin(androidId: String, resp: LoginResp) {
            UserManager.userName = resp.username
            UserManager.password = androidId
            EventBus.getDefault().postSticky(LoginEvent(true))
        }
    }
}
