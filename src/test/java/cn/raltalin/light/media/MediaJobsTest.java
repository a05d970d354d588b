/*
 * Drives the Media JS module under Robolectric and checks the results it reports for each mode:
 * capture, pick, file and crop. Each test calls "Media", then acts as the launched activity
 * (camera, recorder, picker, cropper or document picker) by answering its result intent. It then
 * reads the "media-select-end" events the module emits. A selection yields one event per item
 * followed by a closing event whose result is null. The event list is never cleared during a test,
 * so indices count every selection made since the test began. Location comes from a simulated
 * LocationManager fix, with place names from the GeocoderAnswers shadow.
 */
package cn.raltalin.light.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.norlezo.GeocoderAnswers;
import com.norlezo.JsSide;
import com.norlezo.TestFiles;
import com.norlezo.VideoFrames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoFrames.class, GeocoderAnswers.class})
public class MediaJobsTest {
  // The Robolectric application, used for the content resolver, file directories and system
  // services.
  private final Context app = RuntimeEnvironment.getApplication();
  // Rebuilt by startApp before every test, so no events carry over between tests.
  private JsSide js;

  @Before
  public void startApp() {
    // Granted before the JS side starts, so the capture, location and pick paths run without any
    // runtime permission request to answer.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    js = JsSide.start();
    // "ready" opens the event channel. As UtilJobsTest shows, events emitted before it are held
    // back, so without this call the events these tests wait on would stay queued.
    js.call("EventSender", "ready");
  }

  private Intent requested() {
    // Removes the request from the started-for-result queue. A second call therefore returns the
    // next request, as in the crop-after-capture flow where the crop request follows the camera
    // one.
    return shadowOf(js.activity()).getNextStartedActivityForResult().intent;
  }

  private void answer(Intent request, int code, Intent data) {
    // Delivers the result the way the launched app would. The main looper is then idled so the
    // module's result handling and event emission finish before any assertion.
    shadowOf(js.activity()).receiveResult(request, code, data);
    JsSide.idle();
  }

  /** The results of the media-select-end events, the empty closing one included. */
  @SuppressWarnings("unchecked")
  private List<Object> ends(int count) throws InterruptedException {
    // Waits for at least count events but returns all of them, so callers index from the first
    // selection of the test.
    JsSide.waitFor(() -> js.events("media-select-end").size() >= count);
    List<Object> results = new java.util.ArrayList<>();
    for (JsSide.Event event : js.events("media-select-end")) {
      // Only the "result" entry of each event's data is kept; for the closing event it is null.
      results.add(((Map<String, Object>) event.data).get("result"));
    }
    return results;
  }

  /** Plays the camera app: a 2000x1000 JPEG written where the capture intent asks. */
  private void shoot(Intent camera) throws Exception {
    // The 2:1 frame lets callers check scaling: with "size" 500 the photo must come back as
    // 500x250.
    Bitmap shot = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
    // Written to the URI the capture intent names in EXTRA_OUTPUT, which is where the module looks
    // for the shot; the result intent at the end carries no data.
    try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
      shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    answer(camera, Activity.RESULT_OK, null);
  }

  /** The device's fix from the provider, and what the geocoding service says of the place. */
  private void standAt(String provider, double latitude, double longitude, String city, String address) {
    Location fix = new Location(provider);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setTime(System.currentTimeMillis());
    // Feeds the fix to the shadowed LocationManager for the named provider, so the module's lookup
    // through that provider returns these coordinates.
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    // Registers what the geocoder shadow answers for these coordinates.
    GeocoderAnswers.here(latitude, longitude, city, address);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void captureWithGMapLocatesThroughTheDeviceThenAnswersFromTheCache() throws Exception {
    standAt(LocationManager.NETWORK_PROVIDER, 30.25, 120.16, "Hangzhou", "2 Lake Road");
    Map<String, Object> options = Map.of("action", "capture", "type", "image", "location", true, "map", "GMap");
    js.call("Media", "show", options);
    shoot(requested());
    // The geocoder now gives a different place for the same spot. Because index 2 must still read
    // "2 Lake Road", the second capture has to take its place from the cache rather than geocode
    // again.
    GeocoderAnswers.here(30.25, 120.16, "Elsewhere", "3 Other Road");
    js.call("Media", "show", options);
    shoot(requested());
    // Two captures, each a photo event plus a closing null: photos at 0 and 2, closings at 1 and
    // 3.
    List<Object> ends = ends(4);
    assertEquals("Hangzhou", ((Map<String, Object>) ends.get(0)).get("city"));
    assertEquals(30.25, ((Map<String, Object>) ends.get(0)).get("lat"));
    assertEquals("2 Lake Road", ((Map<String, Object>) ends.get(2)).get("address"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void captureWithGMapAndNoGeocodingServiceGivesThePhotoWithoutACity() throws Exception {
    standAt(LocationManager.NETWORK_PROVIDER, 30.25, 120.16, "Hangzhou", "2 Lake Road");
    // A static flag on the shadow, so the finally block resets it; otherwise later tests in the
    // same JVM would find the geocoder offline.
    GeocoderAnswers.offline = true;
    try {
      js.call("Media", "show", Map.of("action", "capture", "type", "image", "location", true, "map", "GMap"));
      shoot(requested());
      Map<String, Object> photo = (Map<String, Object>) ends(2).get(0);
      assertEquals("image", photo.get("type"));
      // With GMap and no geocoder, the key is absent altogether, unlike the AMap case below, which
      // gives empty strings.
      assertTrue(!photo.containsKey("city"));
    } finally {
      GeocoderAnswers.offline = false;
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  public void captureWithAMapWhereTheGeocoderKnowsNothingGivesThePhotoWithAnEmptyCity() throws Exception {
    standAt(LocationManager.GPS_PROVIDER, 30.66, 104.06, "Chengdu", "4 River Road");
    GeocoderAnswers.here(0, 0, "Nowhere", "");
    js.call("Media", "show", Map.of("action", "capture", "type", "image", "location", true, "map", "AMap"));
    Intent camera = requested();
    // Waits until the location lookup has stored "city" in MemoryCache before answering the
    // camera, so the photo result can draw on it.
    JsSide.waitFor(() -> cn.raltalin.light.util.MemoryCache.Companion.get("city", app) != null);
    shoot(camera);
    Map<String, Object> photo = (Map<String, Object>) ends(2).get(0);
    // An empty string here, where the GMap offline case leaves the key out.
    assertEquals("", photo.get("city"));
    assertEquals("", photo.get("address"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void captureImageIsResizedLocatedAndSaved() throws Exception {
    standAt(LocationManager.GPS_PROVIDER, 31.2, 121.5, "Shanghai", "1 Bund Road");

    js.call("Media", "show", Map.of("action", "capture", "type", "image", "location", true, "map", "AMap",
        "size", 500, "saveAsset", true));
    Intent camera = requested();
    // The default camera path launches the system capture action rather than one of the app's own
    // camera activities.
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // As in the AMap test above, the cached city must exist before the shot is answered.
    JsSide.waitFor(() -> cn.raltalin.light.util.MemoryCache.Companion.get("city", app) != null);
    shoot(camera);

    List<Object> ends = ends(2);
    // Exactly two events: the photo and the closing null.
    assertEquals(2, ends.size());
    Map<String, Object> photo = (Map<String, Object>) ends.get(0);
    assertEquals("image", photo.get("type"));
    // 2000x1000 scaled to a width of 500 gives 500x250, keeping the 2:1 ratio.
    assertEquals(500.0, ((Number) photo.get("width")).doubleValue(), 0);
    assertEquals(250.0, ((Number) photo.get("height")).doubleValue(), 0);
    assertEquals("Shanghai", photo.get("city"));
    assertEquals("1 Bund Road", photo.get("address"));
    // Decoding the file checks that the stored image itself was resized, not only the reported
    // dimensions.
    assertEquals(500, BitmapFactory.decodeFile((String) photo.get("path")).getWidth());
    assertEquals(null, ends.get(1));
    // saveAsset leaves exactly one copy in the external "ShotEyes" folder.
    assertEquals(1, new File(app.getExternalFilesDir(null), "ShotEyes").list().length);

    // located with the default map when none is named
    js.call("Media", "show", Map.of("action", "capture", "type", "image", "location", true));
    // Answered without writing a photo; the test only counts that a third event arrives.
    answer(requested(), Activity.RESULT_OK, null);
    assertEquals(3, ends(3).size());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void captureVideoOpensTheRecorderAndGivesPathAndThumbnail() throws Exception {
    TestFiles.camera(app);
    js.call("Media", "show", Map.of("action", "capture", "type", "video", "duration", 15));
    // Peeked, not popped, so requested() further down still returns this same request when the
    // recorder's result is delivered.
    Intent request = shadowOf(js.activity()).peekNextStartedActivityForResult().intent;
    assertEquals(15, request.getIntExtra("duration", 0));
    // The recorder is built from the real request only to check its starting controls; its result
    // is supplied by hand below.
    VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, request).setup().get();
    // before recording: Record and Switch, no Stop and no running time
    assertTrue(recorder.findViewById(R.id.start).isShown() && !recorder.findViewById(R.id.stop).isShown());
    assertTrue(!recorder.findViewById(R.id.chronometer).isShown() && !recorder.findViewById(R.id.chronometerImage).isShown());
    File clip = TestFiles.video(app.getExternalFilesDir("Movies"), "v.mp4");
    // The recorder hands its file back in the "path" extra, and the module reports that path
    // unchanged.
    answer(requested(), Activity.RESULT_OK, new Intent().putExtra("path", clip.getAbsolutePath()));
    Map<String, Object> video = (Map<String, Object>) ends(2).get(0);
    assertEquals(clip.getAbsolutePath(), video.get("path"));
    assertEquals("video", video.get("type"));
    // A thumbnail is made from the video's frame, and the decoded bitmap is 64 px wide.
    assertEquals(64, BitmapFactory.decodeFile((String) video.get("thumbnail")).getWidth());

    // "cameraType" "custom" starts the app's own camera, which is told where to write through a
    // "filePath" extra ending in .jpeg.
    js.call("Media", "show", Map.of("action", "capture", "type", "image", "cameraType", "custom"));
    Intent custom = shadowOf(js.activity()).peekNextStartedActivityForResult().intent;
    assertTrue(custom.getStringExtra("filePath").endsWith(".jpeg"));
    CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, custom).setup().get();
    // before a shot: Cancel, Shoot and Switch over the camera, no preview, Save or Retake
    assertTrue(camera.findViewById(R.id.cameraCapture).isShown() && camera.findViewById(R.id.cameraCancel).isShown());
    assertTrue(!camera.findViewById(R.id.cameraSave).isShown() && !camera.findViewById(R.id.cameraRevert).isShown()
        && !camera.findViewById(R.id.cameraPreview).isShown());
  }

  private Uri document(String name, long size) throws Exception {
    // setLength makes a file of the exact size without writing its bytes. Serving it through the
    // FileProvider makes the module read a content URI, as it would from a real picker.
    File file = new File(app.getFilesDir(), name);
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      out.setLength(size);
    }
    return FileProvider.getUriForFile(app, "com.norlezo.provider", file);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void filesAreCopiedAndReportedUnlessOver25Mb() throws Exception {
    js.call("Media", "show", Map.of("action", "file"));
    Intent picker = requested();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    // A single pick comes back as the intent's data URI.
    answer(picker, Activity.RESULT_OK, new Intent().setData(document("a.pdf", 1000)));
    Map<String, Object> one = (Map<String, Object>) ends(2).get(0);
    assertEquals("a.pdf", one.get("name"));
    // The size arrives as a double because results pass through the JS bridge as numbers.
    assertEquals(1000.0, one.get("fileSize"));
    assertEquals(1000, new File((String) one.get("path")).length());

    js.call("Media", "show", Map.of("action", "file"));
    Intent two = new Intent();
    // A multiple pick comes back as ClipData, one item per document.
    ClipData clip = ClipData.newRawUri("docs", document("b.v2.docx", 2000));
    // 26214401 is 25 * 1024 * 1024 + 1, one byte over the limit: this file is reported by name but
    // never copied, so it has no path.
    clip.addItem(new ClipData.Item(document("big.pdf", 26214401)));
    two.setClipData(clip);
    answer(requested(), Activity.RESULT_OK, two);
    // Indices 0 and 1 belong to the first pick; 2 and 3 are the two documents, and 4 is the
    // closing null.
    List<Object> ends = ends(5);
    assertEquals(2000.0, ((Map<String, Object>) ends.get(2)).get("fileSize"));
    // The copy keeps only the last extension of "b.v2.docx".
    assertTrue(((String) ((Map<String, Object>) ends.get(2)).get("path")).endsWith(".docx"));
    Map<String, Object> big = (Map<String, Object>) ends.get(3);
    assertEquals("big.pdf", big.get("name"));
    assertTrue(!big.containsKey("path"));
    assertEquals(null, ends.get(4));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void cropOpensUCropAndGivesTheCroppedPath() throws Exception {
    File photo = TestFiles.jpeg(app.getExternalFilesDir("Pictures"), "c.jpg", 800, 600, android.graphics.Color.RED);
    // The crop call settles at once; the cropped result arrives later as a media-select-end event.
    assertTrue(js.call("Media", "crop", Map.of("path", photo.getAbsolutePath(), "width", 300, "height", 200)).isDone());
    Intent request = shadowOf(js.activity()).peekNextStartedActivityForResult().intent;
    assertEquals(com.yalantis.ucrop.UCropActivity.class.getName(), request.getComponent().getClassName());
    // Starting the uCrop activity from the request checks that the intent is enough for it to
    // start.
    Robolectric.buildActivity(com.yalantis.ucrop.UCropActivity.class, request).setup();
    Uri output = request.getParcelableExtra(com.yalantis.ucrop.UCrop.EXTRA_OUTPUT_URI);
    // requested() pops the same request that was peeked above, and answers it with the output URI
    // that the module chose itself.
    answer(requested(), Activity.RESULT_OK, new Intent().putExtra(com.yalantis.ucrop.UCrop.EXTRA_OUTPUT_URI, output));
    Map<String, Object> cropped = (Map<String, Object>) ends(2).get(0);
    assertEquals(output.getPath(), cropped.get("path"));

    js.call("Media", "show", Map.of("action", "capture", "type", "image", "cropping", true));
    shoot(requested());
    // After the shot is answered, the module starts a crop of the captured photo; this pops that
    // second request.
    Intent cropAfterCapture = requested();
    Uri capturedCrop = cropAfterCapture.getParcelableExtra(com.yalantis.ucrop.UCrop.EXTRA_OUTPUT_URI);
    answer(cropAfterCapture, Activity.RESULT_OK, new Intent().putExtra(com.yalantis.ucrop.UCrop.EXTRA_OUTPUT_URI, capturedCrop));
    // Events 0 and 1 come from the first crop, so index 2 is the captured-and-cropped image.
    Map<String, Object> capturedAndCropped = (Map<String, Object>) ends(4).get(2);
    assertEquals(capturedCrop.getPath(), capturedAndCropped.get("path"));
    assertEquals("image", capturedAndCropped.get("type"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void pickOfAPhotoTakenWhereTheGeocoderKnowsNothingGivesNoCity() throws Exception {
    com.norlezo.MediaStoreRows store = com.norlezo.MediaStoreRows.install();
    // The EXIF position written below has no geocoder answer registered, so the lookup finds no
    // place.
    File photo = TestFiles.jpeg(new File(app.getExternalFilesDir(null), "DCIM"), "sea.jpg", 400, 300, android.graphics.Color.RED);
    androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(photo.getAbsolutePath());
    exif.setLatLong(10.0, 150.0);
    exif.saveAttributes();
    // Rows added to the installed store are what the picker grid lists, as the wait for one item
    // below confirms.
    store.add(photo, "image/jpeg", 0, System.currentTimeMillis() / 1000);
    js.call("Media", "show", Map.of("action", "pick", "type", "image", "map", "GMap"));
    Intent request = shadowOf(js.activity()).peekNextStartedActivityForResult().intent;
    Activity picker = Robolectric.buildActivity(cn.raltalin.light.media.picker.PickerActivity.class, request).setup().get();
    androidx.recyclerview.widget.RecyclerView grid = picker.findViewById(R.id.recyclerImageView);
    JsSide.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
    // Laying out the picker creates the view holders that findViewHolderForAdapterPosition needs.
    JsSide.layout(picker);
    grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pickerSelectView).performClick();
    JsSide.idle();
    picker.findViewById(R.id.pickerFinish).performClick();
    // Passes the picker's result back to the JS side's activity, which then emits the events.
    js.returnResult(picker);
    Map<String, Object> picked = (Map<String, Object>) ends(2).get(0);
    assertEquals("", picked.get("city"));
    // No "size" was given, so the width stays at the source's 400.
    assertEquals(400.0, ((Number) picked.get("width")).doubleValue(), 0);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void pickKeepsTheRulesThenCopiesLocatesCompressesAndCountsMissingFiles() throws Exception {
    com.norlezo.MediaStoreRows store = com.norlezo.MediaStoreRows.install();
    GeocoderAnswers.here(31.2, 121.5, "Shanghai", "1 Bund Road");
    File dcim = new File(app.getExternalFilesDir(null), "DCIM");
    // Rows get decreasing timestamps, and the grid positions 0 to 3 used below match the order
    // they are added.
    long now = System.currentTimeMillis() / 1000;
    File photo = TestFiles.jpeg(dcim, "p.jpg", 1600, 1200, android.graphics.Color.RED);
    androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(photo.getAbsolutePath());
    exif.setLatLong(31.2, 121.5);
    exif.saveAttributes();
    store.add(photo, "image/jpeg", 0, now);
    store.add(TestFiles.video(dcim, "v.mp4"), "video/mp4", 1000, now - 1);
    // A row whose file does not exist; it is still listed and selectable, but is dropped from the
    // result and counted in "media-not-exists".
    store.add(new File(dcim, "gone.jpg"), "image/jpeg", 0, now - 2);
    store.add(TestFiles.jpeg(dcim, "more.jpg", 100, 100, android.graphics.Color.BLUE), "image/jpeg", 0, now - 3);

    // maxCount 3 limits the selection. "size" 800 scales the 1600x1200 photo to a width of 800,
    // and maxSize is 0.
    js.call("Media", "show", Map.of("action", "pick", "type", "*", "multiple", true, "maxCount", 3, "map", "GMap",
        "size", 800, "maxSize", 0));
    Intent request = shadowOf(js.activity()).peekNextStartedActivityForResult().intent;
    Activity picker = Robolectric.buildActivity(cn.raltalin.light.media.picker.PickerActivity.class, request).setup().get();
    androidx.recyclerview.widget.RecyclerView grid = picker.findViewById(R.id.recyclerImageView);
    JsSide.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4);
    JsSide.layout(picker);
    android.widget.TextView length = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pickerTextView);
    // Waits until the video cell has its duration text before the clicks.
    JsSide.waitFor(() -> length.getText().length() > 0);
    for (int position = 0; position < 4; position++) {
      grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.pickerSelectView).performClick();
      JsSide.idle();
    }
    // The fourth click goes over maxCount: a toast is shown and the count stays at 3.
    assertTrue(org.robolectric.shadows.ShadowToast.shownToastCount() > 0);
    assertEquals("3", ((android.widget.TextView) picker.findViewById(R.id.pickerSelectCount)).getText().toString());
    // the type badge on the video only; selected items dimmed
    android.view.View photoItem = grid.findViewHolderForAdapterPosition(0).itemView;
    assertTrue(!photoItem.findViewById(R.id.pickerImageType).isShown());
    assertTrue(grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pickerImageType).isShown());
    assertTrue(photoItem.findViewById(R.id.pickerAlphaView).isShown() && photoItem.findViewById(R.id.pickerAlphaView).getAlpha() > 0);
    grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pickerImageView).performClick();
    Intent preview = shadowOf(picker).getNextStartedActivityForResult().intent;
    // The viewer pages through all four items, and shares the picker's selection count.
    Activity viewer = Robolectric.buildActivity(cn.raltalin.light.media.viewer.MediaViewerActivity.class, preview).setup().get();
    assertEquals(4, ((androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.pagerView)).getAdapter().getCount());
    assertEquals("3", ((android.widget.TextView) viewer.findViewById(R.id.pickerSelectCount)).getText().toString());
    viewer.findViewById(R.id.pickerFinish).performClick();
    // Robolectric does not pass results between activities, so the viewer's result code is
    // delivered to the picker by hand.
    shadowOf(picker).receiveResult(preview, shadowOf(viewer).getResultCode(), null);
    js.returnResult(picker);

    List<Object> ends = ends(3);
    // Only one start event across picker, viewer and result, however many items are chosen.
    assertEquals(1, js.events("media-select-start").size());
    Map<String, Object> image = (Map<String, Object>) ends.get(0);
    assertEquals(800.0, ((Number) image.get("width")).doubleValue(), 0);
    assertEquals("Shanghai", image.get("city"));
    assertEquals("1 Bund Road", image.get("address"));
    Map<String, Object> video = (Map<String, Object>) ends.get(1);
    // Picked videos are copied into a "Videos" folder.
    assertTrue(new File((String) video.get("path")).getParentFile().getName().equals("Videos"));
    assertEquals(48, BitmapFactory.decodeFile((String) video.get("thumbnail")).getHeight());
    // Three selected, but the missing file is skipped, so the closing null is at index 2.
    assertEquals(null, ends.get(2));
    List<Object> errors = new java.util.ArrayList<>();
    for (JsSide.Event event : js.events("media-select-error")) {
      errors.add(event.data);
    }
    // Errors arrive in this order, and the missing-file count is sent as the string "1".
    assertEquals(List.of(Map.of("type", "media-convert-large-video"), Map.of("type", "media-not-exists", "count", "1")), errors);
  }
}
