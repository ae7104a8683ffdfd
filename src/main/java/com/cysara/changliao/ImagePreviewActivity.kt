/*
 * Full-screen image viewer: it builds the URL list from the intent, clamps the starting index, and
 * pages through images with a ViewPager2 when the layout has one, otherwise loads a single image
 * with Coil. A page counter and its change listener are attached only when both the pager and the
 * counter view exist.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2
import base.BaseActivity
import app.chat.ui.ConversationAdapter
import app.chat.ui.ImageLoadListener
import app.chat.ui.PageCounterListener
import app.chat.ui.PagerNavClickListener
import coil.imageLoader
import coil.request.ImageRequest

class ImagePreviewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)
        // Blank URLs are dropped; the single image_url extra is used only when this list ends up
        // empty.
        val urls =
            intent.getStringArrayListExtra("image_urls")
                ?.filter(String::isNotBlank)
                ?: emptyList()
        val fallbackUrl = intent.getStringExtra("image_url")
            ?.takeIf(String::isNotBlank)
        val displayedUrls = urls.ifEmpty { listOfNotNull(fallbackUrl) }
        // This guard also keeps coerceIn valid, since lastIndex would be -1 for an empty list.
        if (displayedUrls.isEmpty()) { finish(); return }
        // Out-of-range indexes are clamped: with 3 URLs, 7 becomes 2 and -1 becomes 0.
        val initialIndex = intent.getIntExtra("image_index", 0)
            .coerceIn(0, displayedUrls.lastIndex)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
        val imagePager: ViewPager2? = findViewById(R.id.imagePager)
        val image: ImageView? = findViewById(R.id.image)
        findViewById<View>(R.id.favoriteButton).setOnClickListener(PagerNavClickListener(this, displayedUrls, imagePager, initialIndex))
        // 布局中有翻页容器时用翻页浏览，否则退回到单张图片显示
        if (imagePager != null) {
            image?.isGone = true
            imagePager.isVisible = true
            imagePager.adapter = ConversationAdapter(this, progressBar, displayedUrls.toMutableList<Any>())
            imagePager.setCurrentItem(initialIndex, false)
            // The counter shows only for more than one image, starting at e.g. 1 / 3 for index 0.
            findViewById<TextView>(R.id.pageCounter)?.let { counter ->
                counter.isVisible = displayedUrls.size > 1
                counter.text = "${initialIndex + 1} / ${displayedUrls.size}"
                imagePager.registerOnPageChangeCallback(PageCounterListener(counter, ArrayList(displayedUrls)))
            }
            // Returning here skips the single-image fallback below.
            return
        }
        // Fallback path: tapping the image closes the preview, and only the URL at initialIndex is
        // loaded.
        image?.apply {
            setOnClickListener { finish() }
            val previewImageUrl = displayedUrls[initialIndex]
            context.imageLoader.enqueue(
                ImageRequest.Builder(context)
                    .data(previewImageUrl)
                    .target(this)
                    .listener(ImageLoadListener(progressBar, this@ImagePreviewActivity, progressBar, 1))
                    .build()
            )
        }
    }

    companion object {
        @JvmField
        val DEFAULT_INDEX = 0
    }
}
