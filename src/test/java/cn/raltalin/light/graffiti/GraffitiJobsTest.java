/*
 * Robolectric tests for two graffiti editors and the drawing view, driven through JsSide's module
 * calls, events and settled promises. Each editor test opens the editor with a module call and
 * finds the activity it started through the JS activity's shadow. It then builds that activity
 * from the same intent and clicks or strokes its views. Finally it hands the activity's result
 * back with returnResult and checks the promise value and the saved file's pixels.
 */
package cn.raltalin.light.graffiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.norlezo.JsSide;
import com.norlezo.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GraffitiJobsTest {
  private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

  /**
   * peek leaves the started intent queued. After checking the target class, setup() builds the
   * activity and brings it to the resumed state.
   */
  private <T extends Activity> T openStarted(JsSide js, Class<T> type) {
    Intent started = shadowOf(js.activity()).peekNextStartedActivityForResult().intent;
    assertEquals(type.getName(), started.getComponent().getClassName());
    return Robolectric.buildActivity(type, started).setup().get();
  }

  /** A white photo with a blue block around (x, y), stored as it is given. */
  private File photo(String name, int width, int height, int x, int y) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    Paint blue = new Paint();
    blue.setColor(Color.BLUE);
    // A 60 px square around the point. For example, (320, 144) covers x 290 to 350 and y 114 to
    // 174, so a 40 px stroke through the point stays on blue.
    new Canvas(bitmap).drawRect(x - 30, y - 30, x + 30, y + 30, blue);
    return TestFiles.jpeg(dir, name, bitmap);
  }

  /**
   * Strokes across the board where it shows the upright photo's point (x, y), after checking on
   * the board's rendered pixels that the blue block is shown there.
   */
  private static void strokeOverShown(View board, int uprightWidth, int x, int y) {
    // Maps photo pixels to board pixels by width. For example, a 320 px board over a 640 px wide
    // photo gives 0.5, so (320, 144) becomes (160, 72).
    float scale = board.getWidth() / (float) uprightWidth;
    Bitmap shown = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
    board.draw(new Canvas(shown));
    int pixel = shown.getPixel((int) (x * scale), (int) (y * scale));
    assertTrue("block shown there", Color.blue(pixel) > 200 && Color.red(pixel) < 80);
    // The stroke is horizontal and runs 20 photo pixels either side of the point, so it stays
    // inside the 60 px block.
    JsSide.stroke(board, (x - 20) * scale, y * scale, (x + 20) * scale, y * scale);
  }

  @Test
  public void editorDrawsWhereShownUndoesAndSaves() throws Exception {
    JsSide js = JsSide.start();
    JsSide.Settled promise = js.call("Graffiti", "open", "file://" + photo("g.jpg", 640, 480, 320, 144));
    GraffitiActivity editor = openStarted(js, GraffitiActivity.class);
    View board = editor.findViewById(R.id.board);
    strokeOverShown(board, 640, 320, 144);
    float scale = board.getWidth() / 640f;
    // A second stroke on the white area at y = 400. The undo click that follows removes only this
    // one, and the stroke over the block remains.
    JsSide.stroke(board, 100 * scale, 400 * scale, 200 * scale, 400 * scale);
    editor.findViewById(R.id.btn_undo).performClick();
    editor.findViewById(R.id.btn_save).performClick();
    js.returnResult(editor);
    Map<?, ?> result = (Map<?, ?>) promise.value;
    assertEquals("image", result.get("type"));
    // Numbers come back from the bridge map as doubles, hence 640.0.
    assertEquals(640.0, result.get("width"));
    Bitmap saved = BitmapFactory.decodeFile((String) result.get("path"));
    assertEquals(480, saved.getHeight());
    // The block itself has no red, so a red value above 200 at its centre can only come from the
    // kept stroke.
    assertTrue("stroke where drawn", Color.red(saved.getPixel(320, 144)) > 200);
    // At the midpoint of the undone stroke, the pixel keeps the white background's green.
    assertTrue("undone stroke gone", Color.green(saved.getPixel(150, 400)) > 200);
  }

  @Test
  public void editorBackAndUnreadableResult() throws Exception {
    JsSide js = JsSide.start();
    JsSide.Settled back = js.call("Graffiti", "open", "file://" + TestFiles.jpeg(dir, "b.jpg", 20, 20, Color.WHITE));
    GraffitiActivity editor = openStarted(js, GraffitiActivity.class);
    editor.findViewById(R.id.btn_back).performClick();
    js.returnResult(editor);
    // Leaving with the back button resolves to an empty map, not an error.
    assertEquals(Map.of(), back.value);

    // No file exists here, and no editor is built. The test takes the started intent off the queue
    // and fakes a cancelled result that carries an IOException, which must reject with
    // FILEUTIL_MODULE_ERROR.
    JsSide.Settled failed = js.call("Graffiti", "open", "file:///x.jpg");
    Intent request = shadowOf(js.activity()).getNextStartedActivityForResult().intent;
    shadowOf(js.activity()).receiveResult(request, Activity.RESULT_CANCELED,
        new Intent().putExtra("exception", new java.io.IOException("disk full")));
    assertEquals("FILEUTIL_MODULE_ERROR", failed.code);
  }

  @Test
  public void drawingViewSendsOnDrawSavesAndClears() {
    JsSide js = JsSide.start();
    GraffitiSignManager manager = js.module("GraffitiView");
    // The view tag 42 is what the onDraw event key carries. setViewId names the view "sign" for
    // the module's save and clear calls.
    GraffitiImageView view = manager.createView(42, new ThemedReactContext((ReactApplicationContext) js.context(), js.activity()));
    manager.setViewId(view, "sign");
    js.activity().addContentView(view, new android.view.ViewGroup.LayoutParams(200, 100));
    // Lets the 200x100 layout run so the view has its size before it is stroked.
    JsSide.idle();
    assertEquals(Color.BLACK, view.getPaint().getColor());
    JsSide.stroke(view, 10, 50, 190, 50);
    // One stroke yields exactly one onDraw event.
    assertEquals(1, js.events("42:onDraw").size());
    String path = (String) js.call("GraffitiView", "save", "sign").value;
    Bitmap saved = BitmapFactory.decodeFile(path);
    // The stroke's midpoint at (100, 50) is dark, from the default black paint.
    assertTrue(Color.red(saved.getPixel(100, 50)) < 128);
    js.call("GraffitiView", "clear", "sign");
    String cleared = (String) js.call("GraffitiView", "save", "sign").value;
    // After clear, a new save no longer has the black stroke pixel.
    assertNotEquals(Color.BLACK, BitmapFactory.decodeFile(cleared).getPixel(100, 50));
  }

  @Test
  public void appEditorShowsRotatedPhotosUprightSavesWhereDrawnAndCancels() throws Exception {
    JsSide js = JsSide.start();
    // Stored 800x480 and turned a quarter clockwise: the upright photo is 480x800, and its point
    // (120, 600) is the stored (600, 360).
    File photo = photo("r.jpg", 800, 480, 600, 360);
    ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    JsSide.Settled promise = js.call("GraffitiModule", "open", "file://" + photo);
    com.norlezo.graffiti.GraffitiActivity editor = openStarted(js, com.norlezo.graffiti.GraffitiActivity.class);
    // The scale uses the upright width of 480, so the board must show the photo turned upright.
    strokeOverShown(editor.findViewById(com.norlezo.R.id.board), 480, 120, 600);
    editor.findViewById(com.norlezo.R.id.btn_save).performClick();
    js.returnResult(editor);
    Map<?, ?> result = (Map<?, ?>) promise.value;
    Bitmap saved = BitmapFactory.decodeFile((String) result.get("path"));
    // A width of 480 rather than 800 shows the file was saved upright, and the reported size must
    // match the file.
    assertEquals(480, saved.getWidth());
    assertEquals((double) saved.getWidth(), result.get("width"));
    assertEquals((double) saved.getHeight(), result.get("height"));
    // The stroke lands at the upright point (120, 600), where it was drawn.
    assertTrue("stroke where drawn", Color.red(saved.getPixel(120, 600)) > 200);

    JsSide.Settled cancelled = js.call("GraffitiModule", "open", "file://" + photo);
    com.norlezo.graffiti.GraffitiActivity second = openStarted(js, com.norlezo.graffiti.GraffitiActivity.class);
    second.onBackPressed();
    js.returnResult(second);
    // In this editor, going back rejects the promise with E_ACTION_CANCELLED, while the other
    // editor resolves to an empty map.
    assertEquals("E_ACTION_CANCELLED", cancelled.code);
  }
}
