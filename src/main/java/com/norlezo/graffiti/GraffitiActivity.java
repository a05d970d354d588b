/*
 * Full-screen editor where the user draws over a photo and saves the result. onCreate reads the
 * "path" extra as a URI, and replace sizes the board to fit the screen at the image's upright
 * aspect ratio and gives it the file path. The bitmap is then shown upright. The toolbar slides
 * down out of view when a stroke starts and back when the finger lifts. Save asks the board to
 * write the annotated image and returns it as an RCTPhoto under "graffiti" with RESULT_OK. Undo
 * drops the last stroke.
 */
package com.norlezo.graffiti;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norlezo.R;
import com.norlezo.mediapicker.MediaManager;
import com.norlezo.mediapicker.entity.RCTPhoto;

import java.io.IOException;

public class GraffitiActivity extends AppCompatActivity {

  /**
   * These fields are filled by ButterKnife.bind below, through GraffitiActivity_ViewBinding.
   */
  @BindView(R.id.board)
  GraffitiImageView board;

  @BindView(R.id.btn_undo)
  ImageView btnUndo;

  @BindView(R.id.btn_save)
  ImageView btnSave;

  @BindView(R.id.bar)
  LinearLayout bar;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_graffiti);
    // Must follow setContentView, because binding looks the views up in the inflated layout.
    ButterKnife.bind(this);

    final String path = getIntent().getStringExtra("path");
    Uri uri = Uri.parse(path);

    String filePath = uri.getPath();
    try {
      // An IOException from replace or the EXIF read lands in the catch below: a toast is shown
      // and no listeners are set, so save and undo do nothing.
      this.replace(filePath);
      // Shown upright, as replace sized the board and save draws on the rotated image.
      Bitmap bitmap = MediaManager.rotateImage(BitmapFactory.decodeFile(filePath), new androidx.exifinterface.media.ExifInterface(filePath).getRotationDegrees());
      board.setImageBitmap(bitmap);

      // view状态改变监听接口
      board.setGraffitiStateChangeListener(new GraffitiImageView.GraffitiStateChangeListener() {
        @Override
        public void onChange(int state) {
          // GRAFFITI_STATE_DRAWING is ignored, so the bar moves once per stroke.
          switch (state) {
            case GRAFFITI_STATE_START:
              // Animating translationY from 0 to the bar's height slides it down by its own
              // height, off the bottom edge.
              ObjectAnimator
                .ofFloat(bar, "translationY", new float[]{0, bar.getHeight()})
                .start();

              break;
            case GRAFFITI_STATE_END:
              ObjectAnimator
                .ofFloat(bar, "translationY", new float[]{bar.getHeight(), 0})
                .start();

              break;
          }

        }
      });


      btnSave.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {

          try {
            Intent data = new Intent();
            // If save throws, no result is set, so the caller gets the default RESULT_CANCELED
            // after finish.
            RCTPhoto graffiti = board.save();
            data.putExtra("graffiti", graffiti);
            setResult(Activity.RESULT_OK, data);
          } catch (Exception e) {
            e.printStackTrace();
          }

          // Runs whether save succeeded or not.
          finish();
        }
      });

      btnUndo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          board.undo();
        }
      });
    } catch (IOException e) {
      Toast.makeText(this, "无法打开图片", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Sizes the board to the largest box with the image's upright aspect ratio that fits the screen,
   * then records the path for save.
   */
  private void replace(String path) throws IOException {
    BitmapFactory.Options options = new BitmapFactory.Options();
    //true只读取图片尺寸和类型信息，方便我们调整尺寸和判断类型
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);

    ExifInterface exifInterface = new ExifInterface(path);
    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    int width, height;
    // Width and height are swapped for 90° and 270° EXIF rotation, so the ratio matches the image
    // as shown upright.
    if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) || (orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
      width = options.outHeight;
      height = options.outWidth;
    } else {
      width = options.outWidth;
      height = options.outHeight;
    }

    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int maxHeight = displayMetrics.heightPixels;
    int maxWidth = displayMetrics.widthPixels;
    // Example: a 3000x4000 image on a 1080x2340 screen gives ratio 0.75 and fitHeight 1440 ≤ 2340,
    // so the board is 1080x1440. fitWidth 1755 > 1080, so the second branch is skipped. When both
    // checks pass, the second one wins.
    float ratio = (float) width / height;

    ViewGroup.LayoutParams lp = board.getLayoutParams();

    // match max width
    int fitHeight = (int) (maxWidth / ratio);
    // Int truncation can make fitHeight one pixel short; either branch keeps the board within the
    // screen.
    if(fitHeight <= maxHeight) {
      lp.width = maxWidth;
      lp.height = fitHeight;
    }
    // match max height
    int fitWidth = (int) (maxHeight * ratio);
    if(fitWidth <= maxWidth) {
      lp.width = fitWidth;
      lp.height = maxHeight;
    }
    board.setLayoutParams(lp);

    // save re-reads this file at full size, so the path must be set before the user can press
    // save.
    board.setImagePath(path);
  }

}
