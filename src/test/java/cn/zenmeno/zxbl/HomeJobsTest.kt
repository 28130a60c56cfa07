/*
 * Robolectric tests that drive HomeActivity and the screens it opens against the AppServer that
 * AppTest starts before each test, covering back-press exit, the home banner and paged template
 * list, empty and data-less answers, failed loads, the login gate on templates, the invitation
 * call dialog and the creation flow. Helpers build HomeActivity, find fragments by type, lay the
 * window out at 720x1280 so RecyclerView holders exist before taps, and pop the next started
 * intent from the activity shadow. Network answers arrive on other threads, so tests poll with
 * idleUntil, or with advanceUntil where the main looper's clock must also move for delayed posts
 * and animations. Tests that swap servers reassign both `server` and HttpUrlConfig.baseUrl, so
 * AppTest's @After stops the server that is current.
 */
package cn.zenmeno.zxbl

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import cn.zenmeno.zxbl.config.HttpUrlConfig
import cn.zenmeno.zxbl.entity.DigitalManItemBen
import cn.zenmeno.zxbl.help.getCallEnable
import cn.zenmeno.zxbl.help.getCreateCount
import cn.zenmeno.zxbl.help.getVideoFlag
import cn.zenmeno.zxbl.help.saveCallEnable
import cn.zenmeno.zxbl.help.saveSelectVoice
import cn.zenmeno.zxbl.help.saveSelectVoiceId
import cn.zenmeno.zxbl.help.saveVideoFlag
import cn.zenmeno.zxbl.ui.activity.AddDigitalPeopleActivity
import cn.zenmeno.zxbl.ui.activity.CustomizedPageActivity
import cn.zenmeno.zxbl.ui.activity.HomeActivity
import cn.zenmeno.zxbl.ui.activity.PayPageActivity
import cn.zenmeno.zxbl.ui.activity.SelectVoiceActivity
import cn.zenmeno.zxbl.ui.activity.WorkDetailsActivity
import cn.zenmeno.zxbl.ui.activity.WxLoginActivity
import cn.zenmeno.zxbl.ui.fragment.CreationFragment
import cn.zenmeno.zxbl.ui.fragment.HomeFragment
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.youth.banner.Banner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import server.AppServer
import java.io.File
import java.net.URL
import java.time.Duration

/** Jobs 1-3, 15 and 16 of the guide: start and back, the home tab, the invitation call, the creation tab, creating a digital person. */
class HomeJobsTest : AppTest() {

    /**
     * idleFor runs every main-looper task due within [ms] and moves the clock by that much; with 0
     * it runs only the tasks already due.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Like idleUntil, but moves the clock too, so the refresh layout's animations reach their listeners. */
    private fun advanceUntil(done: () -> Boolean): Boolean {
        // 200 rounds of 50 ms allow up to 10 seconds of looper time, and each real 10 ms sleep
        // lets other threads deliver answers meanwhile.
        repeat(200) {
            advance(50)
            if (done()) return true
            Thread.sleep(10)
        }
        // Returns the last check rather than failing, so callers wrap it in assertTrue.
        return done()
    }

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * yields the following start, or null when the tap started nothing.
     */
    private fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * setup runs create, start, post-create, resume and visible, so the fragments' views exist
     * when this returns.
     */
    private fun home(): ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup()

    /**
     * first throws if no fragment of type F is added, and requireView throws if that fragment has
     * no view yet.
     */
    private inline fun <reified F> fragmentView(activity: HomeActivity): View =
        activity.supportFragmentManager.fragments.first { it is F }.requireView()

    /**
     * Returns the adapter's live data list, so a size read later reflects appends and refreshes
     * made since.
     */
    @Suppress("UNCHECKED_CAST")
    private fun items(list: RecyclerView) = (list.adapter as BaseQuickAdapter<DigitalManItemBen, *>).data

    /** Lays the screen out and taps the item at [position] of [list]. */
    private fun tapItem(activity: Activity, list: RecyclerView, position: Int) {
        // Without a measure and layout pass the RecyclerView has bound no holders, so the lookup
        // would return null and the !! would throw.
        layout(activity)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** HomeActivity with its creation tab chosen in the bottom navigation. */
    private fun creationTab(): ActivityController<HomeActivity> {
        val controller = home()
        layout(controller.get())
        // The navigation list only has children after layout; child 1 is the second tab, the
        // creation tab.
        controller.get().requireViewById<RecyclerView>(R.id.rv_home_navigation).getChildAt(1).performClick()
        return controller
    }

    @Test
    fun backTwiceWithinTheWindowExits() {
        // DoubleClickHelper keeps its press times across tests: move the clock well past any of them first.
        advance(3_600_000)
        val activity = home().get()
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.home_exit_hint), ShadowToast.getTextOfLatestToast())
        // Presses come at t, t+2000 and t+2400: the second is outside the window of the first, so
        // it only hints again and counts as a new first press.
        advance(2000)
        ShadowToast.reset()
        activity.onBackPressed()
        assertEquals("a press after the window only hints again", 1, ShadowToast.shownToastCount())
        advance(400)
        assertFalse(activity.isFinishing)
        // This third press comes 400 ms after the second, inside the window, so the activity
        // finishes; the following advance runs whatever the press posted before the check.
        activity.onBackPressed()
        advance(400)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeShowsBannerAndPagesTheTemplateList() {
        val activity = home().get()
        val view = fragmentView<HomeFragment>(activity)
        val list = view.requireViewById<RecyclerView>(R.id.rv_data_man_list)
        val banner = view.requireViewById<Banner<*, *>>(R.id.bnr_page)
        val refresh = view.requireViewById<SmartRefreshLayout>(R.id.sf_refresh)
        // The first page answer holds 10 templates and the banner has 3 real pages in the server's
        // data.
        assertTrue(idleUntil { items(list).size == 10 && banner.realCount == 3 })
        assertTrue(texts(layout(activity)).containsAll(listOf("小雅", "阿杰")))

        // initData and onResume both ask for page 1: let the second answer arrive before paging on.
        Thread.sleep(300)
        // autoLoadMore returns false while the layout is still refreshing or loading, so each call
        // first waits for the None state.
        assertTrue(advanceUntil { refresh.state == RefreshState.None } && refresh.autoLoadMore())
        // Page 2 adds two templates: 10 + 2 = 12, the last being the one checked on the next line.
        assertTrue("page 2 is appended", advanceUntil { items(list).size == 12 })
        assertEquals("志强", items(list).last().template_name)
        assertTrue(advanceUntil { refresh.state == RefreshState.None } && refresh.autoRefresh())
        // Back to 10, not 22: a refresh replaces the list with page 1 instead of appending.
        assertTrue("a refresh starts again from page 1", advanceUntil { items(list).size == 10 })
        assertTrue(advanceUntil { refresh.state == RefreshState.None } && refresh.autoLoadMore())
        // Reaching 12 again shows the refresh reset the page counter, so the load asks for page 2
        // and not page 3.
        assertTrue("the next load after a refresh asks for page 2 again", advanceUntil { items(list).size == 12 })
    }

    @Test
    fun homeShowsEmptyViewWithoutTemplates() {
        // The default server is replaced by one whose data file has an empty templates array; the
        // path is relative to the test run's working directory.
        server.stop()
        val data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
        data.add("templates", JsonArray())
        val file = File.createTempFile("data", ".json").apply { deleteOnExit(); writeText(data.toString()) }
        server = AppServer(0, file).start()
        HttpUrlConfig.baseUrl = server.baseUrl

        val activity = home().get()
        val view = fragmentView<HomeFragment>(activity)
        assertTrue(idleUntil { texts(layout(activity)).contains("暂无数字人") })
        assertTrue(items(view.requireViewById(R.id.rv_data_man_list)).isEmpty())
    }

    @Test
    fun homeStartsWhenTheServerAnswersWithoutData() = tiny(200, "{\"code\":200,\"msg\":\"ok\"}") {
        saveCallEnable(true)
        val activity = home().get()
        assertTrue(idleUntil { texts(layout(activity)).contains("暂无数字人") && getCallEnable() == false })
    }

    @Test
    fun failedLoadsStopTheSpinnersAndAskForTheSamePageAgain() {
        val activity = home().get()
        val view = fragmentView<HomeFragment>(activity)
        val list = view.requireViewById<RecyclerView>(R.id.rv_data_man_list)
        val refresh = view.requireViewById<SmartRefreshLayout>(R.id.sf_refresh)
        assertTrue(idleUntil { items(list).size == 10 })
        layout(activity)
        // Lets the second page-1 answer land before the server goes away, as in the paging test.
        Thread.sleep(300)
        server.stop()
        assertTrue(advanceUntil { refresh.state == RefreshState.None } && refresh.autoLoadMore())
        // Reaching None shows the layout ended its load-more even though the request failed.
        assertTrue("a failed load-more stops", advanceUntil { refresh.state == RefreshState.None })
        // The new server listens on a new port, so the base URL must follow it.
        server = AppServer(0).start()
        HttpUrlConfig.baseUrl = server.baseUrl
        assertTrue(refresh.autoLoadMore())
        // 12 items means the retry asked for page 2: the failed attempt did not move the page
        // counter.
        assertTrue("page 2 is asked for again", advanceUntil { items(list).size == 12 })

        // Logged out, the creation list fails.
        val creation = creationTab().get()
        val creationRefresh = fragmentView<CreationFragment>(creation).requireViewById<SmartRefreshLayout>(R.id.sf_refresh)
        // No signIn ran in this test, so the creation list request fails; the refresh must still
        // end in the None state.
        assertTrue(advanceUntil { creationRefresh.state == RefreshState.None } && creationRefresh.autoRefresh())
        assertTrue("a failed refresh stops", advanceUntil { creationRefresh.state == RefreshState.None })
    }

    @Test
    fun tappingATemplateAsksForLoginThenOpensIt() {
        val activity = home().get()
        val list = fragmentView<HomeFragment>(activity).requireViewById<RecyclerView>(R.id.rv_data_man_list)
        assertTrue(idleUntil { items(list).isNotEmpty() })
        // Item 0 is tapped while no token is stored.
        tapItem(activity, list, 0)
        // No carrier network here, so one-key login is unavailable and WeChat login opens.
        assertEquals(WxLoginActivity::class.java.name, next(activity)?.component?.className)

        signIn()
        // After signIn stores a token, tapping item 1 opens WorkDetailsActivity with that item as
        // the serializable extra named "url".
        tapItem(activity, list, 1)
        val opened = next(activity)!!
        assertEquals(WorkDetailsActivity::class.java.name, opened.component?.className)
        assertEquals("阿杰", opened.getSerializableExtra("url", DigitalManItemBen::class.java)!!.template_name)
    }

    @Test
    fun invitationCallComesFiveSecondsAfterThePreviewAndOpensTheCallScreen() {
        // Every data source reports a 600 ms duration and no preparation delay, so
        // MediaPlayer.create succeeds for any raw resource.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600, 0) }
        val rings = mutableListOf<ShadowMediaPlayer>()
        // Records each player created during the test, so the newest one can be checked after the
        // call closes.
        ShadowMediaPlayer.setCreateListener { _, player -> rings.add(player) }
        val controller = home()
        val activity = controller.get()
        val video = fragmentView<HomeFragment>(activity).requireViewById<VideoView>(R.id.video_view)
        // Waits for both the stored call flag and a video path, which the home fragment sets from
        // the server's answers.
        assertTrue(idleUntil { getCallEnable() == true && shadowOf(video).videoPath != null })
        // The preview plays call_first.mp4 through the cache proxy (the URL itself until the copy is cached).
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        assertTrue(shadowOf(video).videoPath.endsWith(".mp4"))

        // Fires the video's prepared callback by hand, checks no call shows at once, then moves
        // 5000 ms and returns the call dialog if one is showing; takeIf skips an older dismissed
        // dialog that getLatestDialog still returns.
        fun prepareAndWait(): android.app.Dialog? {
            shadowOf(video).onPreparedListener.onPrepared(MediaPlayer.create(activity, R.raw.bg_muic))
            advance(0)
            assertFalse("the call waits", ShadowDialog.getLatestDialog()?.isShowing == true)
            advance(5000)
            return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        }

        val call = prepareAndWait()!!
        assertTrue(texts(call.window!!.decorView).contains("小伴"))
        // Accepting opens WorkDetailsActivity, stores the video flag as true and dismisses the
        // call.
        call.requireViewById<View>(R.id.iv_video_accept).performClick()
        assertEquals(WorkDetailsActivity::class.java.name, next(activity)?.component?.className)
        assertTrue(getVideoFlag() == true)
        assertFalse(call.isShowing)
        assertNull("an invitation already seen does not come again", prepareAndWait())
        saveVideoFlag(false)
        saveCallEnable(false)
        assertNull("no invitation while calls are disabled", prepareAndWait())

        saveCallEnable(true)
        // With the flag cleared and calls enabled again, the call returns after the next preview.
        val again = prepareAndWait()!!
        // Refusing also opens WorkDetailsActivity and closes the call.
        again.requireViewById<View>(R.id.iv_video_refuse).performClick()
        assertEquals(WorkDetailsActivity::class.java.name, next(activity)?.component?.className)
        assertFalse(again.isShowing)

        // Closed by back, the call stops ringing; a call still due when the screen goes never comes.
        saveVideoFlag(false)
        prepareAndWait()!!.onBackPressed()
        advance(0)
        // END is the state of a released player, so back released the newest player.
        assertEquals(ShadowMediaPlayer.State.END, rings.last().state)
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer.create(activity, R.raw.bg_muic))
        controller.pause().stop().destroy()
        // No assertion follows: the test passes as long as running past the due time after destroy
        // throws nothing.
        advance(5000)
    }

    @Test
    fun createButtonSendsLoggedOutUsersToLoginAndNonMembersToPay() {
        val controller = creationTab()
        val activity = controller.get()
        val view = fragmentView<CreationFragment>(activity)
        val create = view.requireViewById<View>(R.id.btn_creation)
        // With no token stored, the create button opens login.
        create.performClick()
        assertEquals(WxLoginActivity::class.java.name, next(activity)?.component?.className)

        signIn()
        // Pausing and resuming makes the fragment load again for the now signed-in user.
        controller.pause().resume()
        assertTrue("a new user's list is empty", idleUntil { texts(view).contains("暂无数字人") })
        create.performClick()
        // A signed-in user without a membership is sent to PayPageActivity.
        assertEquals(PayPageActivity::class.java.name, next(activity)?.component?.className)
    }

    @Test
    fun createdDigitalPersonIsInTheServersAndTheCreationList() {
        signIn()
        val api = RequestViewModel()
        // The exclusive plan (level 3) gives one creation once the order is paid.
        val order = runBlocking { api.memberPay("3", "3", false).first().data!!.order_sn }
        // markPaid returns true when the server knows the order and marks it paid.
        assertTrue(server.markPaid(order))
        val controller = creationTab()
        val activity = controller.get()
        val view = fragmentView<CreationFragment>(activity)
        // The creation count comes from the server after the tab loads; level 3 gives 1.
        assertTrue(idleUntil { getCreateCount() == 1 })
        view.requireViewById<View>(R.id.btn_creation).performClick()
        val intent = next(activity)!!
        assertEquals(CustomizedPageActivity::class.java.name, intent.component?.className)

        // Building from the very intent that was started keeps its extras for the page.
        val pageController = Robolectric.buildActivity(CustomizedPageActivity::class.java, intent).setup()
        val page = pageController.get()
        page.requireViewById<View>(R.id.btn_create).performClick()
        // Create with no photo chosen is refused with a toast and starts nothing.
        assertEquals("请选择照片", ShadowToast.getTextOfLatestToast())
        page.requireViewById<View>(R.id.ll_select_voice).performClick()
        assertEquals(SelectVoiceActivity::class.java.name, next(page)?.component?.className)
        // What SelectVoiceActivity stores when a voice is chosen; the page shows it on return.
        saveSelectVoice("温柔女声")
        saveSelectVoiceId("f_wenrou")
        // The resume makes the page read the stored voice name again.
        pageController.pause().resume()
        assertEquals("温柔女声", page.requireViewById<TextView>(R.id.tv_voice_name).text.toString())

        page.requireViewById<View>(R.id.iv_photo).performClick()
        // nextStartedActivityForResult pops the pick request; receiveResult needs that same intent
        // to route the answer back to the page.
        val pick = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // The photo is copied from the server's media into a temp file, so the page gets a
        // readable file URI.
        val photo = File.createTempFile("photo", ".png").apply { deleteOnExit(); writeBytes(URL("${server.baseUrl}/media/photo.png").readBytes()) }
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        page.requireViewById<EditText>(R.id.et_nickname).setText("小美")
        page.requireViewById<EditText>(R.id.et_relation).setText("妈妈")
        page.requireViewById<View>(R.id.btn_create).performClick()
        assertTrue(idleUntil { page.isFinishing })
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast())
        // Reads page 1 (size 10) of the user's templates back from the server.
        val mine = runBlocking { api.templateCreate(1, 10).first().data!!.lists }
        assertEquals(listOf("小美"), mine.map { it.template_name })
        // The relation entered on the page is stored as the template's type.
        assertEquals("妈妈", mine[0].type)

        controller.pause().resume()
        val list = view.requireViewById<RecyclerView>(R.id.rv_crate_list)
        // The count drops from 1 to 0 once the creation is used, and the list shows the new
        // template.
        assertTrue(idleUntil { getCreateCount() == 0 && items(list).map { it.template_name } == listOf("小美") })
        view.requireViewById<View>(R.id.btn_creation).performClick()
        assertEquals("a level-3 member without creations left adds slots",
            AddDigitalPeopleActivity::class.java.name, next(activity)?.component?.className)
        tapItem(activity, list, 0)
        val opened = next(activity)!!
        assertEquals(WorkDetailsActivity::class.java.name, opened.component?.className)
        assertEquals("小美", opened.getSerializableExtra("url", DigitalManItemBen::class.java)!!.template_name)
    }
}
