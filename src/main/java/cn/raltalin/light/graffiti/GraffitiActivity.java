/*
 * Full-screen editor for drawing red strokes over an image. It decodes the file named by the
 * "path" extra into a mutable bitmap, sizes the GraffitiImageView to fill the screen at the
 * image's aspect ratio, and shows the bitmap there. The toolbar slides down while a stroke is
 * being drawn and returns when the stroke ends. Save renders the strokes at the image's full
 * resolution, writes the result through FileUtil, and returns its path and size with RESULT_OK. A
 * write failure returns the IOException with RESULT_CANCELED; back returns RESULT_CANCELED; undo
 * drops the last stroke.
 */
package cn.raltalin.light.graffiti;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.raltalin.light.util.FileUtil;
import cn.raltalin.light.util.I18n;
import cn.raltalin.light.util.logger.Logger;

import java.io.IOException;

public class GraffitiActivity extends AppCompatActivity {
    private static final String TAG = "graffiti";
    /**
     * Full-resolution decoded image, also shown in the view. save(original) draws on a copy made
     * by createBitmap instead of drawing on this bitmap directly.
     */
    private Bitmap original;
    private GraffitiImageView imageView;
    private static I18n i18n = I18n.Companion.share();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_graffiti);

        setupGraffiti();
    }

    private void setupGraffiti() {
        imageView = findViewById(R.id.board);
        LinearLayout bar = findViewById(R.id.bar);
        TextView textView = findViewById(R.id.textView);
        ImageView save = findViewById(R.id.btn_save);
        ImageView undo = findViewById(R.id.btn_undo);
        ImageView back = findViewById(R.id.btn_back);

        textView.setText(i18n.t("pic_graffiti"));

        String path = getIntent().getStringExtra("path");
        parseImage(Uri.parse(path).getPath());

        // The DRAWING state is ignored, so the bar moves only once per stroke in each direction.
        imageView.setGraffitiStateChangeListener(state -> {
            if (state == GraffitiImageView.GraffitiStateChangeListener.GRAFFITI_STATE_START) {
                // 下拉消失动画
                ObjectAnimator.ofFloat(bar, "translationY", 0f, bar.getHeight()).start();
            } else if (state == GraffitiImageView.GraffitiStateChangeListener.GRAFFITI_STATE_END) {
                // 动态将脱离屏幕的菜单拉上来
                ObjectAnimator.ofFloat(bar, "translationY", bar.getHeight(), 0f).start();
            }
        });

        save.setOnClickListener(v -> {
            try {
                // Strokes are scaled from view size to the image's pixel size; see
                // GraffitiImageView.save(Bitmap).
                Bitmap newImage = imageView.save(original);
                String resultImage = FileUtil.saveImageToFile(this, newImage, 100);

                Logger.d(TAG, "save graffiti: " + resultImage);
                Logger.d(TAG, "image w: " + newImage.getWidth());
                Logger.d(TAG, "image h: " + newImage.getHeight());

                // Reuses the launching intent, so its "path" extra is overwritten with the saved
                // file's path.
                Intent intent = getIntent();
                intent.putExtra("type", "image");
                intent.putExtra("path", resultImage);
                intent.putExtra("width", newImage.getWidth());
                intent.putExtra("height", newImage.getHeight());
                // Recycled only after its size has been copied into the extras.
                newImage.recycle();
                setResult(RESULT_OK, intent);
                finish();
            } catch (IOException ex) {
                Logger.e(TAG, ex);

                Intent intent = new Intent();
                intent.putExtra("exception", ex);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        undo.setOnClickListener(v -> {
            imageView.undo();
        });

        back.setOnClickListener(v -> {
            // Sends back the launching intent, which has no "exception" extra, so Graffiti
            // resolves with an empty map.
            setResult(RESULT_CANCELED, getIntent());
            finish();
        });
    }

    private void parseImage(String selectedImageFileName) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // decodeFile returns null for a missing or undecodable file, and the copy call then
        // throws. copy with true gives a mutable ARGB_8888 bitmap that can be drawn on.
        original = BitmapFactory.decodeFile(selectedImageFileName, opts).copy(Bitmap.Config.ARGB_8888, true);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int maxHeight = outMetrics.heightPixels;
        int maxWidth = outMetrics.widthPixels;

        // Width over height, e.g. 4000x3000 gives 1.333.
        float ratio = (float) original.getWidth() / (float) original.getHeight();

        ViewGroup.LayoutParams lp = imageView.getLayoutParams();

        // Fit to screen width first. With a 1080x2340 screen and a 4000x3000 image, fitHeight is
        // 810, so the view becomes 1080x810; fitWidth would be 3120, which is too wide and
        // skipped.
        int fitHeight = (int) (maxWidth / ratio);
        if (fitHeight <= maxHeight) {
            lp.width = maxWidth;
            lp.height = fitHeight;
        }

        // Fit to screen height. A 1000x3000 image gives fitHeight 3240, too tall, and fitWidth
        // 780, so the view becomes 780x2340. When both fits pass, this one wins.
        int fitWidth = (int) (maxHeight * ratio);
        if (fitWidth <= maxWidth) {
            lp.width = fitWidth;
            lp.height = maxHeight;
        }

        imageView.setLayoutParams(lp);
        imageView.setImageBitmap(original);
    }
}
