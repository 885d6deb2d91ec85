package com.dranetor.fifa.utils

import androidx.fragment.app.FragmentActivity
import com.dranetor.fifa.confirmListener
import com.dranetor.fifa.dialog.ConfirmDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

/** The account's expiry check: a login with no readable expiry counts as expired. */
class OverDateUtil(private val activity: FragmentActivity, private val handler: OnCheckOverDateHandler) {
    interface OnCheckOverDateHandler {
        fun onOverDate()
    }

    private var timer: Disposable? = null

    /** Compares the stored login's expiry with the time now, at once and then every minute until stop(). */
    fun checkIsOverDate() {
        // Cancels any earlier timer so two never run at once.
        stop()
        // Initial delay 0: the first check runs at once.
        timer = Observable.interval(0, 1, TimeUnit.MINUTES, Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (isOverDate()) {
                    // Stopped first, so the notice and onOverDate happen once.
                    stop()
                    ConfirmDialog.showConfirmDialog(activity, "账号已到期\n请充值后继续使用", confirmListener())
                    handler.onOverDate()
                }
            }
    }

    fun stop() {
        timer?.dispose()
    }

    private fun isOverDate(): Boolean {
        // No stored login counts as expired.
        val expire = UserManager.getLoginInfo()?.expire ?: return true
        val time = try {
            // Parsed in the device's time zone, so "2030-01-01 00:00:00" means local midnight.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expire)?.time
        } catch (e: Exception) {
            null
        }
        // An expiry equal to now already counts as expired.
        return time == null || time <= System.currentTimeMillis()
    }
}
