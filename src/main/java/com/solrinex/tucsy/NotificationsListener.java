package com.solrinex.tucsy;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solrinex.tucsy.media.NowPlayingHelper;
import com.solrinex.tucsy.remoteviews.RemoteViewsReader;
import com.solrinex.tucsy.a5.actions.BitmapReflectionAction;
import com.solrinex.tucsy.a5.actions.KeyedValueAction;
import com.solrinex.tucsy.a5.actions.ViewAction;
import com.solrinex.tucsy.speech.ServiceHelper;
import com.solrinex.tucsy.speech.SpeechListener;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NotificationsListener extends NotificationListenerService {
  private static String logTag = "NotificationsService";
  private static boolean bound = false;
  private static NotificationsListener instance = null;
  private CommandReceiver commandReceiver;
  private KeyguardManager.KeyguardLock keyguardLock = null;
  String lastTitle = "";
  String lastTicker = "";
  String lastText = "";

  private static void resetComponentState(Context context)
  {
    PackageManager pm = context.getPackageManager();
    pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), NotificationsListener.class.getCanonicalName()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), NotificationsListener.class.getCanonicalName()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
  }

  static String getLogTag()
  {
    return logTag;
  }
  public static boolean isListenerBound() { return bound; }

  public static String getNotificationText(StatusBarNotification sbnn) {
    Bundle extras = getExtrasBundle(sbnn);

    if (extras == null)
      return String.valueOf(sbnn.getNotification().tickerText);

    StringBuilder txt = new StringBuilder(255);

    CharSequence extra_text = extras.getCharSequence(Notification.EXTRA_TEXT);
    CharSequence extra_textlines = extras.getCharSequence(Notification.EXTRA_TEXT_LINES);
    CharSequence extra_subtext = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);

    if (extra_text != null) {
      txt.append(extra_text).append('\n');
    }
    if (extra_textlines != null) {
      txt.append(extra_textlines).append('\n');
    }
    if (extra_subtext != null) {
      txt.append(extra_subtext).append('\n');
    }
    if (txt.toString().isEmpty())
      return "new notification";

    return txt.toString();
  }

  public static String getFullText(StatusBarNotification sbnn) {
    StringBuilder txt = new StringBuilder(255);
    Bundle extras = sbnn.getNotification().extras;
    CharSequence extra_text=null, extra_textlines=null, extra_subtext=null;

    try {
      CharSequence extra_bigtext = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);

      try {
        return extra_bigtext.toString();
      }
      catch (Throwable e1) {
        // ignore
      }
    }
    catch (Throwable e2) {
      // ignore
    }

    try {
      extra_text = extras.getCharSequence(Notification.EXTRA_TEXT);
    }
    catch (Throwable e3) {
      // ignore
    }

    if (extras.get(Notification.EXTRA_TEXT_LINES) instanceof CharSequence)
      extra_textlines = extras.getCharSequence(Notification.EXTRA_TEXT_LINES);
    else
    {
      CharSequence[] extra_lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
      if (extra_lines != null)
      {
        StringBuilder sb = new StringBuilder(255);
        for (CharSequence c : extra_lines)
        {
          if (sb.length() > 0)
            sb.append("\n");
          sb.append(c);
        }

        extra_textlines = sb.subSequence(0, sb.length());
      }
    }

    extra_subtext = extras.getCharSequence(Notification.EXTRA_SUB_TEXT, "");

    if (extra_text != null) {
      if (txt.length() > 0)
        txt.append('\n');
      txt.append(extra_text);
    }
    if (extra_textlines != null) {
      if (txt.length() > 0)
        txt.append('\n');
      txt.append(extra_textlines);
    }
    if (extra_subtext != null) {
      if (txt.length() > 0)
        txt.append('\n');
      txt.append(extra_subtext);
    }
    if (txt.toString().isEmpty())
      return getNotificationText(sbnn);

    return txt.toString();
  }

  private String getAppLabel(StatusBarNotification sbnn) {
    String title = "";
    final PackageManager packageManager = getApplicationContext().getPackageManager();
    ApplicationInfo info = null;
    try {
      info = packageManager.getApplicationInfo(sbnn.getPackageName(), 0);
    } catch (final PackageManager.NameNotFoundException e) {
      info = null;
    }

    if (info != null)
      title = packageManager.getApplicationLabel(info).toString();
    return title;
  }

  private static Bundle getExtrasBundle(StatusBarNotification sbnn)
  {
    try {
      Notification notification = sbnn.getNotification();

        Field mExtras = notification.getClass().getField("extras");

      return (Bundle) mExtras.get(notification);
    } catch (IllegalAccessException | NoSuchFieldException e1) {
    }

    return null;
  }

  private String getTickerText(StatusBarNotification sbnn) {
    if (sbnn.getNotification().tickerText == null)
      return "";
    return sbnn.getNotification().tickerText.toString();
  }

  public String getTitle(StatusBarNotification sbnn) {
    Bundle extras = sbnn.getNotification().extras;
    CharSequence extra_title = extras.getCharSequence(Notification.EXTRA_TITLE);
    CharSequence extra_bigtitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);

    if (extra_title != null)
    {
      if (extra_bigtitle != null)
        return String.valueOf(extra_bigtitle);
      return String.valueOf(extra_title);
    }

    if (extra_bigtitle != null) {
      return String.valueOf(extra_bigtitle);
    }

    return getNotificationLabel(sbnn);
  }


boolean shouldIgnore(StatusBarNotification sbnn)
  {
    String packageName = sbnn.getPackageName();
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    Set<String> enabledPackages = ApplicationFilterFragment.loadEnabledPackages(sharedPrefs);
    String category = getCategoryForPackage(packageName);
    boolean showOngoing = sharedPrefs.getBoolean("ongoing_notifications", false);
    if (sbnn.isOngoing() && !showOngoing && category.equals("default"))
      return true;
    if (!enabledPackages.contains(packageName))
      return true;
    String title = getTitle(sbnn);
    Bundle extras = sbnn.getNotification().extras;

    if (NotificationCompat.isGroupSummary(sbnn.getNotification()))
      return true;

    if (NotificationCompat.getLocalOnly(sbnn.getNotification())) {
      if (packageName.equals("com.google.android.apps.maps")) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          String info_category = sbnn.getNotification().category;
          if (info_category == null)
            return true;
          if (!info_category.equals(Notification.CATEGORY_NAVIGATION))
            return true;
        }
        return false;
      }
      return true;
    }

    if (packageName.equals("com.whatsapp") && title.equals("WhatsApp"))
      return true;

    if (packageName.equals("org.telegram.messenger") && title.equals("Telegram"))
      return true;

    if (packageName.equals("com.google.android.gm")) {
      if (title.equals("Sincronizzazione della posta…"))
        return true;
      if (extras.containsKey("android.template") && extras.getString("android.template").contains("$InboxStyle"))
        return true;
    }

    if (packageName.equals("com.facebook.lite")) {
      String lite_tag = sbnn.getTag();
      if (lite_tag == null)
        return false;
      if (lite_tag.equals("group_key_override"))
        return true;
    }

    return false;
  }

  @Override public IBinder onBind(Intent intent)
  {
    bound = true;
    instance = this;

    AppLogger.info(this, logTag, "Notification Listener Bound...");
    return super.onBind(intent);
  }



  class CommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String cmd = intent.getStringExtra("command");
      if (cmd.equals("udpmessage"))
      {
        String message = intent.getStringExtra("message");
        CommandMessage scm = new CommandMessage();

        scm.parseSerialized(message);

        String command = scm.getString("command");
        if (!command.isEmpty())
        {
          handleCommand(context, command, scm);
        }
        else
        {
          if (message.startsWith("-"))
          {
            String key = message.substring(1);

            if (key.equals("*"))
            {
              NotificationsListener.this.cancelAllNotifications();
            }
            else
            {
              NotificationsListener.this.cancelNotification(key);
            }
          }
        }
      }
      else if (cmd.equals("clearall"))
      {
        NotificationsListener.this.cancelAllNotifications();
      }
      else if (cmd.equals("list"))
      {
        StringBuilder sb = new StringBuilder("===== Notification List ====\n");

        reprocessActiveNotifications();
        sb.append("===== Notification List ====");
        AppLogger.info(NotificationsListener.this, NotificationsListener.getLogTag(), sb.toString());
      }
      else if (cmd.equals("send_test")) {
        AppLogger.info(NotificationsListener.this, NotificationsListener.getLogTag(), "SENT TEST REQUEST");
        CommandMessage ntf = new CommandMessage();

        ntf.putString("command", "test");
        NetworkCommunicationsService.broadcastMessage(NotificationsListener.this, ntf);
      }
      else if (cmd.equals("update_canned_responses")) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> responses = CannedResponsesFragment.loadResponses(context, sharedPrefs);
        CommandMessage ntf = new CommandMessage();
        int count = 0;
        ntf.putString("command", "canned_responses");


        ntf.putString("count", Integer.toString(responses.size()));
        for (String resp : responses)
        {
          ntf.putString(String.format("entry_%02d", count), resp);
          ++count;
        }
        NetworkCommunicationsService.broadcastMessage(context, ntf);
      }
      else if (cmd.equals("test_obd_regeneration")) {
        boolean incomingNotification = intent.hasExtra("test_incoming");
        String message = "Durata 15 min / 12 KM" + "\n\n" + "Ultima rigenerazione 12m / 16 KM";
        if (incomingNotification) {
          message = "Rigenerazione prevista tra 25 KM" + "\n\n";
          message += "Durata ultima rigenerazione 15 KM";
          message += "\n\n";
          message += "Distanza tra le ultime due rigenerazioni 250 KM";

          NetworkCommunicationsService.notifyDpf(getApplicationContext(), true, "Rigenerazione imminente", "2 KM", message, "pending", "");
        }
        else {
          NetworkCommunicationsService.notifyDpf(getApplicationContext(), false, "Rigenerazione in corso", "12 KM - 15 min", message, "regenerating", "");
        }
      }
      else if (cmd.equals("obd_status")) {
        // nothing to do for this command
      }
    }
  }


  @Override public void onCreate() {
    super.onCreate();

    commandReceiver = new CommandReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.solrinex.NOTIFICATION_LISTENER_SERVICE");
    ContextCompat.registerReceiver(this, commandReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  public void onDestroy()
  {
    unregisterReceiver(commandReceiver);
    if (keyguardLock != null)
      keyguardLock.reenableKeyguard();

    super.onDestroy();
  }

  public void onListenerConnected() {
    bound = true;
    instance = this;

    AppLogger.info(this, logTag, "Notification Listener Bound...");
  }

  public void onListenerDisconnected() {
    bound = false;
    instance = null;

    AppLogger.info(this, logTag, "Notification Listener disabled by system...");
  }

  @SuppressLint("NewApi") @Override
  public void onNotificationPosted(StatusBarNotification sbnn) {
    String packageName = sbnn.getPackageName();
    if (packageName.equals(getPackageName()))
    {
      if (!NotificationCompat.isGroupSummary(sbnn.getNotification()))
        TucsyHelpers.updateServicesNotification(this);
    }
    try
    {
      if (!NetworkCommunicationsService.isConnected() && !Debug.isDebuggerConnected())
        return;

      handleNotification(sbnn);
    }
    catch (Throwable e)
    {
      AppLogger.error(this, logTag, "Error parsing notification: " + TucsyHelpers.describeThrowable(e));
    }
  }

  @SuppressLint("NewApi") @Override
  public void onNotificationRemoved(StatusBarNotification sbnn) {
    String packageName = sbnn.getPackageName();
    if (packageName.equals(getPackageName())) {
      TucsyHelpers.updateServicesNotification(this);
    }

    try
    {
      String key = getNotificationKey(sbnn);
      CommandMessage ntf = new CommandMessage();
      ntf.putString("command", "dismiss");
      ntf.putString("key", key);
      NetworkCommunicationsService.broadcastMessage(this, ntf);
    }
    catch (Throwable ex)
    {
      AppLogger.warning(this, logTag, "error trying to remove notification: " + TucsyHelpers.describeThrowable(ex));
    }
    try
    {
      String logtxt = "#NOTIFICATION REMOVED :\n" + "Package: " + packageName + "\n" + "Title: " + AppLogger.maskPrivacy(getTitle(sbnn)) + "\n" + "Text: " + AppLogger.maskPrivacy(getFullText(sbnn)) + "\n" + "App name: " + getAppName(sbnn.getPackageName()) + "\n" + "KEY: " + sbnn.getKey() + "\n";
      AppLogger.info(this, logTag, logtxt);
    }
    catch (Throwable ex)
    {
      AppLogger.warning(this, logTag, "error trying to display removed notification: " + TucsyHelpers.describeThrowable(ex));
    }
  }



  public static boolean ensureListenerBound(Context context)
  {
    if (bound)
      return true;
    resetComponentState(context);

    if (bound) { // if resetting the component state worked
      return true;
    }
    else
    {
      String enabledNotificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
      String myListener = context.getPackageName() + "/" + NotificationsListener.class.getCanonicalName();

      if ((enabledNotificationListeners != null) && (enabledNotificationListeners.contains(myListener)))
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
          AppLogger.debug(context, logTag, "trying to re-bind");

          try
          {
            requestRebind(ComponentName.createRelative(context.getPackageName(), NotificationsListener.class.getCanonicalName()));

            return true;
          }
          catch (Throwable ex1)
          {
            AppLogger.error(context, logTag, "failed to rebind service: " + TucsyHelpers.describeThrowable(ex1));
          }
        }
      }
    }
    return false;
  }

  String getNotificationKey(StatusBarNotification sbnn)
  {
    return sbnn.getKey();
  }

  public String getAppName(String packageName) {
    String title = packageName;
    final PackageManager packageManager = getApplicationContext().getPackageManager();
    ApplicationInfo info = null;

    try {
      info = packageManager.getApplicationInfo(packageName, 0);
    } catch (final PackageManager.NameNotFoundException e) {
      info = null;
    }
    if (info != null)
    {
      title = packageManager.getApplicationLabel(info).toString();
    }

    return title;
  }


  private static String getTitleFromBundle(Bundle extras)
  {
    CharSequence extra_title = extras.getCharSequence(Notification.EXTRA_TITLE);
    CharSequence extra_bigtitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
    if (extra_title != null)
    {
      if (extra_bigtitle != null)
        return String.valueOf(extra_bigtitle);
      return String.valueOf(extra_title);
    }
    else if (extra_bigtitle != null) {
      return String.valueOf(extra_bigtitle);
    }

    return "";
  }

  public static StatusBarNotification[] fetchActiveNotifications()
  {
    if (instance == null)
      return null;
    if (!bound)
      return null;
    return instance.getActiveNotifications();
  }

  private String describeRemoteInputs(RemoteInput[] inputs)
  {
    String result = "";

    if (inputs == null)
      return result;

    for (RemoteInput input : inputs)
    {
      result += "(" + input.getResultKey() + ") ";
      CharSequence[] choices = input.getChoices();
      if (choices != null)
      {
        for (CharSequence choice : choices)
        {
          if (result.length()>0)
            result += " - ";
          result += choice.toString();
        }
      }
    }
    result = "[" + result + "]";
    return result;
  }

  public String getNotificationLabel(StatusBarNotification sbnn)
  {
    String title = null;
    Bundle extras = getExtrasBundle(sbnn);
    if (extras == null) {
      title = getAppLabel(sbnn);
    }
    else
      title = getTitleFromBundle(extras);

    if (title == null)
      title = "new notification";
    return title;
  }

  String getCategoryForPackage(String packageName)
  {
    String category = "default";

    switch (packageName)
    {
      case "com.facebook.orca":
      case "com.facebook.mlite":
      case "com.google.android.talk":
      case "com.google.android.apps.babel":
      case "com.microsoft.office.outlook":
      case "com.google.android.gm":
      case "com.android.mms":
      case "org.telegram.messenger":
      case "com.whatsapp":
      case "com.google.android.apps.messaging":
        category = "messaging";
        break;
      case "com.android.phone":
      case "com.google.android.dialer":
      case "com.android.dialer":
        category = "phone";
        break;
      case "com.spotify.music":
      case "com.google.android.music":
        category = "music";
        break;
      case "com.google.android.apps.maps":
        category = "maps";
        break;
    }
    return category;
  }

  private class RemoteViewContent
  {
    public int color;
    public String title;
    public String ticker;
    public String body;
    public String image;

    public RemoteViewContent()
    {
      color = 0xFFFFFFFF;
    }
  }

  public RemoteViewContent parseRemoteViews(Notification notification)
  {
    RemoteViews views = notification.bigContentView != null? notification.bigContentView : notification.contentView;

    if (views == null)
      return null;

    RemoteViewContent result = new RemoteViewContent();
    Bitmap image = null;
    List<String> strs = new ArrayList<>();

    for (ViewAction action : RemoteViewsReader.capture(this, views).getActions()) {
      if (action instanceof KeyedValueAction) {
        KeyedValueAction kv = (KeyedValueAction) action;
        Object val = kv.getValue();

        if (val != null) {
          if (kv.getKey().equals("setText"))
            strs.add(val.toString());
          if (kv.getKey().equals("setBackgroundColor"))
            result.color = (int)val;
        }
      }
      if (action instanceof BitmapReflectionAction) {
        image = ((BitmapReflectionAction) action).getBitmap();
      }
    }
    result.title = strs.size()>1?strs.get(1):"";
    result.ticker = strs.size()>3?strs.get(3):"";
    result.body = strs.size()>2?strs.get(2):"";
    result.image = image != null? TucsyHelpers.encodeThumbnail(image, result.color):null;

    return result;
  }

  void logMessagingStyle(Notification notification)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
      return;
    try
    {
      String category = notification.category;
      AppLogger.debug(this, logTag, "Message category: " + (category == null? "<no category>" : category));

      Notification.Builder builder = Notification.Builder.recoverBuilder(getApplicationContext(), notification);

      Notification.Style style = builder.getStyle();
      // Check if the notification style is MessagingStyle
      String templateClass = notification.extras.getString(Notification.EXTRA_TEMPLATE);
      if (Notification.MessagingStyle.class.getName().equals(templateClass))
      {
        Notification.MessagingStyle messagingStyle = (Notification.MessagingStyle) style;
        Person userPerson = messagingStyle.getUser();

        List<Notification.MessagingStyle.Message> messages = messagingStyle.getMessages();
        for (Notification.MessagingStyle.Message message : messages) {
          CharSequence text = message.getText();
          Person user = message.getSenderPerson();
          CharSequence ustr = user.getName();

          // Log each message text and its sender
          AppLogger.info(this, logTag, "Notification message: <" + text + ">\nPeople: <" + ustr + ">");
        }
      }
    }
    catch (Throwable e)
    {
      AppLogger.warning(this, logTag, "Unsupported notification style check");
    }
  }

  void handleNotification(final StatusBarNotification sbnn) {
    logMessagingStyle(sbnn.getNotification());
    Long timestamp = sbnn.getPostTime();
    SimpleDateFormat date = new SimpleDateFormat("HH:mm:ss");
    StringBuilder logbuf = new StringBuilder();

    logbuf.append("when = ").append(sbnn.getNotification().when).append("\n");
    for (String key : sbnn.getNotification().extras.keySet()) {


      if (key.equals("android.wearable.EXTENSIONS"))
      {
        Bundle wearables = sbnn.getNotification().extras.getBundle("android.wearable.EXTENSIONS");
        for (String wkey: wearables.keySet())
        {
          logbuf.append("WEARABLE-").append(wkey).append(" = ").append(wearables.get(wkey)).append("\n");
        }
      }
      else if (key.equals("android.car.EXTENSIONS"))
      {
        Bundle cars = sbnn.getNotification().extras.getBundle("android.car.EXTENSIONS");
        for (String wkey: cars.keySet())
        {
          logbuf.append("CAR-").append(wkey).append(" = ").append(cars.get(wkey)).append("\n");
        }
      }
      else {
        Object data = sbnn.getNotification().extras.get(key);
        if (data != null)
        {
          String dataStr = data.toString();
          if (key.equals("android.bigText") || key.equals("android.text") || key.equals("android.title"))
            dataStr = AppLogger.maskPrivacy(dataStr);
          logbuf.append(key).append(" = ").append(dataStr).append("\n");
        }
      }
    }
    AppLogger.debug(this, logTag, "EXTRA content: " + logbuf.toString());

    if (sbnn.getNotification().extras.get(Notification.EXTRA_MEDIA_SESSION) != null) {
      NowPlayingHelper.setMediaSession(getApplicationContext(), (MediaSession.Token) sbnn.getNotification().extras.get(Notification.EXTRA_MEDIA_SESSION));
      return;
    }

    String packageName = sbnn.getPackageName();
    String title = getTitle(sbnn);
    String ticker = getTickerText(sbnn);
    String text = getFullText(sbnn);
    String tag = sbnn.getTag();

    if (tag == null)
      tag = "";

    String category = getCategoryForPackage(packageName);

    String notificationCategory = "";

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      notificationCategory = sbnn.getNotification().category;
      if (notificationCategory == null)
        notificationCategory = "";
    }

    CommandMessage ntf = new CommandMessage();

    Map<String, Integer> actionMap = new TreeMap<>();
    String actionsString = ""; // logging purposes
    String markAsReadString = getResources().getString(R.string.notification_action_mark_as_read);
    String playVoiceMessageString = getResources().getString(R.string.notification_voice_message_action_play);

    String replyName = "";
    String replyKey = "";
    int replyIntent = 0;


    if (sbnn.getNotification().actions != null) {
      for (Notification.Action action : sbnn.getNotification().actions) {
        RemoteInput[] rinputs = action.getRemoteInputs();

        if (rinputs == null)
        {
          String actionText = action.title.toString();

          int actionCode = 7;

          if (action.actionIntent != null)
            actionCode = action.actionIntent.hashCode();
          actionMap.put(actionText, actionCode);
          if (actionText.equals(markAsReadString)) {
            ntf.putString("action_mark_as_read", markAsReadString);
          }
          else if (actionText.equals(playVoiceMessageString) && category.equals("messaging"))
          {
            int idx = title.indexOf(" Messaggio vocale ");
            if (idx>0)
              ntf.putString("action_play_voice_message", playVoiceMessageString);
          }
        }
        else {
          for (RemoteInput rin : rinputs) {
            if (rin.getResultKey().toLowerCase().contains("reply") || rin.getResultKey().equals("android_wear_voice_input") || rin.getResultKey().equals(Intent.EXTRA_TEXT)) {
              replyKey = rin.getResultKey();
              replyName = action.title.toString();
              if (action.actionIntent != null)
                replyIntent = action.actionIntent.hashCode();
              else
                replyIntent = 77;
            }
          }
        }

        actionsString += "Action: " + action.title.toString() + describeRemoteInputs(rinputs) + "\n";
      }
      actionsString += "\n";
    }

    String wearActionsString = ""; // logging purposes
    try {
      Notification.WearableExtender wearableExtender = new Notification.WearableExtender(sbnn.getNotification());
      List<Notification.Action> wearActions = wearableExtender.getActions();
      if (wearActions != null) {
        for (Notification.Action action : wearActions) {
          RemoteInput[] rinputs = action.getRemoteInputs();

          if (rinputs == null) {
            String actionText = action.title.toString();

            actionMap.put(actionText, action.actionIntent.hashCode());
            if (actionText.equals(markAsReadString)) {
              ntf.putString("action_mark_as_read", markAsReadString);
            }
            else if (actionText.equals(playVoiceMessageString) && category.equals("messaging"))
            {
              int idx = title.indexOf(" Messaggio vocale ");
              if (idx>0)
                ntf.putString("action_play_voice_message", playVoiceMessageString);
            }
          } else {
            for (RemoteInput rin : rinputs) {
              if (rin.getResultKey().toLowerCase().contains("reply") || rin.getResultKey().equals("android_wear_voice_input") || rin.getResultKey().equals(Intent.EXTRA_TEXT)) {
                replyKey = rin.getResultKey();
                replyName = action.title.toString();
                replyIntent = action.actionIntent.hashCode();
              }
            }
          }

          wearActionsString += "Wear Action: " + action.title.toString() + describeRemoteInputs(rinputs) + "\n";
        }
      }
      wearActionsString += "\n";
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    int color = 0xFFFFFFFF;

    if (category.equals("music")) {
      color = 0xFF404040;
    }
    else if (category.equals("phone")) {
      ticker = text;
    }
    else if (category.equals("maps")) {
      if (title.equals(lastTitle) && ticker.equals(lastTicker) && text.equals(lastText))
        return;
      color = 0xFF0D9D58;
      lastTitle = title;
      lastTicker = ticker;
      lastText = text;
    }

    RemoteViewContent content = parseRemoteViews(sbnn.getNotification());
    if (content != null)
    {
      try {
        if (content.color != 0xFFFFFFFF)
          color = content.color;
        ntf.putString("color", Integer.toString(color));
        if (content.image != null)
          ntf.putString("image", content.image);

        if (!content.title.isEmpty())
        {
          if (!title.isEmpty())
            title += " - " + content.title;
          else
          {
            title = content.title;
            if (!content.body.isEmpty())
              title += " - " + content.body;
          }
        }
        if ((!content.body.isEmpty()) && !packageName.equals("com.microsoft.office.outlook"))
          text = content.body;
        if (!content.ticker.isEmpty())
          ticker = content.ticker;
      }
      catch (Throwable e) {
        return;
      }
      if (title.isEmpty())
        return;
    }
    else {
      ntf.putString("color", Integer.toString(color));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Icon ntficon = sbnn.getNotification().getLargeIcon();

        if (ntficon != null) {
          Drawable d = ntficon.loadDrawable(this);
          if (d != null) {
            Bitmap bmp = TucsyHelpers.drawableToBitmap(d, color);

            if (bmp != null)
              ntf.putString("image", TucsyHelpers.encodeThumbnail(bmp, color));
          }
        }
        Bitmap bmpPicture = (Bitmap) sbnn.getNotification().extras.get(Notification.EXTRA_PICTURE);
        if (bmpPicture != null) {
          ntf.putString("picture", TucsyHelpers.encodeScaledJpeg(bmpPicture, 0xFF000000, 800, 480));
        }
        if (category.equals("maps")) {
          Object val = sbnn.getNotification().extras.get(Notification.EXTRA_SUB_TEXT);
          if (val != null) {
            ticker = val.toString();
          }
          if (ntficon != null) {
            Drawable d = ntficon.loadDrawable(this);
            if (d != null) {
              ntf.putString("png", TucsyHelpers.encodeDrawablePng(d));
            }
          }
        }
      }
    }
    if (sbnn.getNotification().extras.get(Notification.EXTRA_MEDIA_SESSION) != null) {
      NowPlayingHelper.setMediaSession(getApplicationContext(), (MediaSession.Token) sbnn.getNotification().extras.get(Notification.EXTRA_MEDIA_SESSION));
      try {
        MediaController mediaController = new MediaController(getApplicationContext(), (MediaSession.Token) sbnn.getNotification().extras.get(Notification.EXTRA_MEDIA_SESSION));
        PlaybackState playbackState = mediaController.getPlaybackState();
        int seconds = (int) (playbackState.getPosition() / 1000);
        String strpos = String.format("%02d:%02d", seconds / 60, seconds % 60);
        int mediaStatus = playbackState.getState();
        String strMediaStatus = "";

        switch (mediaStatus) {
          case PlaybackState.STATE_STOPPED:
            strMediaStatus = "stop";
            break;
          case PlaybackState.STATE_PLAYING:
            strMediaStatus = "playing";
            break;
          case PlaybackState.STATE_PAUSED:
            strMediaStatus = "paused";
            break;
          default:
        }
        ntf.putString("media_status", strMediaStatus);

        MediaMetadata metadata = mediaController.getMetadata();

        if (metadata != null) {
          String artist = "";
          String album = "";

          if (metadata.containsKey(MediaMetadata.METADATA_KEY_ARTIST)) {
            artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
            ticker = artist + " - " + strpos;
          }
          if (metadata.containsKey(MediaMetadata.METADATA_KEY_ALBUM))
            album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);

          if (metadata.containsKey(MediaMetadata.METADATA_KEY_TITLE))
            title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);

          text = album + "\n\n" + artist + "\n\n" + strpos;
        }
      }
      catch (NullPointerException e)
      {
        // ignore
      }
      category = "music";
    }
    try
    {
      Drawable appDrawable = getPackageManager().getApplicationIcon(packageName);

      if (appDrawable != null) {
        Bitmap bmp = TucsyHelpers.drawableToBitmap(appDrawable, color);
        if (bmp != null)
          ntf.putString("icon", TucsyHelpers.encodeThumbnail(bmp, color));
      }
    }
    catch (Throwable ex)
    {
      // just do nothing
    }


    if (shouldIgnore(sbnn)) {
      AppLogger.debug(this, logTag, "NOTIFICATION IGNORED: :\n" + "Tag: " + tag + "\n" + "Id: " + sbnn.getId() + "\n" + "Package: " + packageName + "\n" + "Ticker: " + AppLogger.maskPrivacy(ticker) + "\n" + "Title: " + AppLogger.maskPrivacy(title) + "\n" + "Text: " + AppLogger.maskPrivacy(text) + "\n" + "App name: " + getAppName(sbnn.getPackageName()) + "\n" + "KEY: " + getNotificationKey(sbnn) + "\n" + actionsString + wearActionsString);
    } else {
      String logtxt = "#NOTIFICATION ADDED :\n" + "Tag: " + tag + "\n" + "Category: " + notificationCategory + "\n" + "Id: " + sbnn.getId() + "\n" + "Package: " + packageName + "\n" + "Ticker: " + AppLogger.maskPrivacy(ticker) + "\n" + "Title: " + AppLogger.maskPrivacy(title) + "\n" + "Text: " + AppLogger.maskPrivacy(text) + "\n" + "App name: " + getAppName(sbnn.getPackageName()) + "\n" + "KEY: " + getNotificationKey(sbnn) + "\n" + actionsString + wearActionsString;
      AppLogger.debug(this, logTag, logtxt);

      ntf.putString("command", "notify");
      ntf.putString("key", getNotificationKey(sbnn));
      ntf.putString("title", title);
      ntf.putString("ticker", ticker);
      ntf.putString("body", text);
      ntf.putString("timestamp", date.format(timestamp));
      ntf.putString("origin", packageName);
      ntf.putString("is_ongoing", sbnn.isOngoing()?"TRUE":"FALSE");
      ntf.putString("app_name", getAppName(sbnn.getPackageName()));
      ntf.putString("reply_name", replyName);
      ntf.putString("reply_key", replyKey);
      ntf.putString("category", category);
      ntf.putString("reply_intent", Integer.toString(replyIntent));


      if (!actionMap.isEmpty()) {
        int count = 0;
        for (Map.Entry<String, Integer> kv : actionMap.entrySet()) {
          if ((kv.getValue() != replyIntent) && !kv.getKey().equals(replyName)) {
            String prfx = String.format("action_%02d", count);

            ntf.putString(prfx + "_name", kv.getKey());
            ntf.putString(prfx + "_intent", kv.getValue().toString());
            ++count;
          }
        }
        ntf.putString("actions_count", Integer.toString(count));
      }
      NetworkCommunicationsService.broadcastMessage(this, ntf);
    }
  }

  void handleCommand(Context context, String command, CommandMessage scm)
  {
    if (command.equals("set_mirror")) {
      boolean active = scm.getBoolean("active");

      if (!active) {
        reprocessActiveNotifications();
      }
    }
    else if (command.equals("play")) {
      String playActionKey = scm.getString("key");
      String message = scm.getString("text");
      if (message.isEmpty())
      {
        StatusBarNotification[] statusBarNotifications = NotificationsListener.this.getActiveNotifications();

        StatusBarNotification notification = null;
        for (StatusBarNotification sbn : statusBarNotifications)
        {
          if (getNotificationKey(sbn).equals(playActionKey))
          {
            notification = sbn;
            break;
          }
        }
        if (notification == null)
          return ;

        message = getFullText(notification);
      }
      AppLogger.info(this, logTag, "Play received for\nAction Key:" + playActionKey + "\n Text: " + AppLogger.maskPrivacy(message));
      TTS.speak(context.getApplicationContext(), message);
    }
    else if (command.equals("action")) {
      String actionKey = scm.getString("key");
      String actionInputKey = scm.getString("action_key");
      String actionNotificationTitle = scm.getString("action_name");
      int actionIntentHash = scm.getInt("action_intent");
      String actionMessage = scm.getString("action_data");

      AppLogger.info(this, logTag, "Action request received for\nAction Key:" + actionKey + "\n Action Name: " + actionNotificationTitle + "[" + actionInputKey + "]" + "\n Action Data: " + actionMessage + "\n Action Intent: " + actionIntentHash);

      if (actionMessage.equals("$SEND:LOCATION$")) {
        Location l = LocationService.getLastLocation();
        if (l != null) {
          actionMessage = "http://maps.google.com/?q=" + l.getLatitude() + "," + l.getLongitude();
        }
        else
          actionMessage = "position unavailable...";
      }

      StatusBarNotification[] statusBarNotifications = NotificationsListener.this.getActiveNotifications();

      StatusBarNotification notification = null;
      for (StatusBarNotification sbn : statusBarNotifications) {
        if (getNotificationKey(sbn).equals(actionKey)) {
          notification = sbn;
          break;
        }
      }
      if (notification == null) {
        return;
      }
      Notification.Action targetAction = null;

      if (notification.getNotification().actions != null) {
        for (Notification.Action candidate : notification.getNotification().actions) {
          if (candidate.actionIntent.hashCode() == actionIntentHash || candidate.title.equals(actionNotificationTitle)) {
            targetAction = candidate;
            break;
          }
        }
        if ((targetAction != null) && !actionInputKey.isEmpty()) {
          RemoteInput[] rinputs = targetAction.getRemoteInputs();
          Notification.Action matched = targetAction;

          targetAction = null;
          if (rinputs != null) {
            for (RemoteInput rin : rinputs) {
              if (rin.getResultKey().equals(actionInputKey)) {
                targetAction = matched;
                break;
              }
            }
          }
        }
      }
      if (targetAction == null) {
        Notification.WearableExtender wearableExtender = new Notification.WearableExtender(notification.getNotification());
        List<Notification.Action> wearActions = wearableExtender.getActions();
        if (wearActions != null) {
          for (Notification.Action candidate : wearActions) {
            if (candidate.actionIntent.hashCode() == actionIntentHash || candidate.title.equals(actionNotificationTitle)) {
              targetAction = candidate;
              break;
            }
          }
        }
      }
      if (targetAction == null) {
        return;
      }
      Intent sendIntent = new Intent();
      sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (!actionInputKey.isEmpty()) {
        RemoteInput[] rinputs = targetAction.getRemoteInputs();

        if (rinputs == null)
          return;

        RemoteInput rp = null;
        for (RemoteInput r : rinputs) {
          if (r.getResultKey().equals(actionInputKey)) {
            rp = r;
            break;
          }
        }
        if (rp == null)
          return;

        Bundle msg = new Bundle();
        msg.putCharSequence(rp.getResultKey(), actionMessage);
        RemoteInput.addResultsToIntent(targetAction.getRemoteInputs(), sendIntent, msg);
      }
      try {
        targetAction.actionIntent.send(context, 0, sendIntent);
      } catch (PendingIntent.CanceledException e) {
        AppLogger.error(this, logTag, "Error: actionToNotification " + e);
        e.printStackTrace();
      }
    }
    else if (command.equals("ignore_package")) {
      String packageName = scm.getString("package");

      if (!packageName.isEmpty())
      {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> storedPackages = ApplicationFilterFragment.loadEnabledPackages(sharedPrefs);

        // the set returned by SharedPreferences must not be modified in place
        Set<String> enabledPackages = new HashSet<>(storedPackages);
        if (!enabledPackages.contains(packageName))
          return;
        enabledPackages.remove(packageName);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putStringSet("enabled_applist", enabledPackages);
        editor.apply();
      }
    }
    else if (command.equals("shortcut")) {
      try {
        KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
        if (keyguardLock == null)
          keyguardLock = kgMgr.newKeyguardLock("MyKeyguardLock");
        keyguardLock.disableKeyguard();
      } catch (Throwable ex) {
        AppLogger.warning(this, logTag, "Unable to unlock phone");
        ex.printStackTrace();
      }

      TucsyAccessibilityService.addPendingClick("com.whatsapp", "Invia");

      Intent intent = new Intent(Intent.ACTION_MAIN);

      intent.setAction(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, scm.getString("action_message"));
      intent.putExtra("jid", "15555550100@s.whatsapp.net");
      intent.setPackage("com.whatsapp");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);

    } else if (command.equals("voice_input")) {
      try {
        ServiceHelper.getInstance().startListening(new SpeechListener() {
          @Override public void onActive()
          {
            Log.i("speech", "speech recognition is now active");
            CommandMessage scm = new CommandMessage();
            scm.putString("command", "voice_input_status");
            scm.putString("status", "started");
            NetworkCommunicationsService.broadcastMessage(getApplicationContext(), scm);
          }
          @Override public void onRmsChanged(float rmsdB)
          {
            Log.d("speech", "rms is now: " + rmsdB);
          }
          @Override public void onPartialResults(List<String> partialText)
          {
            StringBuilder sb = new StringBuilder();

            for (String w : partialText)
            {
              sb.append(w);
              sb.append(" ");
            }
            CommandMessage scm = new CommandMessage();

            scm.putString("command", "voice_input_status");
            scm.putString("status", "partial_result");
            scm.putString("text", sb.toString().trim());
            NetworkCommunicationsService.broadcastMessage(getApplicationContext(), scm);
            Log.i("speech", "partial result: " + sb.toString().trim());
          }
          @Override public void onEnd()
          {
            // Don't care about this event
          }
          @Override public void onResult(String matchedText)
          {
            Log.i("speech", "result: " + matchedText);
            CommandMessage scm = new CommandMessage();

            scm.putString("command", "voice_input_status");
            scm.putString("status", "finished");
            scm.putString("text", matchedText);
            NetworkCommunicationsService.broadcastMessage(getApplicationContext(), scm);
          }
        });
      }
      catch (Throwable ex)
      {
        Log.e("speech", "Speech recognition exception " + TucsyHelpers.describeThrowable(ex));
        CommandMessage errorMessage = new CommandMessage();

        errorMessage.putString("command", "voice_input_status");
        errorMessage.putString("status", "error");
        NetworkCommunicationsService.broadcastMessage(getApplicationContext(), errorMessage);
      }
    }
    else if (command.equals("voice_command")) {
      String requestText = scm.getString("request_text");
        if (!VoiceCommandHandler.handleCommand(getApplicationContext(), requestText)) {
          VoiceCommandHandler.openWebSearch(getApplicationContext(), requestText);
          CommandMessage scmResponse = new CommandMessage();
          scmResponse.putString("command", "mirroring_required");
          NetworkCommunicationsService.broadcastMessage(getApplicationContext(), scmResponse);
        }
    }
    else if (command.equals("phone_action")) {
      String number = scm.getString("number", "");
      String message = scm.getString("message", "hello");
      String action = scm.getString("action", "");

      switch (action)
      {
        case "call":
          PhoneActionHandler.getInstance().callNumber(number);
          break;
        case "smsto":
          PhoneActionHandler.getInstance().sendSms(number, message);
          break;
        case "send_position":
        {
          Location l = LocationService.getLastLocation();
          if (l != null) {
            String positionMessage = "http://maps.google.com/?q=" + l.getLatitude() + "," + l.getLongitude();
            PhoneActionHandler.getInstance().sendSms(number, positionMessage);
          }
          break;
        }
      }
    }
    else if (command.equals("dismiss")) {
      String actionKey = scm.getString("key");
      if (actionKey.equals("*")) {
        cancelAllNotifications();
      }
      else
      {
        if (actionKey.equals("DPF:REGENERATING"))
        {
          String dpfStatus = scm.getString("sub_key");
          SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
          // Last DPF regeneration
          SharedPreferences.Editor editor = sharedPrefs.edit();

          editor.putString("ignoreEngineNotification", dpfStatus);
          editor.apply();
        }
        else {
          cancelNotification(actionKey);

          StatusBarNotification[] statusBarNotifications = NotificationsListener.this.getActiveNotifications();

          for (StatusBarNotification sbn : statusBarNotifications) {
            if (getNotificationKey(sbn).equals(actionKey)) {

              cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
              break;
            }
          }
        }
      }
    }
  }




  void reprocessActiveNotifications() {
    StatusBarNotification[] statusBarNotification = NotificationsListener.this.getActiveNotifications();

    for (StatusBarNotification s : statusBarNotification) {
      onNotificationPosted(s);
    }
  }
}
