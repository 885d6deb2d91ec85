/*
 * Checks that OverDateUtil calls its handler for a login whose expiry is past, unreadable or
 * missing, and not for a future one. An EnvLogActivity serves only as the host for its popup.
 */
package com.dranetor.fifa

import com.dranetor.fifa.http.entity.LoginResp
import com.dranetor.fifa.log.EnvLogActivity
import com.dranetor.fifa.utils.OverDateUtil
import com.dranetor.fifa.utils.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverDateUtilTest {
    @Test
    fun onlyAReadableFutureExpiryPasses() {
        val activity = Robolectric.setupActivity(EnvLogActivity::class.java)
        var overDates = 0
        val checker = OverDateUtil(activity, object : OverDateUtil.OnCheckOverDateHandler {
            override fun onOverDate() {
                overDates++
            }
        })
        // expected is the running total: the future date leaves it at 0, then the past date,
        // "soon" and null each add one, ending at 3.
        for ((expire, expected) in listOf("2099-01-01 00:00:00" to 0, "2020-01-01 00:00:00" to 1, "soon" to 2, null to 3)) {
            UserManager.setLoginInfo(expire?.let { LoginResp("u", it, 0) })
            checker.checkIsOverDate()
            // The sleep gives a call that should not come time to arrive; without it, await would
            // pass at once in the first case, whose count never changes.
            Thread.sleep(200)
            await(expire ?: "no login") { overDates == expected }
        }
        checker.stop()
        assertNotNull(popup(activity, "账号已到期"))
        assertEquals(3, overDates)
    }
}
