package cn.raltalin.light.graffiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GraffitiJobsTest {
  private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

  private <T extends Activity> T openStarted(JsSide js, Class<T> type) {
    Intent started = shadowOf(js.activity()).peekNextStartedActivityForResult().intent;
    assertEquals(type.getName(), started.getComponent().getClassName());
    return Robolectric.buildActivity(type, started).setup().get();
  }

  @Test
  public void editorDrawsUndoesAndSaves() throws Exception {
    JsSide js = JsSide.start();
    File photo = TestFiles.jpeg(dir, "g.jpg", 300, 200, Color.WHITE);
    JsSide.Settled promise = js.call("Graffiti", "open", "file://" + photo);
    GraffitiActivity editor = openStarted(js, GraffitiActivity.class);
    View board = editor.findViewById(R.id.board);
    assertEquals(board.getLayoutParams().width * 2, board.getLayoutParams().height * 3, 3);
    JsSide.stroke(board, 10, 10, 100, 100);
    JsSide.stroke(board, 10, 100, 100, 10);
    editor.findViewById(R.id.btn_undo).performClick();
    editor.findViewById(R.id.btn_save).performClick();
    js.returnResult(editor);
    Map<?, ?> result = (Map<?, ?>) promise.value;
    assertEquals("image", result.get("type"));
    assertEquals(300.0, result.get("width"));
    Bitmap saved = BitmapFactory.decodeFile((String) result.get("path"));
    assertEquals(200, saved.getHeight());
    float scale = 300f / board.getWidth();
    assertTrue("first stroke kept", Color.green(saved.getPixel((int) (80 * scale), (int) (80 * scale))) < 128);
    assertTrue("undone stroke gone", Color.green(saved.getPixel((int) (80 * scale), (int) (30 * scale))) > 200);
  }

  @Test
  public void editorBackAndUnreadableResult() throws Exception {
    JsSide js = JsSide.start();
    JsSide.Settled back = js.call("Graffiti", "open", "file://" + TestFiles.jpeg(dir, "b.jpg", 20, 20, Color.WHITE));
    GraffitiActivity editor = openStarted(js, GraffitiActivity.class);
    editor.findViewById(R.id.btn_back).performClick();
    js.returnResult(editor);
    assertEquals(Map.of(), back.value);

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
    GraffitiImageView view = manager.createView(42, new ThemedReactContext((ReactApplicationContext) js.context(), js.activity()));
    manager.setViewId(view, "sign");
    js.activity().addContentView(view, new android.view.ViewGroup.LayoutParams(200, 100));
    JsSide.idle();
    assertEquals(Color.BLACK, view.getPaint().getColor());
    JsSide.stroke(view, 10, 50, 190, 50);
    assertEquals(1, js.events("42:onDraw").size());
    String path = (String) js.call("GraffitiView", "save", "sign").value;
    Bitmap saved = BitmapFactory.decodeFile(path);
    assertTrue(Color.red(saved.getPixel(100, 50)) < 128);
    js.call("GraffitiView", "clear", "sign");
    String cleared = (String) js.call("GraffitiView", "save", "sign").value;
    assertNotEquals(Color.BLACK, BitmapFactory.decodeFile(cleared).getPixel(100, 50));
  }

  @Test
  public void appEditorSavesRotatedPhotosUprightAndCancels() throws Exception {
    JsSide js = JsSide.start();
    File photo = TestFiles.jpeg(dir, "r.jpg", 300, 200, Color.WHITE);
    ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    JsSide.Settled promise = js.call("GraffitiModule", "open", "file://" + photo);
    com.norlezo.graffiti.GraffitiActivity editor = openStarted(js, com.norlezo.graffiti.GraffitiActivity.class);
    View board = editor.findViewById(com.norlezo.R.id.board);
    JsSide.stroke(board, 5, 5, 50, 50);
    editor.findViewById(com.norlezo.R.id.btn_save).performClick();
    js.returnResult(editor);
    Map<?, ?> result = (Map<?, ?>) promise.value;
    Bitmap saved = BitmapFactory.decodeFile((String) result.get("path"));
    assertEquals(200, saved.getWidth());
    assertEquals((double) saved.getWidth(), result.get("width"));
    assertEquals((double) saved.getHeight(), result.get("height"));

    JsSide.Settled cancelled = js.call("GraffitiModule", "open", "file://" + photo);
    com.norlezo.graffiti.GraffitiActivity second = openStarted(js, com.norlezo.graffiti.GraffitiActivity.class);
    second.onBackPressed();
    js.returnResult(second);
    assertEquals("E_ACTION_CANCELLED", cancelled.code);
  }
}
