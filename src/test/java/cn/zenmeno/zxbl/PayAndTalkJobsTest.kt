/*
 * Drives the paying, voice-choice and talk screens end to end against the server from AppTest,
 * with Robolectric audio shadows in place of the microphone and speaker. Bytes written to any
 * AudioTrack are counted, so spoken text can be measured in characters, and any AudioRecord read
 * sets a flag showing the microphone was used. Payment tests tap Alipay in PayModeDialog, wait for
 * the order number, then either mark that order paid on the server or leave it unpaid before the
 * main looper handles the result. Talk tests set the text that NativeNui will report, press and
 * release the talk button, and compare what was spoken.
 */
package cn.zenmeno.zxbl

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.zenmeno.zxbl.entity.DigitalManItemBen
import cn.zenmeno.zxbl.help.getMemberLevel
import cn.zenmeno.zxbl.help.getSelectVoice
import cn.zenmeno.zxbl.help.getSelectVoiceId
import cn.zenmeno.zxbl.help.saveUserLoginInfo
import cn.zenmeno.zxbl.ui.activity.AddDigitalPeopleActivity
import cn.zenmeno.zxbl.ui.activity.HomeActivity
import cn.zenmeno.zxbl.ui.activity.PayPageActivity
import cn.zenmeno.zxbl.ui.activity.SelectVoiceActivity
import cn.zenmeno.zxbl.ui.activity.WorkDetailsActivity
import cn.zenmeno.zxbl.ui.dialog.PayModeDialog
import cn.zenmeno.zxbl.ui.fragment.CreationFragment
import cn.zenmeno.zxbl.viewmodel.RequestViewModel
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.NativeNui
import com.youth.banner.Banner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Jobs 13, 14, 17 and 18 of the guide: buying a membership or slots, choosing a voice, talking to a digital person. */
class PayAndTalkJobsTest : AppTest() {
    /**
     * Resolved afresh on each use from Robolectric's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * spoken and heard are written from audio callbacks and read by test code, so they are atomic.
     */
    private val spoken = AtomicLong()
    private val heard = AtomicBoolean()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> spoken.addAndGet(data.size.toLong()) }

    @Before
    fun devices() {
        // Grants RECORD_AUDIO so the talk screen's recording path can run.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The listener is registered on a static shadow, which is why releaseDevices removes it
        // after each test.
        ShadowAudioTrack.addAudioDataListener(speaker)
        // Each read reports the full requested size as filled, so recording never runs dry, and it
        // marks the microphone as heard.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                heard.set(true)
                return size
            }
        })
    }

    /**
     * Removes the listener so it does not outlive this test instance and keep adding to a stale
     * counter.
     */
    @After
    fun releaseDevices() = ShadowAudioTrack.removeAudioDataListener(speaker)

    /** Characters spoken so far: the speech stand-in says each in 100 ms of 16 kHz 16-bit audio. */
    private fun spokenChars() = spoken.get() / 3200

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Makes the signed-in user a member of [plan] as the app would after a paid order, and stores the new user info. */
    private fun member(plan: String) = runBlocking {
        val api = RequestViewModel()
        // memberPay creates an order for plan; marking its order number paid on the server puts
        // the membership into effect.
        server.markPaid(api.memberPay(plan, "3", false).first().data!!.order_sn)
        // Stores the refreshed user info so that local member-level checks see the new plan.
        saveUserLoginInfo(api.userInfo().first().data)
    }

    /** Taps Alipay in the payment dialog on screen and returns the dialog's builder. */
    private fun tapAlipay(): PayModeDialog.Builder {
        val alipay = ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_pay_mode_ail_pay)
        alipay.performClick()
        // The Alipay row's click listener is the builder itself, so it is read back from the
        // view's shadow.
        return shadowOf(alipay).onClickListener as PayModeDialog.Builder
    }

    /**
     * The order the server made for the dialog. The main looper is not run meanwhile, so the Alipay result
     * (posted to it) is handled only after the test has decided whether to pay.
     */
    private fun orderOf(builder: PayModeDialog.Builder): String {
        // Polls every 10 ms for up to 5 seconds until the builder holds an order number, and
        // returns an empty string if none arrives in time.
        val end = System.currentTimeMillis() + 5000
        while (builder.mOrderSn.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        return builder.mOrderSn
    }

    private fun find(root: View, text: String): View? {
        // Depth-first search for the first TextView whose text equals text exactly; returns null
        // if no view matches.
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The list row showing [text]. */
    private fun row(root: View, text: String): View {
        var v = find(root, text)!!
        // Climbs from the matching TextView until its parent is the RecyclerView, which gives the
        // item view that owns the row's click listener.
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    private fun template(id: String): DigitalManItemBen = runBlocking {
        // Reads the first page of 20 templates and picks the one with the given id; an id outside
        // that page throws NoSuchElementException.
        RequestViewModel().indexLists(1, 20).first().data!!.lists.first { it.id == id }
    }

    /** Opens the talk screen for template [id] the way the home list does. */
    private fun talkScreen(id: String): ActivityController<WorkDetailsActivity> {
        // A bare activity plays the home list's part: launch records an intent carrying the
        // template, and the talk screen is then built from that same intent.
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        WorkDetailsActivity.launch(list, template(id))
        return Robolectric.buildActivity(WorkDetailsActivity::class.java, shadowOf(list).nextStartedActivity).setup()
    }

    private fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 0f, 0f, 0))

    @Test
    fun buyingTheHighlightedPlanRaisesTheMemberLevelOncePaid() {
        signIn()
        val page = Robolectric.buildActivity(PayPageActivity::class.java).setup().get()
        // Opening the pay page brings up a discount dialog for the first membership once the
        // looper has run.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(texts(popup.window!!.decorView).containsAll(listOf("限时优惠", "首次开通会员立减10元，是否使用优惠？")))
        // Accepting the offer closes the dialog.
        popup.findViewById<View>(R.id.tv_ui_confirm).performClick()
        assertFalse(popup.isShowing)

        val shown = texts(layout(page))
        assertTrue(shown.containsAll(listOf("月度会员", "年度会员", "专属会员", "19.90", "数字人伴侣", "专属定制")))
        assertEquals(2, page.findViewById<Banner<*, *>>(R.id.bnr_page).realCount)
        val plans = page.findViewById<RecyclerView>(R.id.rv_vip_list)
        // Tapping the second plan selects it, and the layout pass that follows rebinds the rows so
        // their colours can be read.
        plans.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        layout(page)
        fun price(i: Int) = plans.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.tv_member_price).currentTextColor
        // Only the selected row's price turns red; the others stay white.
        assertEquals(listOf(Color.WHITE, Color.RED, Color.WHITE), (0..2).map { price(it) })

        page.findViewById<View>(R.id.btn_pay).performClick()
        // The order is marked paid before the main looper runs, so when the Alipay result is
        // handled, the payment check finds it paid.
        assertTrue(server.markPaid(orderOf(tapAlipay())))
        // A paid order finishes the page and shows a success toast.
        assertTrue(idleUntil { page.isFinishing })
        assertEquals("支付成功", toast())

        // The creation tab refreshes the user info when it shows: the 年度会员 plan gives level 2.
        HomeActivity.launch(app, CreationFragment::class.java)
        // The intent from HomeActivity.launch is built into a real HomeActivity with the creation
        // tab chosen, and the wait ends once the stored level reaches 2.
        Robolectric.buildActivity(HomeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertTrue(idleUntil { getMemberLevel() == 2 })
    }

    @Test
    fun payModeDialogAnswersUnpaidWhileTheOrderIsUnpaid() {
        signIn()
        val page = Robolectric.buildActivity(PayPageActivity::class.java).setup().get()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // Declining the discount closes that dialog so the pay button can be used.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ui_cancel).performClick()
        page.findViewById<View>(R.id.btn_pay).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // WeChat pay only shows a coming-soon toast.
        dialog.findViewById<View>(R.id.ll_pay_mode_wechat).performClick()
        assertEquals("微信支付敬请期待", toast())

        // The order is created but never marked paid. The payment check therefore reports failure,
        // the dialog closes, and the page stays open at level 0.
        assertTrue(orderOf(tapAlipay()).isNotEmpty())
        assertTrue(idleUntil { toast() == "支付失败" })
        assertFalse(dialog.isShowing)
        assertFalse(page.isFinishing)
        assertEquals(0, getMemberLevel())
    }

    @Test
    fun addingSlotsPaysForTheCountShownAtTheServersPrice() {
        signIn()
        // Plan 3 is the exclusive membership, which allows ordering extra slots.
        member("3")
        val screen = Robolectric.buildActivity(AddDigitalPeopleActivity::class.java).setup().get()
        val count = screen.findViewById<TextView>(R.id.tv_crate_number)
        val price = screen.findViewById<TextView>(R.id.tv_member_price)
        // The price for one slot comes from the server: 29.90.
        assertTrue(idleUntil { price.text.toString() == "29.90" })
        screen.findViewById<View>(R.id.iv_add).performClick()
        // Two slots show 2 × 29.90 = 59.80.
        assertTrue(idleUntil { price.text.toString() == "59.80" })
        assertEquals("2", count.text.toString())

        screen.findViewById<View>(R.id.btn_pay).performClick()
        assertTrue(server.markPaid(orderOf(tapAlipay())))
        assertTrue(idleUntil { screen.isFinishing })
        assertEquals("支付成功", toast())
        // 专属会员 came with one slot; the paid order adds the two shown.
        assertEquals(3, runBlocking { RequestViewModel().userInfo().first().data!!.create_count })
    }

    @Test
    fun slotCountStaysWithin1To99AndOnlyExclusiveMembersMayOrder() {
        signIn()
        val screen = Robolectric.buildActivity(AddDigitalPeopleActivity::class.java).setup().get()
        val count = screen.findViewById<TextView>(R.id.tv_crate_number)
        // Subtracting at 1 is refused with a toast and leaves the count at 1.
        screen.findViewById<View>(R.id.iv_subtract).performClick()
        assertEquals("最低增加数量为1", toast())
        assertEquals("1", count.text.toString())
        // 98 taps take the count from 1 to 99, and the tap after that is refused.
        repeat(98) { screen.findViewById<View>(R.id.iv_add).performClick() }
        assertEquals("99", count.text.toString())
        screen.findViewById<View>(R.id.iv_add).performClick()
        assertEquals("最大增加数量为99", toast())
        assertEquals("99", count.text.toString())

        screen.findViewById<View>(R.id.btn_pay).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Without the exclusive plan the server rejects the order; the toast names the required
        // plan, the dialog closes and the screen stays open.
        tapAlipay()
        assertTrue(idleUntil { toast() == "开通专属会员后才能增加定制数量" })
        assertFalse(dialog.isShowing)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun choosingAVoiceAuditionsItAndStoresIt() {
        val screen = Robolectric.buildActivity(SelectVoiceActivity::class.java).setup().get()
        // Waits for the voice list to load.
        assertTrue(idleUntil { texts(layout(screen)).contains("温柔女声") })
        // Once another row is highlighted, the first row's select button only highlights it again.
        row(screen.window.decorView, "活泼女声").performClick()
        layout(screen)
        row(screen.window.decorView, "温柔女声").findViewById<View>(R.id.btn_select).performClick()
        // So pressing that button stored no voice.
        assertNull(getSelectVoice())
        assertTrue(texts(screen.window.decorView).containsAll(listOf("女性", "男性", "小孩")))
        // The 小孩 tab loads the child voices, among them 小萌.
        find(screen.window.decorView, "小孩")!!.performClick()
        assertTrue(idleUntil { texts(layout(screen)).contains("小萌") })

        row(screen.window.decorView, "小萌").performClick()
        layout(screen)
        // Auditioning speaks a fixed sample sentence, and spokenChars reaches its character count.
        row(screen.window.decorView, "小萌").findViewById<View>(R.id.ll_audition).performClick()
        assertTrue(idleUntil { spokenChars() == "给我讲个故事好不好？".length.toLong() })
        // Selecting the highlighted row stores its name and voice id and closes the screen.
        row(screen.window.decorView, "小萌").findViewById<View>(R.id.btn_select).performClick()
        assertEquals("小萌", getSelectVoice())
        assertEquals("c_xiaomeng", getSelectVoiceId())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun pushToTalkSendsTheRecognizedTextToChatAndSpeaksTheAnswer() {
        signIn()
        member("1")
        val screen = talkScreen("1").get()
        val talk = screen.findViewById<View>(R.id.ll_take)
        val heardText = screen.findViewById<TextView>(R.id.iat_text)
        // Both videos go through the cache proxy, which keeps a copy of each.
        assertTrue(idleUntil { File(app.cacheDir, "video-cache").list()?.count { it.endsWith(".mp4") } == 2 })

        // The recognition result is set before pressing, so it is reported when the turn ends.
        NativeNui.setRecognizedText("今天好累")
        // Pressing starts recording, and waiting for heard makes sure audio was actually read
        // before release.
        touch(talk, MotionEvent.ACTION_DOWN)
        assertTrue(idleUntil { heard.get() })
        touch(talk, MotionEvent.ACTION_UP)
        // The button hides at once on release and comes back once the turn is over.
        assertEquals(View.GONE, talk.visibility)
        assertTrue(idleUntil { talk.visibility == View.VISIBLE })
        assertEquals("今天好累", heardText.text.toString())
        val answer = "我是小雅。你刚才说“今天好累”，我都听到了。无论开心还是难过，我都会在这里陪着你。"
        // The whole chat answer, which echoes the recognized words, has been played, character for
        // character.
        assertEquals(answer.length.toLong(), spokenChars())

        // Nothing heard: the retry prompt is spoken and no chat is asked.
        NativeNui.setRecognizedText("")
        // Reset so that the wait below sees only this turn's recording.
        heard.set(false)
        touch(talk, MotionEvent.ACTION_DOWN)
        assertTrue(idleUntil { heard.get() })
        touch(talk, MotionEvent.ACTION_UP)
        assertTrue(idleUntil { talk.visibility == View.VISIBLE })
        assertEquals("", heardText.text.toString())
        // The count is cumulative: the earlier answer plus the retry prompt.
        assertEquals((answer + "您说的什么，没有听清楚").length.toLong(), spokenChars())
        // No pay page or other screen was started.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun talkIsGatedByMemberLevel() {
        NativeNui.setRecognizedText("你好")
        // Logged out or at level 0 one may talk to nobody; at level 1 only to the default digital people.
        val screens = listOf(null to "1", 0 to "1", 1 to "3").map { (level, id) ->
            if (level == 0) signIn()
            // The cases run in order and state carries over: the first is logged out, the second
            // signs in at level 0, and the third buys plan 1 while still signed in.
            if (level == 1) member("1")
            val controller = talkScreen(id)
            val screen = controller.get()
            val talk = screen.findViewById<View>(R.id.ll_take)
            touch(talk, MotionEvent.ACTION_DOWN)
            touch(talk, MotionEvent.ACTION_UP)
            // Within 300 ms no recording started.
            assertFalse(idleUntil(300) { heard.get() })
            // Each refused press starts only the pay page; the second read finds nothing left in
            // the queue.
            assertEquals(PayPageActivity::class.java.name, shadowOf(screen).nextStartedActivity?.component?.className)
            assertNull(shadowOf(screen).nextStartedActivity)
            assertEquals("", screen.findViewById<TextView>(R.id.iat_text).text.toString())
            controller
        }
        // Back from the pay page as a member, the first screen sets its speech up again and answers.
        val talk = screens[0].pause().resume().get().findViewById<View>(R.id.ll_take)
        touch(talk, MotionEvent.ACTION_DOWN)
        assertTrue(idleUntil { heard.get() })
        touch(talk, MotionEvent.ACTION_UP)
        assertTrue(idleUntil { talk.visibility == View.VISIBLE && spokenChars() > 0 })
    }

    @Test
    fun aFailedTurnGetsTheRetryPromptAndTheScreenEndsItsThreadWhenClosed() {
        signIn()
        member("1")
        // Threads named process_thread; those present before the screen opens are excluded below.
        fun processThreads() = Thread.getAllStackTraces().keys.filter { it.name == "process_thread" }.toSet()
        val before = processThreads()
        val controller = talkScreen("1")
        val screen = controller.get()
        val talk = screen.findViewById<View>(R.id.ll_take)
        val prompt = "您说的什么，没有听清楚".length.toLong()
        NativeNui.setRecognizedText("你好")
        // Here the chat answer is a bare ok with no data, so the turn ends with the retry prompt
        // instead of a reply.
        tiny(200, "{\"code\":200,\"msg\":\"ok\"}") {
            touch(talk, MotionEvent.ACTION_DOWN)
            assertTrue(idleUntil { heard.get() })
            touch(talk, MotionEvent.ACTION_UP)
            assertTrue("an answer without content", idleUntil { talk.visibility == View.VISIBLE && spokenChars() == prompt })
        }
        // Delivers an ASR error event straight to the screen's callback, and it too speaks the
        // prompt.
        screen.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_ERROR, 240068, 0, null, null)
        assertTrue("an SDK error", idleUntil { spokenChars() == 2 * prompt })

        // Exactly one new process_thread belongs to this screen; single fails otherwise.
        val thread = (processThreads() - before).single()
        // Destroying the screen must end that thread within one second.
        controller.pause().stop().destroy()
        thread.join(1000)
        assertFalse(thread.isAlive)
    }
}
