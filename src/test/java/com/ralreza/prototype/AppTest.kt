/*
 * Robolectric tests drive the group and hongbao list screens against an in-memory server, polling
 * the main looper until rows or toasts reach the expected state.
 */
package com.ralreza.prototype

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.widget.ListView
import com.ralreza.prototype.hongbaogroups.HongBaoGroupActivity
import com.ralreza.prototype.hongbaolist.HongBaoListActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import stubs.HongBaoServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = HongBaoServer().also { System.setProperty("hongbao.server", it.url) }
    private lateinit var list: ListView

    /**
     * Tries 301 times, idling the main looper before each check and sleeping 30 ms after it, so
     * callbacks posted from network threads get run; fails after about nine seconds.
     */
    private fun until(done: () -> Boolean) {
        for (i in 0..300) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(30)
        }
        error("timed out")
    }

    private fun open(rows: Int, activity: Class<out Activity> = HongBaoGroupActivity::class.java, intent: Intent? = null) {
        list = buildActivity(activity, intent).setup().get().findViewById(android.R.id.list)!!
        until { list.adapter?.count == rows }
    }

    private fun tap(row: Int) = shadowOf(list).performItemClick(row)

    private fun row(row: Int) = list.adapter.getItem(row).toString()

    /**
     * The third group expires 60 s before server start, so tapping it toasts. The first group
     * holds 25 packs, and its list opens with ten.
     */
    private fun openGroup() {
        open(3)
        tap(2)
        until { getTextOfLatestToast() == "Group expired" }
        tap(0)
        val app = shadowOf(getApplication())
        until { app.peekNextStartedActivity() != null }
        open(10, HongBaoListActivity::class.java, app.nextStartedActivity)
    }

    @Test
    fun groupsShowRemainingSeconds() {
        open(3)
        assert(Regex("remainTime: 3[56]\\d\\d").containsMatchIn(row(0)))
    }

    @Test
    fun queryRightShowsErrorOrOpensList() = openGroup()

    @Test
    fun endOfListAppendsNextPage() {
        openGroup()
        list.setSelection(9)
        // The first page holds ids 25 down to 16, so the appended page starts at 15.
        until { list.adapter.count == 20 && row(10).startsWith("id: 15\n") }
    }

    @Test
    fun newerHongBaoGoesOnTop() {
        openGroup()
        server.add(1, 900, 3)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Pack 29 is the first added after the 28 built in and belongs to group 1, so it should
        // become the top row.
        until { row(0).startsWith("id: 29\n") }
    }

    @Test
    fun grabShowsAmountThenError() {
        openGroup()
        tap(0)
        // Pack 25 holds 2500 in one share, so its first grab takes everything.
        until { getTextOfLatestToast() == "Got 2500" }
        tap(0)
        until { getTextOfLatestToast() == "Already grabbed" }
    }
}
