/*
 * Backs a photo and video picker. It queries the device media store, groups the rows into buckets
 * and feeds two RecyclerView adapters: one lists the buckets, the other lists the media of the
 * chosen bucket. loadData fills buckets and currentBucket, which both adapters read, so neither
 * shows anything until a load finishes. Taps on rows change currentBucket or the selected map and
 * report back through the BucketChange and SelectionChange callbacks. Static helpers scale, rotate
 * and watermark images and write the results as new JPEG files under the app's external pictures
 * directory.
 */
package com.norlezo.mediapicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.raltalin.light.util.logger.Logger;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.norlezo.R;
import com.norlezo.mediapicker.entity.Bucket;
import com.norlezo.mediapicker.entity.Media;
import com.norlezo.mediapicker.entity.Photo;
import com.norlezo.mediapicker.entity.RCTPhoto;
import com.norlezo.mediapicker.entity.Video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

public class MediaManager {
    /**
     * Keys of the two synthetic buckets in buckets. The bucket row adapter shows the video icon
     * only for the second one.
     */
    public static final String BUCKET_ALL_NAME = "__ALL__";
    public static final String BUCKET_VIDEO_ALL_NAME = "__ALL_VIDEO__";

    /**
     * 最大视频长度 60 * 1.5 * 1000
     */
    public static final int MAX_VIDEO_DURATION = 90000;

    /**
     * Read at load time to decide which media types to keep, and at tap time for the selection
     * limit max.
     */
    PickerOption option;
    /**
     * Insertion-ordered map that stays null until the first load. The bucket adapter indexes it by
     * position, so rows run: all media, then all video when videos are allowed, then photo folders
     * in the order their first photo appears in the newest-first cursor.
     */
    LinkedHashMap<String, Bucket> buckets;
    RecyclerView.Adapter bucketListAdapter;
    RecyclerView.Adapter mediaListAdapter;
    /**
     * Picked media keyed by media id, in pick order. loadData never touches it, so picks survive
     * reloads and bucket switches.
     */
    LinkedHashMap<Long, Media> selected;
    /**
     * Bucket whose media the grid shows. It is null until the first load, then set by
     * onLoadFinished or by a tap on a bucket row.
     */
    Bucket currentBucket;

    /**
     * Builds both adapters up front. They read buckets, currentBucket and selected from this
     * instance at bind time rather than holding copies.
     */
    public MediaManager(Context ctx, PickerOption option, final BucketChange onBucketChange, final SelectionChange onSelectionChange) {
        this.option = option;
        selected = new LinkedHashMap<>();
        bucketListAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(ctx).inflate(R.layout.list_item_folder, parent, false);
                return new BucketItemVH(view);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final BucketItemVH vh = (BucketItemVH) holder;
                // The values view has no index access, so the map is copied to an array on each
                // bind to reach the position-th entry in insertion order.
                final Bucket bucket = (Bucket) buckets.values().toArray()[position];
                // Ids are compared rather than object identity, so the radio stays right however
                // the bucket objects were obtained.
                vh.radio.setChecked(currentBucket != null && bucket != null && currentBucket.getId().equals(bucket.getId()));
                vh.name.setText(bucket.getName());
                vh.count.setText(bucket.getMedias().size() + "张");
                if (bucket.getId().equals(BUCKET_VIDEO_ALL_NAME)) {
                    vh.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    vh.videoIcon.setVisibility(View.GONE);
                }
                String cover = bucket.getCover();
                RequestOptions options = new RequestOptions().dontAnimate();
                // thumbnail(0.1f) first shows a version at a tenth of the requested size while the
                // full cover loads.
                Glide.with(ctx).load(cover).apply(options).thumbnail(0.1f).into(vh.cover);
                vh.frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Identity check. A tap on the bucket that is already current skips the
                        // refresh but still fires onBucketChange, so the caller hears every tap.
                        if (currentBucket != bucket) {
                            currentBucket = bucket;
                            // Both lists are redrawn: the radio mark moves, and the grid now reads
                            // the new bucket's media list.
                            bucketListAdapter.notifyDataSetChanged();
                            mediaListAdapter.notifyDataSetChanged();
                        }
                        onBucketChange.onChange(currentBucket);
                    }
                });
            }

            @Override
            public int getItemCount() {
                // buckets is still null before the first load finishes.
                if (buckets == null) {
                    return 0;
                }
                return buckets.size();
            }
        };
        mediaListAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(ctx).inflate(R.layout.list_item_media, parent, false);
                return new MediaItemVH(view);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
                final MediaItemVH vh = (MediaItemVH) holder;
                // position indexes the current bucket's media list, matching getItemCount below.
                final Media media = currentBucket.getMedias().get(position);
                vh.selectTap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Over-long videos are refused before the toggle, so they never enter
                        // selected. With the 90000 limit, a duration of 95000 is rejected and
                        // 90000 is accepted.
                        if (media instanceof Video) {
                            Video video = (Video) media;
                            if (video.getDuration() > MAX_VIDEO_DURATION) {
                                Toast.makeText(ctx, "只能选择长度30秒以内的视频", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // Tapping toggles the item. Removing a picked item needs no limit check.
                        // Adding is allowed only while fewer than max are selected: with max 9 and
                        // nine picked, the tenth tap only shows the toast, and with max 0 nothing
                        // can be picked.
                        if (selected.containsKey(media.getId())) {
                            selected.remove(media.getId());
                        } else {
                            if (selected.size() == MediaManager.this.getOption().max) {
                                Toast.makeText(ctx, "最多只能选择" + MediaManager.this.getOption().max + "个图片或视频", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            selected.put(media.getId(), media);
                        }
                        // position is the value captured at bind time. Only this cell is redrawn,
                        // then the caller is told the selection changed.
                        mediaListAdapter.notifyItemChanged(position);
                        onSelectionChange.onChange();
                    }
                });
                vh.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (media instanceof Video) {
                            // Videos open in an external player through a URI built by
                            // MediaPickerModule. FLAG_ACTIVITY_NEW_TASK allows starting it when
                            // ctx is not an activity.
                            Uri uri = MediaPickerModule.uriFromFilePath(ctx, media.getPath());
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "video/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            ctx.startActivity(intent);
                        } else {
                            // Photos open PreviewActivity with a one-item list, so index 0 is the
                            // tapped photo.
                            final Intent intent = new Intent(ctx, PreviewActivity.class);
                            ArrayList<Media> list = new ArrayList<>();
                            list.add(media);
                            intent.putParcelableArrayListExtra("KEY_IMAGES_TO_VIEW", list);
                            intent.putExtra("KEY_IMAGES_CURRENT_ITEM", 0);
                            ctx.startActivity(intent);
                        }
                    }
                });
                // Selection state, badges and duration are set on every bind, in both branches,
                // because a recycled holder still shows the previous item's state.
                final boolean isSelected = selected.containsKey(media.getId());
                vh.vSelected.setSelected(isSelected);
                vh.mask.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                if (media instanceof Video) {
                    vh.videoIcon.setVisibility(View.VISIBLE);
                    vh.duration.setVisibility(View.VISIBLE);
                    vh.duration.setText(((Video) media).getDurationStr());
                } else {
                    vh.videoIcon.setVisibility(View.GONE);
                    vh.duration.setVisibility(View.GONE);
                }
                // centerCrop fills the image view. thumbnail(0.5f) shows a half-size version
                // first.
                RequestOptions options = new RequestOptions().centerCrop().dontAnimate();
                Glide.with(ctx).load(media.getPath()).apply(options).thumbnail(0.5f).into(vh.img);
            }

            @Override
            public int getItemCount() {
                // The grid is empty until a load has chosen a bucket.
                if (currentBucket == null) {
                    return 0;
                }
                return currentBucket.getMedias().size();
            }
        };
    }


    /**
     * Starts an asynchronous media-store query. When the cursor arrives on the main thread,
     * onLoadFinished rebuilds buckets, picks currentBucket, refreshes both adapters and then calls
     * callback if one was given.
     */
    @SuppressLint("SimpleDateFormat")
    public void loadData(final AppCompatActivity ctx, final LoadResult callback) {
        // restartLoader with id 0 drops any earlier load under that id and queries anew, so each
        // call rebuilds the buckets from scratch.
        ctx.getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @NonNull
            @Override
            public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
            	Log.e("@@@","start....");

                // Each selection compares MEDIA_TYPE with one constant. Joined with OR below, they
                // keep only images and videos from the files table.
                final String IMAGE_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                final String VIDEO_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

                // Only these columns exist in the cursor handed to the Photo and Video
                // constructors.
                String[] PROJECTION = {
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.DATE_ADDED,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.TITLE,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.BUCKET_ID,
                        MediaStore.Files.FileColumns.DURATION
                };

                // The external files table holds images and videos together, so one query returns
                // both, sorted newest-modified first.
                Uri QUERY_URI = MediaStore.Files.getContentUri("external");
                String selection = IMAGE_SELECTION + " OR " + VIDEO_SELECTION;
                return new CursorLoader(ctx, QUERY_URI, PROJECTION, selection, null,
                        MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor data) {
                // A null cursor leaves buckets and currentBucket as they were and skips the
                // callback.
                if (data == null) {
                    return;
                }
                // A fresh map is built on each load. The all-media bucket is inserted first so it
                // is always row 0, and the all-video bucket comes second only when videos are
                // allowed.
                buckets = new LinkedHashMap<>();
                buckets.put(BUCKET_ALL_NAME, new Bucket("图片和视频", BUCKET_ALL_NAME));
                if (option.selectVideo) {
                    buckets.put(BUCKET_VIDEO_ALL_NAME, new Bucket("所有视频", BUCKET_VIDEO_ALL_NAME));
                }
                Bucket allBucket = buckets.get(BUCKET_ALL_NAME);
                // allVideoBucket is null when selectVideo is false. Video rows are skipped before
                // it would be used in that case.
                Bucket allVideoBucket = buckets.get(BUCKET_VIDEO_ALL_NAME);

                if (data.getCount() > 0) {
                    data.moveToFirst();
                    // Inside a do-while, continue jumps to the while condition, so skipped rows
                    // still advance the cursor.
                    do {
                        int type = data.getInt(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));
                        Media media = null;
                        // Any row that is not a video is built as a Photo, since the query admits
                        // only images and videos.
                        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                            if (option.selectVideo) {
                                media = new Video(data);
                            } else {
                                continue;
                            }
                        } else {
                            if (option.selectPhoto) {
                                media = new Photo(data);
                            } else {
                                continue;
                            }
                        }
                        // Entries with a size below 1 are dropped before any bucket sees them.
                        if (media.getSize() < 1) {
                            continue;
                        }
                        // 添加到 所有图片和视频 分组
                        if (media instanceof Video) {
                            // Videos go only into the two synthetic buckets and skip folder
                            // grouping, so folder buckets hold photos only.
                            allBucket.getMedias().add(media);
                            allVideoBucket.getMedias().add(media);
                            continue;
                        }
                        // A folder bucket is created on the first photo seen from that folder,
                        // keyed by its bucket id. For example, photos from folders A, B, A in
                        // cursor order give the rows all, all-video if enabled, A, B.
                        Bucket bucket = buckets.get(media.getBucketId());
                        if (bucket == null) {
                            bucket = new Bucket(media.getBucketName(), media.getBucketId());
                            buckets.put(bucket.getId(), bucket);
                        }
                        bucket.getMedias().add(media);
                        allBucket.getMedias().add(media);

                    } while (data.moveToNext());
                }
                Log.e("@@@", buckets.size() + "");
                // The first load picks the all-media bucket. Later loads keep the chosen bucket,
                // as this load has filled it anew, or all media when it is gone.
                currentBucket = currentBucket == null || !buckets.containsKey(currentBucket.getId()) ? allBucket : buckets.get(currentBucket.getId());

                // Adapters are refreshed only after buckets and currentBucket are both set,
                // because onBindViewHolder reads them.
                bucketListAdapter.notifyDataSetChanged();
                mediaListAdapter.notifyDataSetChanged();
                if (callback != null) {
                    // The callback receives the same map the bucket adapter reads.
                    callback.onResult(buckets);
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            }
        });
    }

    public RecyclerView.Adapter getBucketListAdapter() {
        return bucketListAdapter;
    }

    public RecyclerView.Adapter getMediaListAdapter() {
        return mediaListAdapter;
    }

    /**
     * Returns the live map. Entries the caller adds or removes count toward max and show in the
     * grid on the next bind.
     */
    public LinkedHashMap<Long, Media> getSelected() {
        return selected;
    }

    public PickerOption getOption() {
        return option;
    }

    /**
     * Grid cell holder. ButterKnife fills the annotated fields in the constructor, so they are set
     * once it returns.
     */
    static class MediaItemVH extends RecyclerView.ViewHolder {
        @BindView(R.id.img)
        ImageView img;
        @BindView(R.id.mask)
        View mask;
        @BindView(R.id.v_selected)
        ImageView vSelected;
        @BindView(R.id.select_tap)
        FrameLayout selectTap;
        @BindView(R.id.video_icon)
        ImageView videoIcon;
        @BindView(R.id.duration)
        TextView duration;

        public MediaItemVH(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Bucket row holder whose fields ButterKnife fills from the row layout in the constructor.
     */
    static class BucketItemVH extends RecyclerView.ViewHolder {

        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.frame)
        LinearLayout frame;
        @BindView(R.id.cover)
        ImageView cover;
        @BindView(R.id.count)
        TextView count;
        @BindView(R.id.radio)
        AppCompatRadioButton radio;
        @BindView(R.id.video_icon)
        ImageView videoIcon;

        public BucketItemVH(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Chainable picker settings, all defaulting to 0 or false. A picker built without
     * setSelectPhoto or setSelectVideo loads no media, and one without setMax accepts no
     * selection.
     */
    public static class PickerOption {
        public int max;
        public int column;
        public boolean selectPhoto;
        public boolean selectVideo;

        public PickerOption setColumn(int column) {
            this.column = column;
            return this;
        }

        public PickerOption setMax(int max) {
            this.max = max;
            return this;
        }

        public PickerOption setSelectPhoto(boolean selectPhoto) {
            this.selectPhoto = selectPhoto;
            return this;
        }

        public PickerOption setSelectVideo(boolean selectVideo) {
            this.selectVideo = selectVideo;
            return this;
        }
    }

    /**
     * Called after each load that got a cursor, with the rebuilt bucket map.
     */
    public interface LoadResult {
        void onResult(LinkedHashMap<String, Bucket> buckets);
    }

    /**
     * Called on every bucket-row tap with the current bucket, even when it did not change.
     */
    public interface BucketChange {
        void onChange(Bucket bucket);
    }

    /**
     * Called after each accepted toggle. Refused taps, when the limit is reached or a video is too
     * long, do not call it.
     */
    public interface SelectionChange {
        void onChange();
    }

    /**
     * Converts dp to pixels with the display density and truncates the result. For example, 10 dp
     * at density 2.75 is 27.5 and is returned as 27.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Returns path untouched when both texts are empty. Otherwise it decodes the whole file,
     * stamps it, and writes a JPEG at quality 100 into a fresh file. That file's path is returned
     * even when writing threw and only a stack trace was printed.
     */
    public static String createWatermark(Context context, String path, String scaleName, String name) {
        if (TextUtils.isEmpty(scaleName) && TextUtils.isEmpty(name)) {
            return path;
        }
        Bitmap source = BitmapFactory.decodeFile(path);
        Bitmap watermark = createWatermark(context, source, scaleName, name);
        File watermarkImg = newImageFile(context);
        try {
            FileOutputStream out = new FileOutputStream(watermarkImg);
            watermark.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return watermarkImg.getAbsolutePath();
    }

    public static Bitmap createWatermark(Context context, Bitmap src, String scaleName, String name) {
        if (TextUtils.isEmpty(scaleName) && TextUtils.isEmpty(name)) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        String text = "";
        if (!TextUtils.isEmpty(scaleName)) {
            text += scaleName;
        }
        if (!TextUtils.isEmpty(name)) {
            text += "  @" + name;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);// 初始化画笔
        paint.setColor(Color.WHITE);
        paint.setTextSize(24f);
        Rect bounds = new Rect();
        // The text is measured so it can be centred. With width 800, height 600 and text 200 by
        // 18, x = (800 - 200) / 2 = 300 and the baseline y = 600 - 18 - 60 = 522.
        paint.getTextBounds(text, 0, text.length(), bounds);

        // An immutable bitmap cannot back a Canvas, so it is copied to a mutable ARGB_8888 bitmap,
        // which is drawn on and returned. A mutable src is drawn on in place, and then a copy is
        // returned, so src itself carries the text too.
        if (!src.isMutable()) {
            Bitmap mutable = src.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mutable);
            canvas.drawText(text, (w - bounds.width()) / 2, h - bounds.height() - 60, paint);
            return mutable;
        }
        Canvas canvas = new Canvas(src);
        canvas.drawText(text, (w - bounds.width()) / 2, h - bounds.height() - 60, paint);
        return src.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Fits the longer side to maxSize, keeping the aspect ratio with integer division: 4000x3000
     * with maxSize 1000 gives 1000x750, and 3000x4000 gives 750x1000. An image whose width already
     * fits, such as 500x800, is copied byte for byte with no watermark and reported at its
     * original size.
     */
    public static RCTPhoto resizeImageWithWatermark(Context context, File file, int maxSize, boolean deleteOnSuccess, String scaleName, String name) throws IOException {
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());

        InputStream inputStream = new FileInputStream(file);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header, filling outWidth and outHeight without
        // allocating pixels.
        BitmapFactory.decodeStream(inputStream, null, onlyBoundsOptions);
        inputStream.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;

        int newWidth;
        int newHeight;

        if (originalWidth > originalHeight) {
            newHeight = originalHeight * maxSize / originalWidth;
            newWidth = maxSize;
        } else {
            newWidth = originalWidth * maxSize / originalHeight;
            newHeight = maxSize;
        }

        if (originalWidth <= newWidth) {
            File newFile = newImageFile(context);
            copy(file, newFile);
            if (deleteOnSuccess) {
                file.delete();
            }
            return new RCTPhoto(newFile.getAbsolutePath(), originalWidth, originalHeight);
        }

        boolean swap = false;

        File downSizedFile = newImageFile(context);
        inputStream = new FileInputStream(file);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Decodes at a reduced size first to save memory. For 3000x2000 scaled to 1000x666, max(3,
        // 3) = 3; the decoder rounds that down to a power of two, giving 1500x1000, and
        // createScaledBitmap then sets the exact size.
        bitmapOptions.inSampleSize = Math.max(originalWidth / newWidth, originalHeight / newHeight);
        Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);

        inputStream.close();
        Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
        // Pixels are scaled before rotation, so for a 90 or 270 degree orientation the result
        // reports width and height swapped: a 1000x750 bitmap rotated 90 is returned as 750x1000.
        // Flipped orientations are left as decoded.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                newBitmap = rotateImage(newBitmap, 90);
                swap = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                newBitmap = rotateImage(newBitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                newBitmap = rotateImage(newBitmap, 270);
                swap = true;
                break;
        }
        // A watermark failure is logged and the unmarked bitmap is kept, so the resize still
        // completes.
        try {
            newBitmap = createWatermark(context, newBitmap, scaleName, name);
        } catch (Exception e) {
            Logger.e("", new RuntimeException("照片打水印失败:", e));
        }
        FileOutputStream out = new FileOutputStream(downSizedFile);
        // Written at JPEG quality 80. If compress reports failure, the stream is closed and a
        // RuntimeException is thrown, leaving the source file in place.
        if (!newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
            out.close();
            throw new RuntimeException("Error compressing image :" + file.getAbsolutePath());
        }

        // The source is deleted only after a successful compress.
        if (deleteOnSuccess) {
            file.delete();
        }
        out.close();

        String path = downSizedFile.getAbsolutePath();
        if (swap) {
            return new RCTPhoto(path, newHeight, newWidth);
        } else {
            return new RCTPhoto(path, newWidth, newHeight);
        }
    }

    /**
     * When useExpiryDate is set, the EXIF capture time becomes the watermark text, converted from
     * EXIF's colon-separated date form to yyyy-MM-dd. If parsing fails, key keeps the raw EXIF
     * string. A missing tag, or useExpiryDate false, leaves key null, so no text is drawn.
     */
    public static RCTPhoto resizeImageWithWatermark(Context context, File file, int maxSize, boolean deleteOnSuccess, boolean useExpiryDate) throws IOException {
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        String key = null;

        if (useExpiryDate) {
            try {
                // 获取拍摄日期
                key = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (key != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    Date date = format.parse(key);
                    key = DateFormat.format("yyyy-MM-dd HH:mm:ss", date).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resizeImageWithWatermark(context, file, maxSize, deleteOnSuccess, key, null);
    }

    /**
     * Runs the same fit, sample, rotate and quality-80 JPEG steps as resizeImageWithWatermark, but
     * draws no text. An image whose width already fits maxSize is copied unchanged.
     */
    public static RCTPhoto resizeImage(Context context, File file, int maxSize, boolean deleteOnSuccess) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, onlyBoundsOptions);
        inputStream.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;

        int newWidth;
        int newHeight;

        if (originalWidth > originalHeight) {
            newHeight = originalHeight * maxSize / originalWidth;
            newWidth = maxSize;
        } else {
            newWidth = originalWidth * maxSize / originalHeight;
            newHeight = maxSize;
        }

        if (originalWidth <= newWidth) {
            File newFile = newImageFile(context);
            copy(file, newFile);
            if (deleteOnSuccess) {
                file.delete();
            }
            return new RCTPhoto(newFile.getAbsolutePath(), originalWidth, originalHeight);
        }

        boolean swap = false;

        File downSizedFile = newImageFile(context);
        inputStream = new FileInputStream(file);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = Math.max(originalWidth / newWidth, originalHeight / newHeight);
        Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);

        inputStream.close();
        Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
        // EXIF is read from the source file, which is still present because deletion happens only
        // after compressing.
        ExifInterface ei = new ExifInterface(file.getAbsolutePath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                newBitmap = rotateImage(newBitmap, 90);
                swap = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                newBitmap = rotateImage(newBitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                newBitmap = rotateImage(newBitmap, 270);
                swap = true;
                break;
        }

        FileOutputStream out = new FileOutputStream(downSizedFile);
        if (!newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
            out.close();
            throw new RuntimeException("Error compressing image :" + file.getAbsolutePath());
        }

        if (deleteOnSuccess) {
            file.delete();
        }
        out.close();

        String path = downSizedFile.getAbsolutePath();
        if (swap) {
            return new RCTPhoto(path, newHeight, newWidth);
        } else {
            return new RCTPhoto(path, newWidth, newHeight);
        }
    }


    /**
     * A random UUID name makes clashes practically impossible. The file is only named here; it is
     * created by whoever first writes it.
     */
    public static File newImageFile(Context context) {
        String imageFileName = String.format(Locale.getDefault(), "img-%s.jpg", UUID.randomUUID().toString());
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageFileName);
    }

    /**
     * Video files go into the same pictures directory as images; only the prefix and extension
     * differ.
     */
    public static File newVideoFile(Context context) {
        String videoFileName = String.format(Locale.getDefault(), "video-%s.mp4", UUID.randomUUID().toString());
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), videoFileName);
    }

    /**
     * createBitmap sizes the result to the rotated bounds, so 90 and 270 swap width and height.
     * The true argument filters the pixels while transforming.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Copies the file's full size in one channel transfer. The FileOutputStream creates dst or
     * truncates an existing one before writing.
     */
    public static void copy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }
}
