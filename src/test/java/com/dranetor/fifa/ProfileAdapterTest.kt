/*
 * Checks ProfileAdapter's delay labels and colours, and how it picks the fastest row from the
 * rows' delays.
 */
package com.dranetor.fifa

import com.dranetor.fifa.intefaces.OnChangeLineListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileAdapterTest {
    @Test
    fun delaysHaveTheirOwnLabelsAndColours() {
        // -2, -1 and -3 each have their own label, while a non-negative delay prints as
        // milliseconds, so 120 gives "120 ms".
        assertEquals(listOf("未测速", "测速中", "无法连接", "120 ms"), listOf(-2, -1, -3, 120).map { ProfileAdapter.getDelayStr(it) })
        val colours = listOf(-2, -1, -3, 100, 300, 600).map { ProfileAdapter.getDelayColor(RuntimeEnvironment.getApplication(), it) }
        // Six distinct colours: each special value and 100, 300 and 600 ms each get a different
        // one.
        assertEquals(6, colours.toSet().size)
    }

    @Test
    fun fastestLineIsTheQuickestReachableOne() {
        val adapter = ProfileAdapter(object : OnChangeLineListener {
            override fun onChangeLine() {}
        })
        // Of -3, 250, -1, 40 and -2, only 250 and 40 are real delays, and the smaller one, 40,
        // wins; when every value is negative there is no fastest row.
        adapter.setNewInstance(listOf(-3, 250, -1, 40, -2).map { DelayProfile().apply { delay = it } }.toMutableList())
        assertEquals(40, adapter.fastestDelayProfile?.delay)
        adapter.setNewInstance(listOf(-3, -1, -2).map { DelayProfile().apply { delay = it } }.toMutableList())
        assertNull(adapter.fastestDelayProfile)
    }
}
