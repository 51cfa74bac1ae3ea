/*
 * Checks detectInterruptTip on replayed history arrays: a turn left running gives a tip naming its
 * last step, a turn that ended idle gives null, and an unfinished assistant reply alone also
 * counts as cut off.
 */
package com.velvazo.shoujitong

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterruptHintTest {
    /**
     * Joins raw JSON objects inside brackets into one JSONArray, in the given order.
     */
    private fun events(vararg json: String) = JSONArray("[" + json.joinToString(",") + "]")

    @Test
    fun cutOffTurnGivesTipWithLastStep() {
        val tip = detectInterruptTip(events(
            """{"type":"chat.status","state":"running"}""",
            """{"type":"chat.step","id":"s1","title":"Shell: ls","status":"running"}""",
        ))
        // The step shows up through its formatted status and title label, not through its raw
        // title.
        assertEquals("上次工作中断，大约做到：进行中 · 跑命令。直接回复「继续」即可接着干。", tip)
    }

    @Test
    fun finishedTurnGivesNoTip() {
        assertNull(detectInterruptTip(events(
            """{"type":"chat.status","state":"running"}""",
            """{"type":"chat.assistant","id":"a1","text":"x","done":true}""",
            """{"type":"chat.status","state":"idle"}""",
        )))
    }

    @Test
    fun unfinishedReplyAloneCountsAsCutOff() {
        val tip = detectInterruptTip(events("""{"type":"chat.assistant","id":"a1","text":"x","done":false}"""))
        // With no step in the history, the tip leaves out the part about how far the work got.
        assertEquals("上次工作中断。直接回复「继续」即可接着干。", tip)
    }
}
