/*
 * Robolectric tests that drive MediaPickerModule from the JS side through JsSide and check what
 * its calls settle with. Picker tests first fill a fake media store through MediaStoreRows. They
 * then open the screen from the intent the main activity started, tap cells in the grid, and press
 * done. Camera tests answer the started capture and recording intents by hand. With the
 * VideoFrames shadow, video thumbnails and the frames of real files come from ffmpeg. Later tests
 * check the preview pager, image size lookup, and the resize and stamp helper of MediaManager.
 */
package com.norlezo.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlezo.JsSide;
import com.norlezo.MediaStoreRows;
import com.norlezo.R;
import com.norlezo.TestFiles;
import com.norlezo.VideoFrames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoFrames.class)
public class MediaPickerJobsTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void grant() {
    // Runs before each test, so the modules find storage and camera access already granted; the
    // permission test denies the camera again itself.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
  }

  /** Opens the screen that MainActivity started, as Android would. */
  private static <T extends Activity> T open(JsSide js, Class<T> type) {
    // peekNextStartedActivity leaves the intent queued, so a later getNextStartedActivityForResult
    // can still take it and answer it. The screen is built from that same intent, so its extras
    // reach the screen.
    Intent started = shadowOf(js.activity()).peekNextStartedActivity();
    assertEquals(type.getName(), started.getComponent().getClassName());
    T screen = Robolectric.buildActivity(type, started).setup().get();
    JsSide.idle();
    return screen;
  }

  private static void tap(RecyclerView grid, int position) {
    // Clicks the select_tap view inside the cell rather than the cell itself.
    // findViewHolderForAdapterPosition is null for a position that is not laid out, which is why
    // the tests call JsSide.layout before tapping.
    grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.select_tap).performClick();
    JsSide.idle();
  }

  @Test
  @SuppressWarnings("unchecked")
  public void pickShowsBucketsKeepsTheRulesAndResolvesPhotosThenVideos() throws Exception {
    MediaStoreRows store = MediaStoreRows.install();
    File camera = new File(app.getExternalFilesDir(null), "DCIM/Camera");
    File download = new File(app.getExternalFilesDir(null), "Download");
    // Store dates are in seconds. Each row is one second older than the one before, so the grid,
    // newest first, reads: big.jpg, the 1000 ms clip, the 100000 ms clip, small.jpg, d.jpg.
    long now = System.currentTimeMillis() / 1000;
    File clip = TestFiles.video(camera, "clip.mp4");
    store.add(TestFiles.jpeg(camera, "big.jpg", 2000, 1500, Color.RED), "image/jpeg", 0, now);
    // The same one-second file is added twice with different store durations. Only the 100000 ms
    // row sits at position 2 and trips the length limit, so the limit follows the store's duration
    // rather than the file's.
    store.add(clip, "video/mp4", 1000, now - 1);
    store.add(clip, "video/mp4", 100000, now - 2);
    store.add(TestFiles.jpeg(camera, "small.jpg", 400, 300, Color.GREEN), "image/jpeg", 0, now - 3);
    store.add(TestFiles.jpeg(download, "d.jpg", 300, 400, Color.BLUE), "image/jpeg", 0, now - 4);

    JsSide js = JsSide.start();
    JsSide.Settled picked = js.call("MediaPickerModule", "pick", 3, 3);
    PickerActivity picker = open(js, PickerActivity.class);
    RecyclerView grid = picker.findViewById(R.id.photo_list);
    RecyclerView folders = picker.findViewById(R.id.folder_list);
    JsSide.waitFor(() -> grid.getAdapter().getItemCount() > 0);
    assertEquals("选择照片和视频", picker.getSupportActionBar().getTitle().toString());
    // Both rows of the one clip appear as separate cells.
    assertEquals(5, grid.getAdapter().getItemCount());
    // a photo saved meanwhile: the store's change reloads the grid
    store.add(TestFiles.jpeg(download, "e.jpg", 300, 400, Color.BLUE), "image/jpeg", 0, now - 5);
    // No reload is triggered here; the test only waits for the store's change notice to reach the
    // grid.
    JsSide.waitFor(() -> grid.getAdapter().getItemCount() == 6);
    assertEquals(6, grid.getAdapter().getItemCount());
    // Four folder entries, although the files lie in only two folders.
    assertEquals(4, folders.getAdapter().getItemCount());
    JsSide.layout(picker);

    // Position 2 is the 100000 ms clip, which is 100 s, over the 30 s limit, so it is refused with
    // a toast.
    tap(grid, 2);
    assertEquals("只能选择长度30秒以内的视频", ShadowToast.getTextOfLatestToast());
    tap(grid, 0);
    tap(grid, 1);
    tap(grid, 3);
    tap(grid, 4);
    // Cells 0, 1 and 3 fill the three places, so tapping cell 4 is refused with the count toast,
    // and the button shows 3 of 3.
    assertEquals("最多只能选择3个图片或视频", ShadowToast.getTextOfLatestToast());
    assertEquals("选择(3/3)", ((TextView) picker.findViewById(R.id.btn_done)).getText().toString());

    picker.findViewById(R.id.btn_done).performClick();
    JsSide.waitFor(picker::isFinishing);
    // Hands the finished picker's result back to the activity that started it, which settles the
    // pending call.
    js.returnResult(picker);
    // The cells were picked as photo, video, photo, but the result lists photos first and videos
    // after.
    List<Map<String, Object>> files = (List<Map<String, Object>>) picked.await(5).value;
    assertEquals(3, files.size());
    // big.jpg is 2000x1500; its long side is cut to 1000, and 1500 × 1000 / 2000 gives a height of
    // 750.
    assertEquals(1000.0, files.get(0).get("width"));
    assertEquals(750.0, files.get(0).get("height"));
    // small.jpg is 400 wide, under the 1000 limit, so it keeps its size.
    assertEquals(400, BitmapFactory.decodeFile((String) files.get(1).get("path")).getWidth());
    // The video is passed on byte for byte, and its thumbnail is a 64-pixel-wide ffmpeg frame.
    assertEquals(clip.length(), new File((String) files.get(2).get("path")).length());
    assertEquals(64, BitmapFactory.decodeFile((String) files.get(2).get("thumbnail")).getWidth());

    JsSide.Settled cancelled = js.call("MediaPickerModule", "pick", 3, 3);
    PickerActivity again = open(js, PickerActivity.class);
    // Leaving with back and no selection rejects the call with the cancel code, not an empty list.
    again.onBackPressed();
    js.returnResult(again);
    assertEquals("E_ACTION_CANCELLED", cancelled.await(1).code);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void pickLeavesOutAVideoWithNoPicture() throws Exception {
    MediaStoreRows store = MediaStoreRows.install();
    File broken = new File(app.getExternalFilesDir(null), "broken.mp4");
    // Text bytes under a .mp4 name: ffmpeg cannot take a frame from the file, so the shadow
    // returns no thumbnail.
    java.nio.file.Files.write(broken.toPath(), "not a video".getBytes());
    // A store duration of 1000 ms keeps the file under the length limit, so the tap selects it.
    store.add(broken, "video/mp4", 1000, System.currentTimeMillis() / 1000);
    JsSide js = JsSide.start();
    JsSide.Settled picked = js.call("MediaPickerModule", "pick", 1, 3);
    PickerActivity picker = open(js, PickerActivity.class);
    RecyclerView grid = picker.findViewById(R.id.photo_list);
    JsSide.waitFor(() -> grid.getAdapter().getItemCount() > 0);
    JsSide.layout(picker);
    tap(grid, 0);
    picker.findViewById(R.id.btn_done).performClick();
    JsSide.waitFor(picker::isFinishing);
    js.returnResult(picker);
    // The selected video without a picture is dropped, and the call settles with an empty list
    // rather than failing.
    assertEquals(List.of(), picked.await(5).value);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void takePhotoAndVideoAreResolvedAndCopiedToTheGallery() throws Exception {
    JsSide js = JsSide.start();
    // a camera result for a call that the app, started anew meanwhile, no longer holds: ignored
    js.instanceManager().onActivityResult(js.activity(), MediaPickerModule.TAKE_IMAGE_REQ, Activity.RESULT_OK, null);
    JsSide.Settled photo = js.call("MediaPickerModule", "take", 1);
    // The capture intent names an output URI. The test writes the photo there, as a camera app
    // would, and then reports RESULT_OK.
    Intent capture = shadowOf(js.activity()).getNextStartedActivityForResult().intent;
    assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    // A 3000x2000 shot comes back as 1000 wide and 2000 × 1000 / 3000 = 666.67 high, cut to 666.
    android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(3000, 2000, android.graphics.Bitmap.Config.ARGB_8888);
    try (java.io.OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
      shot.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
    }
    shadowOf(js.activity()).receiveResult(capture, Activity.RESULT_OK, null);
    Map<String, Object> taken = ((List<Map<String, Object>>) photo.await(5).value).get(0);
    assertEquals(1000.0, taken.get("width"));
    assertEquals(666.0, taken.get("height"));
    File gallery = new File(app.getExternalFilesDir(null), "Training");
    // One copy of the photo is written to the Training folder under the external files dir.
    assertEquals(1, gallery.list().length);
    // The last broadcast carries the file: URI of that copy.
    List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    // the media scanner reads file: URIs
    assertEquals(Uri.fromFile(new File(gallery, gallery.list()[0])), broadcasts.get(broadcasts.size() - 1).getData());

    // A back camera is registered before the video take opens the recorder screen.
    TestFiles.camera(app);
    JsSide.Settled video = js.call("MediaPickerModule", "take", 2);
    cn.raltalin.light.media.VideoRecorderActivity recorder = open(js, cn.raltalin.light.media.VideoRecorderActivity.class);
    assertTrue(recorder.findViewById(cn.raltalin.light.media.R.id.start) != null);
    // The recorder is answered by hand: its result carries a "path" extra pointing to a real clip.
    Intent record = shadowOf(js.activity()).getNextStartedActivityForResult().intent;
    File clip = TestFiles.video(app.getExternalFilesDir("Movies"), "rec.mp4");
    shadowOf(js.activity()).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("path", clip.getAbsolutePath()));
    Map<String, Object> recorded = ((List<Map<String, Object>>) video.await(10).value).get(0);
    assertEquals(clip.getAbsolutePath(), recorded.get("path"));
    // The thumbnail is an ffmpeg frame of the 64x48 clip, so it is 48 high. The clip is also
    // copied to the gallery, which now holds two files.
    assertEquals(48, BitmapFactory.decodeFile((String) recorded.get("thumbnail")).getHeight());
    assertEquals(2, gallery.list().length);

    JsSide.Settled limited = js.call("MediaPickerModule", "takeWithDuration", 2, 5);
    Intent limitedRecord = shadowOf(js.activity()).getNextStartedActivityForResult().intent;
    // The second argument of takeWithDuration reaches the recorder as the "duration" extra.
    assertEquals(5, limitedRecord.getIntExtra("duration", 0));
    shadowOf(js.activity()).receiveResult(limitedRecord, Activity.RESULT_CANCELED, null);
    assertEquals("E_ACTION_CANCELLED", limited.await(1).code);
  }

  @Test
  public void takeWithoutTheCameraPermissionShowsItsDialog() {
    // Undoes the grant made before each test, for the camera only.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    JsSide js = JsSide.start();
    JsSide.Settled taken = js.call("MediaPickerModule", "take", 1);
    // The permission screen is started on the application, not the main activity. Its class is
    // resolved from the manifest, and it is built from that intent.
    Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    Activity dexter = Robolectric.buildActivity(declared(ask), ask).setup().get();
    JsSide.idle();
    org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
    // Every requested permission is answered as denied, in the same order as the request.
    int[] denied = new int[request.requestedPermissions.length];
    java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
    dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
    JsSide.idle();
    // The denial leads to the permission dialog, and the pending call is rejected with the
    // camera-permission code.
    android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("权限申请", shadowOf(dialog).getTitle().toString());
    assertEquals("E_CAMERA_PERMISSIONS_NOT_GRANTE", taken.code);
  }

  /** The activity class that the manifest declares for an intent. */
  @SuppressWarnings("unchecked")
  private static Class<? extends Activity> declared(Intent intent) {
    // Flags 0; a null answer means no declared activity handles the intent, and the test fails
    // there.
    android.content.pm.ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    assertTrue("declared: " + intent, found != null);
    try {
      return (Class<? extends Activity>) Class.forName(found.activityInfo.name);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void viewOpensThePreviewOnTheGivenItemAndSizeReadsTheImage() throws Exception {
    JsSide js = JsSide.start();
    File photo = TestFiles.jpeg(app.getExternalFilesDir("Pictures"), "p.jpg", 640, 480, Color.RED);
    // Two items with start index 1: the video item's path points to no file, and its thumbnail
    // reuses the photo.
    js.call("MediaPickerModule", "view", List.of(Map.of("type", "image", "path", photo.getAbsolutePath()),
        Map.of("type", "video", "path", "/none.mp4", "thumbnail", photo.getAbsolutePath())), 1);
    PreviewActivity preview = open(js, PreviewActivity.class);
    android.view.ViewGroup content = preview.findViewById(android.R.id.content);
    // The pager is the first child of the content view.
    androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) content.getChildAt(0);
    assertEquals(2, pager.getAdapter().getCount());
    assertEquals(1, pager.getCurrentItem());

    assertEquals(Map.of("width", 640.0, "height", 480.0), js.call("MediaPickerModule", "size", "file://" + photo.getAbsolutePath()).value);
    File text = new File(app.getFilesDir(), "notes.txt");
    java.nio.file.Files.writeString(text.toPath(), "not an image");
    // A file that does not decode as an image gives -1 for both sides rather than an error.
    assertEquals(Map.of("width", -1.0, "height", -1.0), js.call("MediaPickerModule", "size", text.getAbsolutePath()).value);
  }

  @Test
  public void resizeKeepsTheLongSideRotatesAndStampsTheTakenTime() throws Exception {
    File dir = app.getExternalFilesDir("Pictures");
    File small = TestFiles.jpeg(dir, "small.jpg", 800, 600, Color.BLACK);
    // 800x600 is already within 1000, so with these flags the result is a byte-identical copy with
    // no re-encode.
    com.norlezo.mediapicker.entity.RCTPhoto copied = MediaManager.resizeImageWithWatermark(app, small, 1000, false, true);
    // The bytes are compared as strings, so a failure shows where they differ.
    assertEquals(java.util.Arrays.toString(java.nio.file.Files.readAllBytes(small.toPath())),
        java.util.Arrays.toString(java.nio.file.Files.readAllBytes(copied.toFile().toPath())));

    File turned = TestFiles.jpeg(dir, "turned.jpg", 2000, 1000, Color.BLACK);
    androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(turned.getAbsolutePath());
    // The stored pixels are 2000x1000, and the EXIF tag says they must be turned 90°. The DATETIME
    // tag is the taken time that gets stamped.
    exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, String.valueOf(androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90));
    exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME, "2024:05:01 10:00:00");
    exif.saveAttributes();
    // The original file is removed. Turned upright, the image is 1000x2000, and the long side cut
    // to 1000 gives 500x1000.
    com.norlezo.mediapicker.entity.RCTPhoto stamped = MediaManager.resizeImageWithWatermark(app, turned, 1000, true, true);
    assertTrue(!turned.exists());
    android.graphics.Bitmap out = BitmapFactory.decodeFile(stamped.toFile().getAbsolutePath());
    assertEquals(500, out.getWidth());
    assertEquals(1000, out.getHeight());
    assertEquals(500.0, stamped.toWritableMap().getDouble("width"), 0);
    // The image is black, so a red value over 128 in rows 900 to 939 can only come from the stamp
    // near the bottom.
    assertTrue(brightest(out, 1000 - 60 - 40, 1000 - 60) > 128);
    File plain = TestFiles.jpeg(dir, "plain.jpg", 2000, 1000, Color.BLACK);
    // Without stamping, the 1000x500 result stays dark in every row; the bound of 40 allows for
    // JPEG noise.
    assertTrue(brightest(BitmapFactory.decodeFile(MediaManager.resizeImageWithWatermark(app, plain, 1000, false, false).toFile().getAbsolutePath()), 0, 500) < 40);
  }

  /**
   * Returns the highest red value across the given rows, from fromRow up to but not including
   * toRow, over the full width.
   */
  private static int brightest(android.graphics.Bitmap bitmap, int fromRow, int toRow) {
    int max = 0;
    for (int y = fromRow; y < toRow; y++) {
      for (int x = 0; x < bitmap.getWidth(); x++) {
        max = Math.max(max, Color.red(bitmap.getPixel(x, y)));
      }
    }
    return max;
  }
}
