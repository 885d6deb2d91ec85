package com.dranetor.fifa

import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import com.dranetor.fifa.dialog.ConfirmDialog
import com.dranetor.fifa.event.ProfileChangeEvent
import com.dranetor.fifa.http.ApiService
import com.dranetor.fifa.http.entity.JsonResp
import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.http.entity.RegisterResp
import com.dranetor.fifa.intefaces.OnVpnListener
import com.dranetor.fifa.utils.AppManager
import com.dranetor.fifa.utils.ErrorInfoManager
import com.dranetor.fifa.utils.ToastUtil
import com.dranetor.fifa.utils.UserManager
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager
import com.kyle.shadowsocks.core.database.ProfileManager
import com.lxj.xpopup.core.BasePopupView
import org.greenrobot.eventbus.EventBus
import pl.droidsonroids.gif.GifImageView

// The listeners that MainActivity hands to its drawers, dialogs and API calls.

fun simpleDrawerListener() = object : DrawerLayout.SimpleDrawerListener() {}

/**
 * Only closes the dialog, for notices that need no action.
 */
fun confirmListener() = object : ConfirmDialog.OnConfirmListener {
    override fun onConfirm(dialog: ConfirmDialog) = dialog.dismiss()
}

/** Signs in again and refreshes the drawer's account. */
fun loginListener(activity: MainActivity) = object : ApiService.OnFinishListener<LoginResp>() {
    // Stored first, so the drawer and later calls see the new login.
    override fun onResp(obj: LoginResp) {
        UserManager.setLoginInfo(obj)
        activity.initLoginResp(obj)
    }
}

/**
 * Signs the device account in; an account the server doesn't know yet (404) is registered, then
 * signed in again. Any other failure goes to showError.
 */
fun registerListener(apiService: ApiService, username: String, androidId: String, loading: BasePopupView?,
                     listener: MainActivity.OnLoginListener, activity: FragmentActivity): ApiService.OnFinishListener<LoginResp> =
    object : ApiService.OnFinishListener<LoginResp>(false) {
        // Built with false, so it shows no loading popup of its own; the caller's loading is
        // dismissed here or handed to showError.
        override fun onResp(obj: LoginResp) {
            UserManager.setLoginInfo(obj)
            listener.onLogin(androidId, obj)
            loading?.dismiss()
        }

        override fun onFail(t: Throwable) {
            // Matches failure messages of the form "code:404,msg:...", as ApiServiceTest shows; a
            // null message counts as any other failure.
            if (t.message?.startsWith("code:404,") != true) {
                MainActivity.showError(activity, listener, t, loading)
                return
            }
            // After a successful register, logs in again through a new registerListener with the
            // same arguments, so a further 404 repeats register and login.
            apiService.register(username, androidId, object : ApiService.OnFinishListener<RegisterResp>(false) {
                override fun onResp(obj: RegisterResp) {
                    apiService.login(username, androidId, registerListener(apiService, username, androidId, loading, listener, activity))
                }

                // A failed register ends the flow the same way as a failed login.
                override fun onFail(t: Throwable) = MainActivity.showError(activity, listener, t, loading)
            })
        }
    }

/** Stores the login, then runs the VPN. */
fun vpnLoginListener(activity: FragmentActivity, listener: OnVpnListener) = object : ApiService.OnFinishListener<LoginResp>() {
    // Order: store the login, start the VPN, then report success.
    override fun onResp(obj: LoginResp) {
        UserManager.setLoginInfo(obj)
        MainActivity.runVpn(activity)
        listener.onSuccess()
    }

    // The VPN is not touched on failure; the caller hears onFail after the toast.
    override fun onFail(t: Throwable) {
        ToastUtil.toast("登录失败" + ErrorInfoManager.transfer(t))
        listener.onFail()
    }
}

/** Signs out on the server, then clears the stored login, stops the VPN and closes the app. */
fun logoutListener(activity: FragmentActivity) = object : ConfirmDialog.OnConfirmListener {
    override fun onConfirm(dialog: ConfirmDialog) {
        // Closed before the request, so the dialog does not wait on the server.
        dialog.dismiss()
        ApiService.getInstance(activity).logout(UserManager.userName, object : ApiService.OnFinishListener<LoginResp>() {
            override fun onResp(obj: LoginResp) {
                // Local state is cleared only when the server answers; otherwise login, VPN and
                // activities stay as they are.
                UserManager.setLoginInfo(null)
                // Stops the service only when the current state allows it.
                if (VpnManager.getInstance().state.canStop) {
                    Core.stopService()
                }
                AppManager.getInstance().finishAllActivity()
            }
        })
    }
}

/** Stores the downloaded lines in place of the old ones; shows loadFail on failure and hides the progress at the end. */
fun profileListener(showDialog: Boolean, activity: MainActivity, handler: ApiService.OnFinishListener<List<JsonResp>>?) =
    object : ApiService.OnFinishListener<List<JsonResp>>(showDialog) {
        override fun onResp(obj: List<JsonResp>) {
            // Cleared before adding, so an empty answer leaves no lines; entries that toProfile
            // rejects are dropped.
            ProfileManager.clear()
            obj.mapNotNull { it.toProfile() }.forEach { ProfileManager.createProfile(it) }
            // Posted once, after every line is stored.
            EventBus.getDefault().post(ProfileChangeEvent())
            // The handler gets the server's list as it came, rejected entries included.
            handler?.onResp(obj)
        }

        override fun onFail(t: Throwable) {
            activity.findViewById<TextView>(R.id.loadFail).visibility = View.VISIBLE
            handler?.onFail(t)
        }

        override fun onFinish() {
            // Runs after success and failure alike, so the progress is always hidden.
            activity.findViewById<GifImageView>(R.id.progress).visibility = View.GONE
            handler?.onFinish()
        }
    }

/**
 * Both pages share one listener; startSelf opens the page itself.
 */
fun userAgreementListener(activity: MainActivity) = pageListener(activity)

fun privacyPolicyListener(activity: MainActivity) = pageListener(activity)

/** Hides the progress that MainActivity showed once the page's address list has loaded, with a toast on failure. */
private fun pageListener(activity: MainActivity) = object : ApiService.OnFinishListener<Int>(false) {
    // Nothing to do here: startSelf opens the page before calling this.
    override fun onResp(obj: Int) {}

    override fun onFail(t: Throwable) = ToastUtil.toast("页面打开失败" + ErrorInfoManager.transfer(t))

    override fun onFinish() {
        activity.findViewById<GifImageView>(R.id.progress).visibility = View.GONE
    }
}
