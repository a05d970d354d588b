/*
 * ImageView that records finger strokes as Paths over its image and can export them. Each
 * touch-down starts a new Path at the end of paths, moves inside the view extend it, and the
 * listener hears start, drawing and end. onDraw paints every path over the image with one 4dp red
 * stroke paint. save(Bitmap) copies the source bitmap and redraws the paths scaled by source width
 * over view width. undo drops the newest path and clear drops all of them.
 */
package cn.raltalin.light.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

public class GraffitiImageView extends AppCompatImageView {

    /**
     * Shared by onDraw and both save methods; save(Bitmap) scales a copy of it.
     */
    private Paint paint;
    /**
     * Kept in drawing order, so the last element is the newest stroke and is the one undo removes.
     */
    private List<Path> paths;
    /**
     * Stroke that ACTION_MOVE extends; replaced on every ACTION_DOWN.
     */
    private Path currentPath;

    private float currentX;
    private float currentY;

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

        // Drawn after super.onDraw so the strokes sit on top of the image.
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Package-private, so only code in this package can supply a listener.
     */
    interface GraffitiStateChangeListener {
        int GRAFFITI_STATE_START    = 0;
        int GRAFFITI_STATE_DRAWING  = 1;
        int GRAFFITI_STATE_END      = 2;

        void onChange(int state);
    }

    private GraffitiStateChangeListener mListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentX = x;
                currentY = y;

                currentPath = new Path();
                paths.add(currentPath);
                currentPath.moveTo(currentX, currentY);

                if (mListener != null) {
                    mListener.onChange(GraffitiStateChangeListener.GRAFFITI_STATE_START);
                }

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the view are dropped, while the stroke stays open for later moves
                // back inside.
                if (isMotionEventInsideView(this, event)) {
                    currentX = x;
                    currentY = y;

                    currentPath.quadTo(currentX, currentY, x, y);

                    if (mListener != null) {
                        mListener.onChange(GraffitiStateChangeListener.GRAFFITI_STATE_DRAWING);
                    }

                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mListener != null) {
                    mListener.onChange(GraffitiStateChangeListener.GRAFFITI_STATE_END);
                }
                invalidate();
                break;
        }

        // Returning true for every action keeps this view receiving the MOVE and UP events of a
        // gesture after its DOWN.
        return true;
    }

    /**
     * Event coordinates are relative to the view, so adding left and top puts them in the parent's
     * space of frame. A view at left 100 and width 500 rejects x = -5 (95 is outside) and x = 500
     * (Rect.contains excludes the right edge).
     */
    private boolean isMotionEventInsideView(View v, MotionEvent event) {
        Rect frame = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        return frame.contains(v.getLeft() + (int) (event.getX()), v.getTop() + (int) (event.getY()));
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // 4dp converted to pixels, e.g. 12px at density 3.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paths = new ArrayList<>();
    }

    public void setGraffitiStateChangeListener(GraffitiStateChangeListener listener) {
        mListener = listener;
    }

    public void undo() {
        if (paths.size() > 0) {
            paths.remove(paths.size() - 1);
            invalidate();
        }
    }

    public void clear() {
        if (paths.size() > 0) {
            paths = new ArrayList<>();
            invalidate();
        }
    }

    /**
     * Renders only the strokes, on white, at the view's size; the image is not included.
     */
    public Bitmap save() {
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);

        for(Path path : paths) {
            c.drawPath(path, paint);
        }

        return b;
    }

    public Bitmap save(Bitmap original) {
        // Draws on a bitmap from createBitmap, with an identity matrix, rather than on original
        // directly.
        Bitmap b = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), new Matrix(), true);

        // Only widths are compared, which relies on GraffitiActivity giving the view the image's
        // aspect ratio. Example: a 4000px image shown 1080px wide gives about 3.7, so a 12px
        // stroke is drawn about 44px wide.
        float ratio = (float) original.getWidth() / (float) getWidth();

        Canvas c = new Canvas(b);

        Paint p = transformPaint(paint, ratio);

        for(Path path : paths) {
            c.drawPath(transformPath(path, ratio), p);
        }

        return b;
    }

    private Paint transformPaint(Paint paint, float ratio) {
        // Copies the paint so the on-screen stroke width stays unchanged.
        Paint newPaint = new Paint(paint);
        float newStrokeWidth = newPaint.getStrokeWidth() * ratio;

        newPaint.setStrokeWidth(newStrokeWidth);

        return newPaint;
    }

    private Path transformPath(Path path, float ratio) {
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);

        // Scales a copy, so the stored path keeps its on-screen size.
        Path newPath = new Path(path);
        newPath.transform(matrix);

        return newPath;
    }

    /**
     * Returns the live paint, so changes to it affect both on-screen drawing and saves.
     */
    public Paint getPaint() {
        return paint;
    }
}
