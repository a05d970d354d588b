/*
 * Signature pad view that records each touch stroke as a Path and redraws all of them with a
 * black, 3 dp, round-capped line on a white background. onTouchEvent builds the strokes, clear
 * discards them, and save writes what the view shows as a JPEG into the app's external pictures
 * directory. The file name comes from setImageFile, which must be called before save.
 */
package com.norlezo.signature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SignaturePadView extends View {

    private Paint mPaint;
    /**
     * Every stroke since creation or the last clear, in drawing order; onDraw paints them all.
     */
    private List<Path> mPaths;
    private Path currentPath;
    private float currentX, currentY;
    private String imageFile;

    public SignaturePadView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path path : mPaths
        ) {
            canvas.drawPath(path, mPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX(); //当前坐标
        float touchY = event.getY();
        int actionId = event.getAction();

        switch (actionId) {
            // A down event starts a new stroke and adds it to the list at once, so it is drawn
            // while it is still being extended.
            case MotionEvent.ACTION_DOWN:
                currentX = touchX;
                currentY = touchY;
                currentPath = new Path();
                mPaths.add(currentPath);
                currentPath.moveTo(currentX, currentY); //移动到此点
                break;
            case MotionEvent.ACTION_MOVE:
                currentX = touchX;
                currentY = touchY;
                // The control point and end point are the same, so each move adds a straight
                // segment to the touch point.
                currentPath.quadTo(touchX, touchY, touchX, touchY);
                break;
        }
        invalidate(); //再次绘制当前整个页面
        // Returning true claims the gesture, so the view keeps receiving move events after the
        // down event.
        return true;
    }

    public void clear() {
        // A new empty list replaces the old one, so the next onDraw paints only the background.
        mPaths = new ArrayList<Path>();
        invalidate();
    }

    public void save() {
        try {
            // The drawing cache captures the white background and the strokes; it is destroyed
            // after the write even if the write failed.
            this.setDrawingCacheEnabled(true);
            Bitmap bitmap = this.getDrawingCache();
            File pictureDir = this.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File output = new File(pictureDir, imageFile);
            try (FileOutputStream fileOutputStream = new FileOutputStream(output)) {
                //will compress the file to jpg format, quality 95
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.destroyDrawingCache();
    }

    private void init() {
        //设置背景颜色白色
        this.setBackgroundColor(Color.WHITE);

        mPaint = new Paint();
        mPaint.setAntiAlias(true); //抗锯齿
        // 3 dp is converted to pixels for the screen; for example, 6 px at a density of 2.0.
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources().getDisplayMetrics()));//设置画笔的宽度为3dp
        mPaint.setStyle(Paint.Style.STROKE); //绘图风格，空心
        mPaint.setColor(Color.BLACK); //画笔颜色为黑色
        mPaint.setStrokeJoin(Paint.Join.ROUND); //结合处为圆弧
        mPaint.setStrokeCap(Paint.Cap.ROUND); //笔画的断罚处为圆弧
        mPaths = new ArrayList<Path>();
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }
}
