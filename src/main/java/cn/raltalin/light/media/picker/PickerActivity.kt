/*
 * Shows the device's images in a grid and their folders in a list, and returns the picked images
 * to the caller. Loading starts in onCreate through ImageFileLoader, whose callback fills both
 * RecyclerViewManager instances on the UI thread. A load failure ends the screen with
 * RESULT_CANCELED and the throwable under "exception". Selection is held in SelectionLiveData,
 * whose callback refreshes the grid and the counter. Confirming turns each selected Image into an
 * ImageResult, returned under "data" with RESULT_OK. A preview opens MediaViewerActivity, and an
 * OK result from it confirms the same way.
 */
package cn.raltalin.light.media.picker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import cn.raltalin.light.media.PickerUtil
import cn.raltalin.light.media.R
import cn.raltalin.light.media.picker.entity.ImageResult
import cn.raltalin.light.media.picker.loader.ImageFileLoader
import cn.raltalin.light.media.picker.loader.ImageFileLoaderListener
import cn.raltalin.light.media.picker.model.Folder
import cn.raltalin.light.media.picker.model.Image
import cn.raltalin.light.media.repository.ImagesLiveData
import cn.raltalin.light.media.repository.SelectionLiveData
import cn.raltalin.light.media.viewer.MediaViewerActivity
import cn.raltalin.light.util.I18n
import cn.raltalin.light.util.logger.Logger

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class PickerActivity : AppCompatActivity() {
    private lateinit var recyclerImageView: RecyclerView
    private lateinit var recyclerFolderView: RecyclerView
    private lateinit var fileLoader: ImageFileLoader
    private lateinit var imageManager:  RecyclerViewManager
    private lateinit var folderManager: RecyclerViewManager
    private lateinit var selectionLiveData: SelectionLiveData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_light_picker)

        init()
    }

    /**
     * Order matters: setupLoader creates imageManager and folderManager, which the selection
     * callback and bindEvents both use, so calling it later would touch uninitialized lateinit
     * properties.
     */
    private fun init() {
        Logger.d(TAG, "Init picker")
        setI18n()
        setupLoader()
        setObservation()
        bindEvents()
    }

    private fun setI18n() {
        val title = findViewById<TextView>(R.id.pickerTitle)
        val cancel = findViewById<TextView>(R.id.pickerCancel)
        val finish = findViewById<TextView>(R.id.pickerFinish)
        title.text = i18n.t("recent_projects")
        cancel.text = i18n.t("cancel")
        finish.text = i18n.t("finish")
    }

    private fun setupLoader() {
        Logger.d(TAG, "Setup loader")
        val options = PickerUtil.PickerOptions
        Logger.d(TAG, "get params " +
                "type: ${options.type}" +
                " ,maxCount: ${options.maxCount}" +
                " ,multiple: ${options.multiple}" +
                ", duration: ${options.duration}"
        )

        recyclerImageView = findViewById(R.id.recyclerImageView)
        recyclerFolderView = findViewById(R.id.recyclerFolderView)

        imageManager = RecyclerViewManager(recyclerImageView)
        folderManager = RecyclerViewManager(recyclerFolderView)
        fileLoader = ImageFileLoader()
        fileLoader.abortLoadImages()
        fileLoader.loadDeviceImages(applicationContext, object : ImageFileLoaderListener {
            override fun onImageLoaded(images: List<Image>, folders: List<Folder>) {
                // Adapters are swapped on the UI thread, whichever thread the loader calls back
                // on.
                runOnUiThread {
                    imageManager.setImageAdapter(images)
                    folderManager.setFolderAdapter(folders)
                }
            }

            override fun onFailed(throwable: Throwable) {
                Logger.e(TAG, throwable)
                val intent = Intent()
                // Throwable is Serializable, so this resolves to putExtra(String, Serializable).
                intent.putExtra("exception", throwable)
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }

        }, options.type)
    }

    private fun setObservation() {
        Logger.d(TAG, "Setup Observation")
        // The callback passed to init redraws the grid's selection state and then the counter and
        // finish button.
        selectionLiveData = SelectionLiveData()
            .init(this) {
                imageManager.refreshRecyclerView()
                updateSelectCount()
            }
    }

    private fun bindEvents() {
        val folderTip = findViewById<ImageView>(R.id.pickerFolder)
        val title = findViewById<TextView>(R.id.pickerTitle)
        val bottomBar = findViewById<Toolbar>(R.id.bottomBar)
        val cancel = findViewById<TextView>(R.id.pickerCancel)
        val finish = findViewById<TextView>(R.id.pickerFinish)

        // Switches to folder mode: the grid's adapter is reset with an empty list, the folder list
        // is shown, and the folder button and bottom bar are hidden; the folder click handler
        // below reverses each of these.
        folderTip.setOnClickListener {
            Logger.d(TAG,"Click on the folder event")
            imageManager.setImageAdapter()
            recyclerImageView.visibility = View.INVISIBLE
            recyclerFolderView.visibility = View.VISIBLE
            folderTip.visibility = View.GONE
            bottomBar.visibility = View.GONE
            title.text = i18n.t("photo")
        }
        cancel.setOnClickListener {
            Logger.d(TAG, "Click on the cancel event")
            this@PickerActivity.finish()
        }
        finish.setOnClickListener {
            Logger.d(TAG, "Click on the confirm event")
            onConfirm()
        }

        folderManager.setFolderClickListener { folder ->
            Logger.d(TAG, "Click on the folder event folderName: ${folder.folderName}")
            imageManager.setImageAdapter(folder.images)
            recyclerImageView.visibility = View.VISIBLE
            recyclerFolderView.visibility = View.INVISIBLE
            title.text = folder.folderName
            folderTip.visibility = View.VISIBLE
            bottomBar.visibility = View.VISIBLE
        }
        imageManager.setImageSelectedListener { images ->
            Logger.d(TAG, "Choose picture [${images.map { it.path }}]")
        }
        imageManager.setImagePreviewListener {
            Logger.d(TAG, "Preview picture [${it.path}]")
            val intent = Intent(this, MediaViewerActivity::class.java)
            // Passes the image's position in the shared ImagesLiveData list: -1 if it is not
            // there, or null if the list has no value. The cast to Serializable? selects the
            // Serializable putExtra overload for the boxed Int.
            intent.putExtra("index", ImagesLiveData.getInstance().value?.indexOf(it) as Serializable?)
            startActivityForResult(intent, REQUEST_MEDIA_VIEWER)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Aborts any load still running when the screen is destroyed.
        fileLoader.abortLoadImages()
    }

    /**
     * Builds the result from the current selection; a null selection value gives an empty list.
     * Times are stored in seconds, so a time of 60 becomes Date(60000), which is then formatted
     * with the default locale and the device time zone.
     */
    private fun onConfirm() {
        val intent = Intent()
        val list = ArrayList<ImageResult>()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        selectionLiveData.value?.forEach {
            val date = format.format(Date(it.time * 1000))
            list.add(ImageResult(mime = it.mime, uri = it.uri, time = date))
        }
        intent.putExtra("data", list)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun updateSelectCount() {
        val selected = selectionLiveData.value
        // Needs a non-null selection value, or the !! throws. With three images selected, the
        // counter shows "3" and the finish button appears; with none, both are hidden.
        val hasSelect = selected!!.isNotEmpty()

        val pickerSelectCount = findViewById<TextView>(R.id.pickerSelectCount)
        pickerSelectCount.text = if (hasSelect) selected.size.toString() else ""
        pickerSelectCount.visibility = if (hasSelect) View.VISIBLE else View.GONE

        val pickerFinish = findViewById<TextView>(R.id.pickerFinish)
        pickerFinish.visibility = if (hasSelect) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not checked, so any child activity that returns RESULT_OK confirms the
        // current selection.
        if (resultCode == Activity.RESULT_OK) {
            onConfirm()
        }
    }

    companion object {
        private const val TAG = "picker"
        private const val REQUEST_MEDIA_VIEWER = 110
        private val i18n = I18n.share()
    }
}
