/*
 * Pages through a list of media, showing images as zoomable PhotoViews and videos as a thumbnail
 * with a centered play button. Tapping play builds a StyledPlayerView and an ExoPlayer over the
 * video's content URI, stacked over the thumbnail. Only one player and player view exist at a
 * time, held in adapter fields. releasePlayer tears both down on a new tap, when playback ends,
 * and whenever any page is destroyed, so a video stops once the pager drops any page.
 */
package cn.raltalin.light.media.viewer

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import cn.raltalin.light.media.R
import cn.raltalin.light.media.picker.loader.ImageLoader
import cn.raltalin.light.media.picker.model.Image
import cn.raltalin.light.util.FileUtil
import cn.raltalin.light.util.logger.Logger
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

class MediaPagerAdapter(private val images: ArrayList<Image>): PagerAdapter() {
    private var playerView: StyledPlayerView? = null
    private var player: SimpleExoPlayer? = null
    private var listener:PlayerListener? = null

    /**
     * Releases the player when playback reaches the end; errors are only logged.
     */
    private class PlayerListener(val adapter: MediaPagerAdapter):Player.Listener{
        override fun onPlaybackStateChanged(state: Int) {
            Logger.d(TAG, "playback state ${state}")
            if(state == Player.STATE_ENDED){
                adapter.releasePlayer()
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            Logger.e(TAG, error)
        }
    }

    override fun getCount(): Int = images.size

    /**
     * Builds the page, adds it to the container itself, and returns that view, which
     * isViewFromObject then matches by identity.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = images[position]
        val page: View

        val isVideo = FileUtil.isVideoFormat(image.mime)

        // The page kind is chosen by MIME type through FileUtil.isVideoFormat, the same test
        // Image.uri uses.
        if (isVideo) {
            page = getVideoView(container, image)
        } else {
            page = getImageView(container, image)
        }


        return page
    }

    /**
     * Destroying any page stops the current player, even when the video is playing on another
     * page.
     */
    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        // 释放播放器
        releasePlayer()
        container.removeView(view as View)
        return
    }

    // 判断当前视图是否有效
    override fun isViewFromObject(view: View, any: Any): Boolean = view === any

    private fun getVideoView(container: ViewGroup, video:Image):FrameLayout{
        val viewPhoto =
            FrameLayout(container.context).apply {
                this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        // 加载图片
        val imageView = PhotoView(container.context).also {
            ImageLoader().loadImage(video, it)
        }
        viewPhoto.addView(imageView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // 添加播放按钮
        val params = FrameLayout.LayoutParams(200, 200).apply {
            gravity = Gravity.CENTER
        }
        val play =
            ImageButton(container.context).apply {
                this.scaleType = ImageView.ScaleType.FIT_CENTER
                // The background is transparent, so only the play drawable shows.
                this.setBackgroundColor(0)
                this.setImageResource(R.drawable.play)
                this.layoutParams = params
                // Each tap builds a new player view; it is added last, so it sits above the
                // thumbnail and button. The player and view of an earlier tap are released first.
                this.setOnClickListener {
                    releasePlayer()

                    // 创建播放视图
                    playerView = StyledPlayerView(container.context).apply {
                        this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    }
                    // 初始化player
                    initializePlayer(container.context, video)
                    // 添加视图到播放视图
                    viewPhoto.addView(playerView)
                }
            }
        viewPhoto.addView(play)
        // The page is attached here, because the pager expects instantiateItem to add its own
        // view.
        container.addView(viewPhoto, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return viewPhoto
    }

    private fun getImageView(container: ViewGroup, image: Image):PhotoView{

        val imageView =
            PhotoView(container.context).apply {
                ImageLoader().loadImage(image, this)
            }
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return imageView
    }

    /**
     * Creates a player only when none exists; otherwise it keeps the current player and just swaps
     * the media item. It must run after playerView is set, since that view receives the player and
     * serves as the ad view provider.
     */
    private fun initializePlayer(context: Context, video: Image){
        if(player == null){
            // 创建播放器状态
            val rendererFactory =
                DefaultRenderersFactory(context.applicationContext)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

            val trackSelector =
                DefaultTrackSelector(context)
            val dataSourceFactory =
                DefaultDataSourceFactory(context)
            val mediaSourceFactory =
                DefaultMediaSourceFactory(dataSourceFactory)
                    .setAdViewProvider(playerView)

            player =
                SimpleExoPlayer.Builder(context, rendererFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setTrackSelector(trackSelector)
                    .build()
                    .apply {
                        // The listener is kept in a field so releasePlayer can detach it.
                        listener = PlayerListener(this@MediaPagerAdapter)
                        this.addListener(listener!!)
                        // Because playWhenReady is set here, prepare below starts playback as soon
                        // as the media is ready.
                        this.playWhenReady = true
                    }

            // 设置player
            playerView?.player = player

        }
        // 设置播放资源
        player?.setMediaItem(
            MediaItem.fromUri(video.uri)
        )
        // 使用播放资源开启播放
        player?.prepare()

    }

    /**
     * Detaches the listener, releases the player, then pauses and unmounts the view. Each step
     * checks for null, so a call with no player, as destroyItem may make, does nothing.
     */
    public fun releasePlayer(){
        // 释放播放器资源
        listener?.let {
            // 取消监听
            player?.removeListener(it)
        }
        // 释放资源
        player?.release()
        // Clearing the field lets the next tap build a fresh player in initializePlayer.
        player = null

        // 释放试图资源
        playerView?.onPause()
        (playerView?.parent as? ViewGroup)?.removeView(playerView)
        playerView = null
    }

    companion object{
        private const val TAG = "player"
    }
}
