/*
 * Checks the AliPush JS module and the push receivers. Consent through Util.agreePrivacy starts
 * push set-up, after which bind and unbind calls echo their values. Broadcast messages become JS
 * events, with "summary" mapped to "body" and the "extraMap" JSON parsed into "params". The notice
 * popup starts MainActivity on the page it names.
 */
package cn.raltalin.light.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.norlezo.JsSide;
import com.norlezo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void bindingsAfterConsent() {
    JsSide js = JsSide.start();
    // Consent is what registers the push service and creates the "com.norlezo" notification
    // channel checked next.
    js.call("Util", "agreePrivacy", "TrainingPreferences");
    assertNotNull(PushServiceFactory.getCloudPushService().getDeviceId());
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("com.norlezo"));
    assertEquals(true, js.call("AliPush", "bindAccount", "u1").value);
    assertEquals("t1", js.call("AliPush", "bindTag", "t1").value);
    assertEquals("t1", js.call("AliPush", "unbindTag", "t1").value);
    assertEquals(true, js.call("AliPush", "unbindAccount").value);
  }

  @Test
  public void pushBroadcastsReachTheManifestsReceiverAndJs() {
    JsSide js = JsSide.start();
    js.call("EventSender", "ready");
    // Sent as a broadcast, so it reaches the receiver the manifest declares; idle() lets the
    // delivery run.
    app.sendBroadcast(new Intent(MessageReceiver.ACTION_RECEIVE)
        .putExtra("type", "notification").putExtra("title", "Sale").putExtra("summary", "50% off")
        .putExtra("extraMap", "{\"page\":\"home\"}"));
    JsSide.idle();
    assertEquals(Map.of("title", "Sale", "body", "50% off", "params", Map.of("page", "home")),
        js.events("alipush-received-message").get(0).data);

    app.sendBroadcast(new Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED)
        .putExtra("title", "Sale").putExtra("summary", "50% off").putExtra("extraMap", "not json"));
    JsSide.idle();
    assertEquals(Map.of("title", "Sale", "body", "50% off", "params", Map.of()),
        js.events("alipush-opened-message").get(0).data);
  }

  @Test
  public void popupOpensTheAppOnItsPage() {
    JsSide js = JsSide.start();
    js.call("EventSender", "ready");
    NoticePopupActivity popup = Robolectric.buildActivity(NoticePopupActivity.class, new Intent()
        .putExtra("title", "Task").putExtra("summary", "due").putExtra("page", "tasks").putExtra("options", "{\"id\":3}"))
        .setup().get();
    Intent main = shadowOf(popup).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertEquals("tasks", main.getStringExtra("page"));
    assertEquals("{\"id\":3}", main.getStringExtra("options"));
    assertTrue(popup.isFinishing());
    assertEquals(Map.of("page", "tasks", "options", "{\"id\":3}"),
        ((Map<?, ?>) js.events("alipush-opened-message").get(0).data).get("params"));
  }
}
