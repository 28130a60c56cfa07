/*
 * Checks that a cold start of HomeActivity stores the speech token and the customer-service URL,
 * and shows the three bottom tabs.
 */
package cn.zenmeno.zxbl

import cn.zenmeno.zxbl.help.getAliVoiceToken
import cn.zenmeno.zxbl.help.getCustomServiceUrl
import cn.zenmeno.zxbl.ui.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test
    fun startShowsThreeTabsAndStoresTokenAndConfig() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Both values arrive from the server, so the main looper runs until each is stored.
        assertTrue(idleUntil { getAliVoiceToken() != null && getCustomServiceUrl() != null })
        val shown = texts(layout(activity))
        assertTrue(shown.containsAll(listOf("首页", "创作", "我的")))
        assertNotNull(getAliVoiceToken())
        assertEquals(true, getCustomServiceUrl()!!.startsWith(server.baseUrl))
    }
}
