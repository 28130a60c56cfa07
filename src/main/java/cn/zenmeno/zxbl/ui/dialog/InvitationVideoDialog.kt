/*
 * Shows a dialog styled as an incoming video call: a looping sound plays from construction, and
 * the chained setters fill in a round avatar and a caller name. Both buttons stop the sound,
 * report an event through UMBuriedPoint under a different key, open WorkDetailsActivity with the
 * stored data and URL, call the listener and close the dialog. The builder owns the player, which
 * a tap releases and dismissal releases again. setVideoInfo and setVideoUrl must be called before
 * any tap.
 */
package cn.zenmeno.zxbl.ui.dialog

import android.content.Context
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.zenmeno.zxbl.R
import cn.zenmeno.zxbl.entity.CallTemplateBen
import cn.zenmeno.zxbl.ui.activity.WorkDetailsActivity
import cn.zenmeno.zxbl.uitls.UMBuriedPoint
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.hjq.base.BaseDialog

class InvitationVideoDialog {

    class Builder internal constructor(context: Context) : BaseDialog.Builder<Builder>(context), Runnable{

        private var mDataBen: CallTemplateBen? = null

        private var mVideoUrl: String? = null

        /**
         * The view lookups are lazy, so they run on first use, after setContentView in init. If a
         * view is missing from the layout the lookup gives null: the two buttons and the name
         * setter then skip their work through ?., but setVideoHeadUrl throws.
         */
        private val ivVideoAccept: View? by lazy { findViewById(R.id.iv_video_accept) }

        private val ivVideoRefuse: View? by lazy { findViewById(R.id.iv_video_refuse) }

        private val ivHeadIcon: ImageView? by lazy { findViewById(R.id.iv_head_icon) }

        private val tvVideoCallName: TextView? by lazy { findViewById(R.id.tv_video_call_name) }

        private var listener: OnListener? = null

        /**
         * Each builder creates its own player from a raw resource, and init starts it.
         */
        private val mediaPlayer: MediaPlayer = MediaPlayer.create(context, R.raw.bg_muic)

        init {
            setContentView(R.layout.invitation_dialog)
            mediaPlayer.isLooping = true
            // Playback starts as soon as the builder is built and loops until one of the two
            // buttons is tapped or the dialog closes.
            mediaPlayer.start()
            ivVideoAccept?.setOnClickListener{
                // Once released, the player cannot be started again. This builder plays the sound
                // only once, and the dialog closes so no second tap reaches the released player.
                mediaPlayer.stop()
                mediaPlayer.release()
                val map: MutableMap<String, Any> = HashMap()
                map["answer"] = "answer 接听成功"
                UMBuriedPoint.point(this.context, "answer",map)
                // Throws NullPointerException if setVideoInfo or setVideoUrl was not called before
                // the tap.
                WorkDetailsActivity.launch(context, mDataBen!!, mVideoUrl!!)
                listener?.onSelected(dialog)
                dismiss()
            }

            // The refuse button takes the same path as accept, including opening
            // WorkDetailsActivity; only the event key and text differ.
            ivVideoRefuse?.setOnClickListener{
                mediaPlayer.stop()
                mediaPlayer.release()
                val map: MutableMap<String, Any> = HashMap()
                map["hang"] = "hang 挂了"
                UMBuriedPoint.point(this.context, "hang",map)
                WorkDetailsActivity.launch(context, mDataBen!!, mVideoUrl!!)
                listener?.onSelected(dialog)
                dismiss()
            }
        }

        fun setVideoInfo(info: CallTemplateBen): Builder {
            mDataBen = info
            return this
        }

        fun setVideoUrl(url: String): Builder {
            mVideoUrl = url
            return this
        }

        fun setVideoHeadUrl(url: String): Builder {
            val builder  = Glide.with(context)
                .load(url)
                .error(R.mipmap.a)
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
            // Glide center-crops and then circle-crops the image, and shows the error drawable if
            // loading fails.
            builder.into(ivHeadIcon!!)
            return this
        }

        fun setVideoHeadName(name: String): Builder {
            tvVideoCallName?.text = name
            return this
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /** However the dialog closes (a button, back, a tap outside), the ring is released. */
        override fun create(): BaseDialog {
            return super.create().apply { setOnDismissListener { mediaPlayer.release() } }
        }

        override fun run() {
        }

        interface OnListener {

            fun onSelected(dialog: BaseDialog)

            /**
             * This method has an empty default body, so implementers only need to provide
             * onSelected.
             */
            fun onCancel(dialog: BaseDialog) {}
        }
    }
}
