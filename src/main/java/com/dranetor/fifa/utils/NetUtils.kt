package com.dranetor.fifa.utils

import com.dranetor.fifa.DelayProfile
import com.dranetor.fifa.event.PingChangeEvent
import com.kyle.shadowsocks.core.preference.DataStore
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.net.InetSocketAddress
import java.net.Socket
import org.greenrobot.eventbus.EventBus

object NetUtils {
    private const val TIMEOUT = 3000
    /**
     * One set for all measurements, so clearPing cancels them together.
     */
    private val pings = CompositeDisposable()

    /**
     * Measures the line's delay, off the main thread: the time to open a TCP connection to its
     * server. On the main thread it stores the delay, tells MainActivity when the line is the
     * chosen one (PingChangeEvent), then calls onResult.
     */
    fun ping(item: DelayProfile, onResult: () -> Unit) {
        // A line without a profile is never measured and keeps its mark.
        val profile = item.profile ?: return
        pings.add(Observable.fromCallable {
            // The host is resolved inside the timing, so DNS lookup counts toward the delay.
            val start = System.currentTimeMillis()
            try {
                // Any failure, including the 3000 ms connect timeout, becomes UNREACHABLE.
                Socket().use { it.connect(InetSocketAddress(profile.host, profile.remotePort), TIMEOUT) }
                (System.currentTimeMillis() - start).toInt()
            } catch (e: Exception) {
                DelayProfile.UNREACHABLE
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { delay ->
            item.delay = delay
            // Only the chosen line's result is posted as PingChangeEvent.
            if (profile.id == DataStore.profileId) {
                EventBus.getDefault().post(PingChangeEvent(delay))
            }
            onResult()
        })
    }

    /** Cancels and forgets every measurement. */
    fun clearPing() {
        // clear, not dispose, so later pings can still be added; cancelled callbacks never run.
        pings.clear()
    }
}
