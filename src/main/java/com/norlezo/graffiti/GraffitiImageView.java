/*
 * An image view that records finger strokes as Paths and draws them in red over its image. A
 * touch-down starts a new path, moves extend it, and up ends it, each reporting START, DRAWING or
 * END to the listener. save() decodes the file at mImagePath, applies its EXIF rotation, scales
 * each path and the stroke width from view to image pixels and writes a JPEG to the app's external
 * Pictures directory. The path list is shared by onDraw, undo, clear and save, and setImagePath
 * must be called before save.
 */
package com.norlezo.graffiti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.norlezo.mediapicker.entity.RCTPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GraffitiImageView extends AppCompatImageView {

  // 画笔
  private Paint mPaint;

  // 路径集合
  private List<Path> mPaths;

  // 当前路径
  private Path currentPath;

  // 当前x坐标
  private float currentX;

  // 当前y坐标
  private float currentY;

  // 原始图片路径
  private String mImagePath;

  // 状态改变监听
  private GraffitiStateChangeListener mListener;

  /**
   * States arrive as int constants in the order START, DRAWING, END for each stroke.
   */
  interface GraffitiStateChangeListener {

    int GRAFFITI_STATE_START = 0;
    int GRAFFITI_STATE_DRAWING = 1;
    int GRAFFITI_STATE_END = 2;

    void onChange(int state);
  }

  // 构造函数
  public GraffitiImageView(Context context) {
    super(context);
    init();
  }

  public GraffitiImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public GraffitiImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Strokes are drawn in view coordinates, on top of the image drawn by super.onDraw.
    for (Path p : mPaths) {
      // 通过画布绘制多点形成的图形
      canvas.drawPath(p, mPaint);
    }
  }


  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Coordinates are relative to the view; save later scales them to image pixels.
    float x = event.getX();
    float y = event.getY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // 手指触碰屏幕时初始化当前的坐标位置
        currentX = x;
        currentY = y;

        // 生成初始化绘制数据的路径
        currentPath = new Path();
        // Added at touch-down, so a tap with no move still leaves a path holding only a moveTo,
        // and undo removes it like any stroke.
        mPaths.add(currentPath);

        // 设置路径起点
        currentPath.moveTo(currentX, currentY);

        if(mListener != null) {
          mListener.onChange(GraffitiStateChangeListener.GRAFFITI_STATE_START);
        }
        break;

      case MotionEvent.ACTION_MOVE:
        // currentX and currentY are set to x and y just before quadTo, so its control and end
        // points are the same and each move adds a straight segment to the touch point.
        currentX = x;
        currentY = y;

        // 使用贝塞尔曲线来根据手指移动轨迹绘制线条
        currentPath.quadTo(currentX, currentY, x, y);
        if(mListener != null) {
          mListener.onChange(GraffitiStateChangeListener.GRAFFITI_STATE_DRAWING);
        }

        break;

      case MotionEvent.ACTION_UP:
        if(mListener != null) {
          mListener.onChange(GraffitiStateChangeListener.GRAFFITI_STATE_END);
        }
        break;

      default:
        break;
    }

    // 通知view刷新
    invalidate();

    // Returning true keeps the move and up events of the gesture coming to this view.
    return true;
  }

  private void init() {
    mPaint = new Paint();
    // The stroke width set below is 4dp in pixels, for example 12px at density 3; save scales it
    // further.
    mPaint.setAntiAlias(true);

    // 将单位值(dp,sp,px,in,mm)转换为像素然后赋值给mPaint线条宽度
    mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
      .getDisplayMetrics()));

    // 设置绘制模式为空心替换实心
    mPaint.setStyle(Paint.Style.STROKE);
    // 设置线条颜色
    mPaint.setColor(Color.RED);

    // 设置线条连接处为圆角
    mPaint.setStrokeJoin(Paint.Join.ROUND);

    // 设置前角和后角为圆形样式
    mPaint.setStrokeCap(Paint.Cap.ROUND);

    // 初始化路径集合
    mPaths = new ArrayList<>();
  }

  public void setGraffitiStateChangeListener(GraffitiStateChangeListener listener) {
    this.mListener = listener;
  }

  public void setImagePath(String path) {
    this.mImagePath = path;
  }

  public void undo() {
    // Does nothing when there are no strokes.
    if (mPaths.size() > 0) {
      this.mPaths.remove(mPaths.size() - 1);
      this.invalidate();
    }
  }

  public void clear() {
    // Replaces the list rather than emptying it.
    this.mPaths = new ArrayList<>();
    this.invalidate();
  }

  public RCTPhoto save() throws IOException {
    // 处理原图片，获取位图 获取大小
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Full-size decode that also fills outWidth and outHeight. The bitmap is then rotated by the
    // EXIF matrix and copied as mutable ARGB_8888, since a Canvas can only draw into a mutable
    // bitmap.
    Bitmap originBitmap = BitmapFactory.decodeFile(mImagePath, options);

    int originWidth = options.outWidth;

    // The matrix stays identity for orientations other than 90°, 180° and 270°, so the bitmap is
    // copied unrotated.
    Matrix matrix = new Matrix();
    ExifInterface exifInterface = new ExifInterface(mImagePath);

    switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        // After a 90° or 270° turn, the upright width is the source height.
        originWidth = options.outHeight;

        matrix.postRotate(90);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.postRotate(180);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        originWidth = options.outHeight;

        matrix.postRotate(270);
        break;
      default: // Leave the bitmap as-is
        break;
    }

    // 处理tag
    Bitmap rotated = Bitmap.createBitmap(originBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);

    // 处理图片 获取位图 copy为可编辑图片
    Bitmap bitmap = rotated.copy(Bitmap.Config.ARGB_8888, true);

    // 获取画布
    Canvas canvas = new Canvas(bitmap);

    // One factor serves both axes because the activity sized the view to the image's aspect ratio.
    // For example, a 3000-pixel upright width on a 1080-pixel view gives about 2.78, so a 12px
    // stroke becomes about 33px.
    float scale = (float)originWidth / getWidth();

    Paint paint = this.transformPaint(mPaint, scale);

    // 绘制
    for (Path p : mPaths) {
      canvas.drawPath(this.transformPath(p, scale), paint);
    }

    // 生成随机命名
    File path = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    // A random UUID name, so each save writes a new file.
    String fileName = "img-" + UUID.randomUUID().toString() + ".jpg";

    File file = new File(path, fileName);

    FileOutputStream out = new FileOutputStream(file);
    // JPEG at quality 100.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    out.close();

    // The width and height reported are those of the saved, rotated image.
    return new RCTPhoto(file.getAbsolutePath(), bitmap.getWidth(), bitmap.getHeight());
  }

  private Paint transformPaint(Paint p, float scale) {
    // A copy, so the on-screen paint keeps its stroke width.
    Paint paint = new Paint(p);
    paint.setStrokeWidth(paint.getStrokeWidth() * scale);

    return paint;
  }

  private Path transformPath(Path p, float scale) {
    Matrix matrix = new Matrix();
    matrix.setScale(scale, scale);

    // A scaled copy: the stored path keeps its on-screen size.
    Path path = new Path(p);
    path.transform(matrix);

    return path;
  }
}
