/*
 * Runs a media picker screen. The "type" and "count" intent extras decide whether photos, videos
 * or both may be picked, and how many. A MediaManager built from those options supplies the
 * adapters for a folder list and a three-column grid, and reports bucket and selection changes
 * back through two callbacks. Media loading starts only after Dexter reports that storage read
 * permission is granted. A slide-up folder panel over a dimming mask is toggled through the shared
 * isFolderShown and folderShowAnim state. Pressing done turns the selection into "photos" and
 * "videos" lists on an IO thread and returns them as the RESULT_OK intent.
 */
package com.norlezo.mediapicker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.norlezo.R;
import com.norlezo.mediapicker.entity.Bucket;
import com.norlezo.mediapicker.entity.Media;
import com.norlezo.mediapicker.entity.Photo;
import com.norlezo.mediapicker.entity.RCTVideo;
import com.norlezo.mediapicker.entity.Video;
import cn.raltalin.light.media.picker.view.GridSpacingItemDecoration;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

public class PickerActivity extends AppCompatActivity {

    /**
     * Column count for the grid. The same value goes into the manager's option, so the spacing
     * decoration and the layout manager agree.
     */
    private static final int COL_NUM = 3;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.bottombar)
    Toolbar bottombar;
    @BindView(R.id.folder_panel)
    FrameLayout folderPanel;
    @BindView(R.id.txt_folder)
    TextView txtFolder;
    @BindView(R.id.mask)
    View mask;
    @BindView(R.id.photo_list)
    RecyclerView photoList;
    @BindView(R.id.folder_list)
    RecyclerView folderList;
    @BindView(R.id.btn_done)
    Button btnDone;
    @BindView(R.id.txt_preview)
    TextView txtPreview;
    @BindView(R.id.month)
    TextView month;
    /**
     * Owns the picker option, the current selection and the current bucket; the callbacks and
     * listeners below all read from it.
     */
    MediaManager manager;
    /**
     * The most recent show or hide animation. The folder label's click handler checks it so that
     * taps are ignored while it runs.
     */
    AnimatorSet folderShowAnim;
    /**
     * Set only when a show or hide animation ends, so it reflects the finished state and not one
     * in progress.
     */
    boolean isFolderShown;

    private boolean selectPhoto;
    private boolean selectVideo;
    /**
     * The initial 9 is always overwritten in onCreate by the "count" extra, which defaults to 1.
     */
    private int maxCount = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        setTitle("选择照片和视频");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 0x01 allows photos only and 0x02 videos only; 0x03, a missing extra or any other value
        // allows both.
        int type = getIntent().getIntExtra("type", 0x03);
        switch (type) {
            case 0x01:
                selectPhoto = true;
                break;
            case 0x02:
                selectVideo = true;
                break;
            case 0x03:
            default:
                selectPhoto = true;
                selectVideo = true;
                break;
        }
        maxCount = getIntent().getIntExtra("count", 1);
        // The bucket callback updates the folder label and then closes the panel. The selection
        // callback keeps the preview label and done button in step with the selected count.
        manager = new MediaManager(this,
                new MediaManager.PickerOption().setColumn(COL_NUM)
                        .setMax(maxCount)
                        .setSelectPhoto(selectPhoto)
                        .setSelectVideo(selectVideo),
                new MediaManager.BucketChange() {
                    @Override
                    public void onChange(Bucket bucket) {
                        txtFolder.setText(bucket.getName());
                        // The handler is created on the thread running the callback. It waits 200
                        // ms before hideFolders starts the close animation.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideFolders();
                            }
                        }, 200);
                    }
                }, new MediaManager.SelectionChange() {
            @Override
            public void onChange() {
                // An empty selection hides the preview and disables done. Otherwise the count is
                // shown; for example, 2 picked with max 9 gives "预览(2)" and "选择(2/9)".
                if (manager.getSelected().size() == 0) {
                    txtPreview.setVisibility(View.GONE);
                    btnDone.setText("选择");
                    btnDone.setEnabled(false);
                } else {
                    txtPreview.setText("预览(" + manager.getSelected().size() + ")");
                    txtPreview.setVisibility(View.VISIBLE);
                    btnDone.setText(String.format(Locale.getDefault(), "选择(%d/%d)", manager.getSelected().size(), manager.getOption().max));
                    btnDone.setEnabled(true);
                }
            }
        });
        folderList.setLayoutManager(new LinearLayoutManager(this));
        folderList.setAdapter(manager.getBucketListAdapter());
        GridLayoutManager layoutManager = new GridLayoutManager(this, COL_NUM);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        photoList.setLayoutManager(layoutManager);
        // With three columns the spacing argument is (3 - 1) * 3 = 6.
        photoList.addItemDecoration(new GridSpacingItemDecoration(manager.getOption().column, (manager.getOption().column - 1) * 3, false));
        photoList.setAdapter(manager.getMediaListAdapter());

        photoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The month label fades out over 500 ms once scrolling stops and fades in over 250
                // ms while dragging or settling. Each fade starts from the current alpha, so an
                // interrupted fade picks up where it was.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ObjectAnimator.ofFloat(month, "alpha", month.getAlpha(), 0f).setDuration(500).start();
                } else {
                    ObjectAnimator.ofFloat(month, "alpha", month.getAlpha(), 1f).setDuration(250).start();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // GridLayoutManager extends LinearLayoutManager, so the cast is valid.
                // findFirstVisibleItemPosition returns -1 when nothing is visible, which the check
                // below skips. Otherwise the position is used directly as an index into the
                // current bucket's media list.
                LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int pos = layoutManager.findFirstVisibleItemPosition();
                if (pos >= 0) {
                    Media media = manager.currentBucket.getMedias().get(pos);
                    month.setText(media.getCreateStr());
                }
            }
        });

        // The panel layout and click listeners are set up before the permission request, so they
        // exist whatever the outcome.
        setupView();
        Dexter.withActivity(PickerActivity.this)
                .withPermissions("android.permission.READ_EXTERNAL_STORAGE")
                .withListener(new BaseMultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // On denial, the dialog's button ends the activity with RESULT_CANCELED
                        // and an empty intent. On grant, loadData starts loading through the
                        // manager.
                        if (!report.areAllPermissionsGranted()) {
                            new AlertDialog.Builder(PickerActivity.this)
                                    .setTitle("权限申请")
                                    .setMessage("在系统权限设置中对本应用开启存储权限，以正常使用本功能")
                                    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            setResult(Activity.RESULT_CANCELED, intent);
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            manager.loadData(PickerActivity.this, new MediaManager.LoadResult() {
                                @Override
                                public void onResult(LinkedHashMap<String, Bucket> buckets) {

                                }
                            });
                        }
                    }
                })
                .check();
    }

    /**
     * Sizes the folder panel to the screen height minus 202 dp and sets its bottom margin to minus
     * that height, so it starts just below its parent's bottom edge. showFolders then slides it up
     * by exactly that height. For example, with a 1920 px screen at density 3.0, 202 dp is 606 px,
     * giving a height of 1314 and a bottom margin of -1314.
     */
    private void setupView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) folderPanel.getLayoutParams();
        params.height = height - dpToPx(202);
        params.bottomMargin = params.height * -1;
        folderPanel.setLayoutParams(params);
        // The mask starts hidden and fully transparent. Because it is clickable, while visible it
        // takes taps meant for the grid, and a tap on it closes an open panel.
        mask.setVisibility(View.GONE);
        mask.setAlpha(0);
        mask.setClickable(true);
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFolderShown) {
                    hideFolders();
                }
            }
        });

        txtFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFolderShown changes only when an animation ends. Without this guard, a tap
                // mid-animation would start the wrong animation based on the old state.
                if (folderShowAnim != null && folderShowAnim.isRunning()) return;
                if (isFolderShown) {
                    hideFolders();
                } else {
                    showFolders(params);
                }
            }
        });

        txtPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PickerActivity.this, PreviewActivity.class);
                // Copies the selected values into a new ArrayList for the parcelable extra and
                // opens the preview at the first item.
                intent.putParcelableArrayListExtra("KEY_IMAGES_TO_VIEW", new ArrayList<>(manager.getSelected().values()));
                intent.putExtra("KEY_IMAGES_CURRENT_ITEM", 0);
                startActivity(intent);
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeData();
            }
        });
    }

    /**
     * Observable.just reads the selection on the calling thread; observeOn(Schedulers.io()) then
     * runs the map on an IO thread. Photos go through MediaManager.resizeImageWithWatermark with
     * 1000 as its size argument. Each video is copied, gets a thumbnail from its first sync frame,
     * and becomes an RCTVideo. An IOException on one item is logged and that item is skipped while
     * the rest continue. The finished intent is delivered on the main thread, where it is set as
     * RESULT_OK and the activity finishes.
     */
    private void makeData() {
        Observable.just(manager.getSelected().values())
                .observeOn(Schedulers.io())
                .map(new Function<Collection<Media>, Intent>() {
                    @Override
                    public Intent apply(Collection<Media> medias) throws Exception {
                        Intent intent = new Intent();
                        ArrayList photos = new ArrayList<>();
                        ArrayList videos = new ArrayList<>();
                        Iterator<Media> mediaIterator = medias.iterator();
                        while (mediaIterator.hasNext()) {
                            Media media = null;
                            // If next() throws, the error is logged and the loop goes on.
                            try {
                                media = mediaIterator.next();
                            } catch (Exception exception) {
                                Log.e("Picker", "mediaIterator.next error:", exception);
                                continue;
                            }
                            try {
                                if (media instanceof Photo) {
                                    photos.add(MediaManager.resizeImageWithWatermark(PickerActivity.this, new File(media.getPath()), 1000, false, true));
                                }
                            if (media instanceof Video) {
                                // Copies go into the app-specific external pictures directory
                                // under a random name such as "video-<uuid>.mp4", so repeated
                                // picks of the same video do not collide.
                                File videoNewFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.format(Locale.getDefault(), "video-%s.mp4", UUID.randomUUID().toString()));
                                MediaManager.copy(new File(media.getPath()), videoNewFile);
                                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                mediaMetadataRetriever.setDataSource(videoNewFile.getAbsolutePath());
                                // OPTION_CLOSEST_SYNC takes the sync frame nearest time 0, and the
                                // call may return null. The retriever is released before the null
                                // check, so it is freed on both paths.
                                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                mediaMetadataRetriever.release();
                                // A video with no decodable frame is left out, as a failed copy is.
                                if (bitmap == null) {
                                    throw new IOException("no frame in " + videoNewFile);
                                }
                                File thumbnailFile = MediaManager.newImageFile(PickerActivity.this);
                                // try-with-resources closes the thumbnail stream even if compress
                                // fails.
                                try (FileOutputStream out = new FileOutputStream(thumbnailFile)) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                }
                                // Pairs the copied video path with its JPEG thumbnail path, both
                                // absolute.
                                videos.add(new RCTVideo(videoNewFile.getAbsolutePath(), thumbnailFile.getAbsolutePath()));
                            }} catch (IOException e) {
                                Log.e("Picker", "error:", e);
                            }
                        }
                        // Both extras are always set; either list may be empty.
                        intent.putParcelableArrayListExtra("photos", photos);
                        intent.putParcelableArrayListExtra("videos", videos);
                        return intent;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, acts like the back button.
        if (item.getItemId() == android.R.id.home) { // 主界面返回处理
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Slides the panel from -height back to 0 while fading the mask from 0.5 to 0. When the
     * animation ends it clears the flag and hides the mask so it stops taking taps. Each call
     * replaces folderShowAnim with a new set.
     */
    private void hideFolders() {
        ObjectAnimator translationY = ObjectAnimator.ofFloat(folderPanel, "translationY", -folderPanel.getLayoutParams().height, 0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mask, "alpha", 0.5f, 0.0f);
        folderShowAnim = new AnimatorSet();
        folderShowAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isFolderShown = false;
                mask.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        folderShowAnim.playTogether(translationY, alpha);
        folderShowAnim.start();
    }

    /**
     * Slides the panel up by its layout height from setupView and fades the mask in to 0.5. The
     * mask is made visible when the animation starts, so the fade can be seen; the flag is set
     * only when it ends.
     */
    private void showFolders(FrameLayout.LayoutParams params) {
        ObjectAnimator translationY = ObjectAnimator.ofFloat(folderPanel, "translationY", 0, -folderPanel.getLayoutParams().height);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mask, "alpha", 0f, 0.5f);
        folderShowAnim = new AnimatorSet();
        folderShowAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mask.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isFolderShown = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        folderShowAnim.playTogether(translationY, alpha);
        folderShowAnim.start();
    }

    /**
     * Multiplies dp by the display density and truncates toward zero; for example, 202 dp at
     * density 2.0 gives 404 px.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

}
