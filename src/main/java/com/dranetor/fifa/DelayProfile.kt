package com.dranetor.fifa

import com.kyle.shadowsocks.core.database.Profile

/** A line with its measured delay in ms, or one of the marks below (-2: restored, not measured). */
class DelayProfile {
    var profile: Profile? = null
    /**
     * Starts as measuring; NetUtils.ping replaces it with ms or UNREACHABLE.
     */
    var delay = NOT_MEASURED

    companion object {
        const val NOT_MEASURED = -1
        const val UNREACHABLE = -3
    }
}
