/*
 * Shows a swipeable pager over the image list held by ImagesLiveData and lets the user add or
 * remove the shown image from the shared SelectionLiveData. It opens at the "index" intent extra.
 * setupMediaViewer has to run before updatePageUI and bindEvents, because both read curImage,
 * which it sets first. Swiping only redraws the check icon, while toggling redraws both the icon
 * and the selection count. Finish returns RESULT_OK to the caller, and the adapter's player is
 * released when the screen stops or is destroyed.
 */
package cn.raltalin.light.media.viewer

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import cn.raltalin.light.media.R
import cn.raltalin.light.media.picker.model.Image
import cn.raltalin.light.media.repository.ImagesLiveData
import cn.raltalin.light.media.repository.SelectionLiveData
import cn.raltalin.light.util.I18n
import cn.raltalin.light.util.logger.Logger

class MediaViewerActivity : AppCompatActivity() {

    private lateinit var adapter: MediaPagerAdapter
    private lateinit var imageList: ArrayList<Image>
    /**
     * Follows the page on screen; the check button adds or removes this image.
     */
    private lateinit var curImage: Image

    companion object {
        private const val TAG = "mediaViewer"
        private val i18n = I18n.share()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_viewer)
        init()
    }

    private fun init() {
        setupI18n()
        setupMediaViewer()
        updatePageUI()
        bindEvents()
    }

    private fun setupI18n() {
        findViewById<TextView>(R.id.pickerFinish).text = i18n.t("finish")
    }

    private fun setupMediaViewer() {
        imageList = ImagesLiveData.getInstance().value as ArrayList<Image>
        val curIndex = intent.getIntExtra("index", 0)
        // An index outside imageList throws here. A missing extra falls back to 0, which opens the
        // first image.
        curImage = imageList[curIndex]

        adapter = MediaPagerAdapter(imageList)
        val viewPager = findViewById<ViewPager>(R.id.pagerView)
        viewPager.adapter = adapter
        viewPager.currentItem = curIndex
        // ViewPager keeps up to five pages on each side of the current one alive instead of
        // rebuilding them while swiping.
        viewPager.offscreenPageLimit = 5
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                curImage = imageList[position]
                // Swiping leaves the selection unchanged, so the count is skipped and only the
                // check icon is refreshed for the new page.
                updatePageUI(willUpdateSelectCount = false)
            }
        })
    }

    private fun bindEvents() {
        findViewById<ImageView>(R.id.pickerBack).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.pickerCancel).setOnClickListener {
            // Toggling can change the selection size, so the full refresh redraws both the count
            // and the icon.
            SelectionLiveData.getInstance().onCheckClicked(curImage, applicationContext)
            updatePageUI()
        }
        findViewById<TextView>(R.id.pickerFinish).setOnClickListener {
            Logger.d(TAG, "Click on the confirm event")
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Both flags default to true. For example, updatePageUI(willUpdateSelectCount = false) redraws
     * only the check icon.
     */
    private fun updatePageUI(willUpdateSelectCount: Boolean = true, willUpdateSelectStatus: Boolean = true) {
        if (willUpdateSelectCount) {
            updateSelectCount()
        }
        if (willUpdateSelectStatus) {
            updateSelectStatus()
        }
    }

    private fun updateSelectStatus() {
        val selected = SelectionLiveData.getInstance().value as ArrayList<Image>?
        val item = selected?.firstOrNull { it.path == curImage.path }
        findViewById<ImageView>(R.id.pickerCancel).setImageResource(
            if (item != null) R.drawable.picker_pick_on else R.drawable.picker_pick_off
        )
    }

    private fun updateSelectCount() {
        val selected = SelectionLiveData.getInstance().value as ArrayList<Image>
        val countView = findViewById<TextView>(R.id.pickerSelectCount)
        val hasItem = selected.isNotEmpty()
        // With three images selected the badge reads "3". An empty selection hides both the badge
        // and the finish button.
        countView.text = if (hasItem) selected.size.toString() else ""
        countView.visibility = if (hasItem) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.pickerFinish).visibility = if (!hasItem) View.GONE else View.VISIBLE
    }

    override fun onStop() {
        super.onStop()
        adapter.releasePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter.releasePlayer()
    }
}
