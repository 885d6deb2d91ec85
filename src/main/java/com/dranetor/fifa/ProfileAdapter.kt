/*
 * Binds each DelayProfile to an item_profile row with its name, a delay text and colour, and a
 * tick on the chosen line. Setting a new list starts a ping for every item; each result is written
 * into the item and refreshes only that row, if the item is still in the list. A tap leaves free
 * mode in the hosting MainActivity and posts the choice on EventBus before the listener is told,
 * so the adapter's context must be a MainActivity.
 */
package com.dranetor.fifa

import android.content.Context
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dranetor.fifa.event.ProfileChooseStatusChangeEvent
import com.dranetor.fifa.intefaces.OnChangeLineListener
import com.dranetor.fifa.utils.NetUtils
import com.kyle.shadowsocks.core.preference.DataStore
import org.greenrobot.eventbus.EventBus

/** The lines with their delays, measured as they are set; the chosen one is marked outside free mode. */
class ProfileAdapter(private val listener: OnChangeLineListener) :
    BaseQuickAdapter<DelayProfile, BaseViewHolder>(R.layout.item_profile) {

    /** The measured, reachable line with the smallest delay, or null. */
    val fastestDelayProfile: DelayProfile?
        get() = data.filter { it.delay >= 0 }.minByOrNull { it.delay }

    init {
        setOnItemClickListener { _, _, position ->
            (context as MainActivity).isInFreeMode = false
            EventBus.getDefault().post(ProfileChooseStatusChangeEvent(getItem(position)))
            listener.onChangeLine()
        }
    }

    override fun setNewInstance(list: MutableList<DelayProfile>?) {
        super.setNewInstance(list)
        list?.forEach { item ->
            NetUtils.ping(item) {
                // A ping can finish after the list has been replaced; getItemPosition then gives
                // -1 and the late result refreshes nothing.
                val position = getItemPosition(item)
                if (position >= 0) notifyItemChanged(position)
            }
        }
    }

    override fun convert(holder: BaseViewHolder, item: DelayProfile) {
        // While free mode is on, no row is ticked, not even the one whose id equals
        // DataStore.profileId.
        val chosen = !(context as MainActivity).isInFreeMode && item.profile?.id == DataStore.profileId
        holder.setText(R.id.tvName, item.profile?.name)
            .setText(R.id.tvDelay, getDelayStr(item.delay))
            .setTextColor(R.id.tvDelay, getDelayColor(context, item.delay))
            .setVisible(R.id.imgSelect, chosen)
    }

    companion object {
        fun getDelayStr(delay: Int): String = when (delay) {
            -2 -> "未测速"
            DelayProfile.NOT_MEASURED -> "测速中"
            DelayProfile.UNREACHABLE -> "无法连接"
            else -> "$delay ms"
        }

        fun getDelayColor(context: Context, delay: Int): Int = ContextCompat.getColor(context, when {
            delay == -2 -> R.color.delay_restored_color
            delay == DelayProfile.NOT_MEASURED -> R.color.delay_measuring_color
            delay == DelayProfile.UNREACHABLE -> R.color.delay_unreachable_color
            // The marks are tested first because they are negative and would otherwise count as
            // fast; then 150 ms is fast, 350 ms is medium and 800 ms is slow.
            delay < 200 -> R.color.delay_fast_color
            delay < 500 -> R.color.delay_medium_color
            else -> R.color.delay_slow_color
        })
    }
}
