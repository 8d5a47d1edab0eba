package com.syvavio.android.sva2.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.ConfigLoader;
import com.syvavio.android.sva2.app.FirmwareManager;
import com.syvavio.android.sva2.ui.MainActivity;
import com.syvavio.android.sva2.ui.setting.inbox.InboxManager;
import com.syvavio.android.sva2.ui.setting.inbox.InboxMessageHolder;
import com.syvavio.sat.notification.Notification;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code NotificationMessageReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

  private final static Logger logger = LoggerFactory.getLogger(GcmIntentService.class);
  private final int notificationShowTime = 8000;
  /**
   * Maps deviceMac to notificationId. Static: the service is made anew for each message it
   * handles, and the ids must outlive it.
   */
  private static Map<String, Integer> notificationIdMap = new HashMap<String, Integer>();

  public GcmIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

    // The getMessageType() intent parameter must be the intent you received in
    // your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);
    // Read data.
    String deviceName = intent.getStringExtra("devicename");
    String deviceUid = intent.getStringExtra("deviceuid");
    String deviceMac = intent.getStringExtra("devicemac");
    String user = intent.getStringExtra("user");
    String openid = intent.getStringExtra("openid");
    String cmd = intent.getStringExtra("cmd");
    String msg = intent.getStringExtra("msg");

    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
      logger.debug("Send error: " + extras.toString());
    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
      logger.debug("Deleted messages on server: " + extras.toString());
    } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
      // Only real data messages produce a notification; send errors and deleted-message notices
      // are just logged.
      Notification notification = new Notification(deviceName, deviceUid, deviceMac, user, openid, cmd, msg);
      createNotification(notification);
    }

    // Release the wake lock provided by the WakefulBroadcastReceiver.
    NotificationMessageReceiver.completeWakefulIntent(intent);
  }

  private void createNotification(Notification notification) {
    int notificationId = getNotificationId(notification.deviceMac);
    if (notificationId == -1) {
      logger.warn("Fail to create notification.");
      return;
    }
    // For SMSG and OEMB, and any other type, the raw message text is shown and contentIntent stays
    // null, so tapping the notification opens nothing.
    String information = notification.msg;

    Intent intent = new Intent();
    PendingIntent contentIntent = null;
    Context context = this.getApplicationContext();

    InboxManager inboxManager = InboxManager.getInstance();

    /*
     * Switch: Fill in the information below (include intent & param / content)
     * by notification type
     */
    switch (notification.notificationType) {
    case DVEV:
      information = String.format(context.getString(R.string.event_from), notification.deviceName);
      intent = new Intent(context, MainActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("deviceName", notification.deviceName);
      bundle.putString("MainActivity.Args.Uid", notification.deviceUid);
      bundle.putString("deviceMac", notification.deviceMac);
      bundle.putString("user", notification.user);
      bundle.putString("openid", notification.openid);
      intent.putExtras(bundle);

      // The stack builder object will contain an artificial back stack for
      // the started Activity. This ensures that navigating backward from the
      // Activity leads out of your application to the Home screen.
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
      // Adds the back stack for the Intent (but not the Intent itself)
      stackBuilder.addParentStack(MainActivity.class);
      // Adds the Intent that starts the Activity to the top of the stack
      stackBuilder.addNextIntent(intent);
      // Request code 0 with FLAG_UPDATE_CURRENT makes every device event share one PendingIntent,
      // whose extras are replaced by the latest event.
      contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
      
      // Show snack bar for the device event
      Intent snackbarIntent = new Intent("notification.action.snackbar");
      snackbarIntent.addCategory("notification.intent.catagory.dvev.show");
      snackbarIntent.putExtra("notification.dvev.snackbar.action.param.uid", notification.deviceUid);
      // Tells the snackbar how long to stay visible, in milliseconds (8000 is eight seconds).
      snackbarIntent.putExtra("notification.dvev.snackbar.action.param.time", notificationShowTime);
      getApplicationContext().sendBroadcast(snackbarIntent);
      break;
    case INUP:
      information = String.format(context.getString(R.string.firmware_from), notification.deviceName);
      intent = new Intent(context, MainActivity.class);
      Bundle firmwareBundle = new Bundle();
      firmwareBundle.putString("MainActivity.Args.FirmwareUpdate.Uid", notification.deviceUid);
      intent.putExtras(firmwareBundle);

      TaskStackBuilder firmwareStackBuilder = TaskStackBuilder.create(context);
      // Adds the back stack for the Intent (but not the Intent itself)
      firmwareStackBuilder.addParentStack(MainActivity.class);
      // Adds the Intent that starts the Activity to the top of the stack
      firmwareStackBuilder.addNextIntent(intent);
      // This uses request code 0 as well, so it shares the PendingIntent slot with device events
      // and the last one built sets the extras.
      contentIntent = firmwareStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

      FirmwareManager firmwareManager = FirmwareManager.getInstance();
      firmwareManager.updateListWithNotification();
      inboxManager.receivedNewFirmware();
      break;
    case SMSG:
    case OEMB:
      InboxMessageHolder holder = InboxMessageHolder.getInstance();
      holder.updateInboxMessagesFromServer();
      break;
    }

    String title = context.getString(R.string.notice);
    // send out the notification
    issueNotification(title, information, contentIntent, notificationId);
  }

  private int getNotificationId(String deviceMac) {
    int id = -1;
    // A missing MAC yields -1, and createNotification then drops the message without posting.
    if (deviceMac == null) {
      return id;
    }

    // Synchronized so two MACs arriving at the same time cannot read the same size and share an
    // id.
    synchronized (notificationIdMap) {
      if (notificationIdMap.containsKey(deviceMac)) {
        id = notificationIdMap.get(deviceMac);
      } else {
        // Ids are handed out in order of first sight, so the first MAC gets 0, the next 1.
        // Repeated events from one device reuse its id and replace its earlier notification
        // instead of stacking.
        id = notificationIdMap.size();
        notificationIdMap.put(deviceMac, id);
      }
    }

    return id;
  }

  private void issueNotification(String title, String content, PendingIntent contentIntent, int notifyId) {
    logger.info("You've got an notification. {}", content);

    // Post notification of received message.
    NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
    builder.setContentTitle(title);
    builder.setContentText(content);
    builder.setSmallIcon(R.drawable.ic_launcher);
    builder.setAutoCancel(true);
    if (contentIntent != null) {
      builder.setContentIntent(contentIntent);
    }

    // set notification sound
    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    // The VHA build swaps the default notification tone for the bundled doorbell sound.
    boolean isVHA = ConfigLoader.getInstance().getBoolean("app.VHA");
    if (isVHA) {
      soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.doorbell);
    }
    builder.setSound(soundUri);

    // Posting with an id already in use replaces that notification.
    mgr.notify(notifyId, builder.build());
  }
}
