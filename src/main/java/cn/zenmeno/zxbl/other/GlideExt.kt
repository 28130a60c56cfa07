package cn.zenmeno.zxbl.other

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView

import cn.zenmeno.zxbl.R

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * @param imgUrl String
 * @param resid Int 预留，占位图
 * 通过Glide加载图片（fitCenter）
 */
fun ImageView.setGlideRectangle(imgUrl:String, @DrawableRes resid: Int = R.mipmap.icon_img_c) {
    Glide.with(this).load(getUrlInfo(imgUrl))
        .fitCenter()
        .into(this)
}
/**
 * @param context Context
 * @param url String
 * @param imageView ImageView
 * @param radius Float
 * 通过Glide加载圆角图片
 */
fun AppCompatImageView.loadRoundedImage(context: Context, url: String, imageView: ImageView, radius: Float) {
    Glide.with(context)
        .asBitmap()
        .load(url)
        .into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // 创建 BitmapShader，并传入 Bitmap 作为 Shader 的源头 Bitmap
                val shader = BitmapShader(resource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

                // 计算 Bitmap 的缩放因子，使得它适合 ImageView 的大小
                val matrix = Matrix()
                // Scales the bitmap to fit inside the view, keeping its aspect ratio, and centers
                // it. For example, a 200x100 bitmap in a 100x100 view is scaled by 0.5 to 100x50
                // and offset 25 down.
                matrix.setRectToRect(
                    RectF(0f, 0f, resource.width.toFloat(), resource.height.toFloat()),
                    RectF(0f, 0f, imageView.width.toFloat(), imageView.height.toFloat()),
                    Matrix.ScaleToFit.CENTER
                )
                // The shader samples through this matrix, so fill coordinates are in view pixels.
                // CLAMP repeats edge pixels outside the scaled bitmap.
                shader.setLocalMatrix(matrix)

                // 创建画笔，并将 Shader 设置为画笔的 shader
                val paint = Paint()
                paint.isAntiAlias = true
                paint.shader = shader

                // 创建一个圆角矩形 Path
                val rect = RectF(0f, 0f, imageView.width.toFloat(), imageView.height.toFloat())
                val path = Path()
                // The same radius is used for x and y, so the corners are circular arcs.
                path.addRoundRect(rect, radius, radius, Path.Direction.CW)

                // 将 Path 绘制到一张 ImageView 大小的空白 Bitmap 上，圆角外保持透明
                val output = Bitmap.createBitmap(imageView.width, imageView.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(output)
                canvas.drawPath(path, paint)

                // 将绘制后的 Bitmap 设置为 ImageView 的图片
                imageView.setImageBitmap(output)
            }

            // Nothing from the bitmap is kept here, so there is nothing to release.
            override fun onLoadCleared(placeholder: Drawable?) {
                // 无需处理
            }
        })
}

/**
 * @param imgUrl String
 * @param resid Int 预留，占位图
 * 通过Glide加载圆角「正」方形
 */
fun AppCompatImageView.setGlideRoundedSquareImage(imgUrl:String, @DrawableRes resid: Int = R.mipmap.a) {
    val options = RequestOptions
        .bitmapTransform(RoundedCorners(20))//圆角的大小-此处为20
    Glide.with(this).load(imgUrl)
        .apply(options)
        .into(this)
}
