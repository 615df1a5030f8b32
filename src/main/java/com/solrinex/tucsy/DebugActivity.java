/*
 * Provides a debug screen whose buttons fire fixed test inputs at the app's subsystems (voice
 * commands, notifications, services, media and map helpers) and show a live log stream. Logging
 * flows through the static sendLog, which, while the screen is alive and the source passes the
 * chosen filter, broadcasts the line inside the app's own package. The LogReceiver registered in
 * onCreate picks that broadcast up and prepends it to the on-screen text. The static logEnabled
 * and logFilter fields are shared between this instance and those static callers, so nothing is
 * broadcast until onCreate has run, and broadcasting stops again in onDestroy.
 */
package com.solrinex.tucsy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.solrinex.tucsy.speech.ServiceHelper;
import com.solrinex.tucsy.speech.SpeechListener;
import com.solrinex.tucsy.media.PlayMusic;
import com.solrinex.tucsy.media.SpotifyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class DebugActivity extends AppCompatActivity {
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only delivers while the screen
     * exists.
     */
    private LogReceiver logReceiver;
    /**
     * Static so that sendLog, called from any component without an activity reference, can tell
     * whether a debug screen is currently showing; true only from onCreate until onDestroy.
     */
    private static boolean logEnabled = false;
    /**
     * Empty means every source is shown; otherwise only a source equal to this exact string is
     * broadcast. Written by the spinner listener and read by sendLog.
     */
    private static String logFilter = "";
    /**
     * Holds the whole visible log, newest entries first, capped by appendLog.
     */
    private TextView logView;

    public DebugActivity() {
        new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET)
                    Toast.makeText(getApplicationContext(), "Servizio connesso!!", Toast.LENGTH_LONG);
            }
            @Override
            public void onServiceDisconnected(int profile) {
                Toast.makeText(getApplicationContext(), "Servizio non connesso", Toast.LENGTH_LONG);
            }
        };
    }

    /**
     * Reports the same flag that sendLog checks, so callers can learn whether a debug screen is
     * between onCreate and onDestroy.
     */
    public static boolean isLogEnabled() {
        return logEnabled;
    }


    /**
     * Prepends the new line to the current text rather than appending, so the newest entry stays
     * at the top.
     */
    void appendLog(String line)
    {
        line = line + this.logView.getText();
        // Keeps only the first 1024 characters, dropping the oldest text at the end; e.g. 1000
        // existing characters plus a 50-character line give 1050, and the last 26 old characters
        // are cut.
        if (line.length() > 1024)
            line = line.substring(0, 1024);
        this.logView.setText(line);
    }

    /**
     * Instance state that makes successive presses of the search test button alternate between two
     * reminder phrases.
     */
    boolean searchToggle = false;
    /**
     * Dispatches on the clicked view's id; each case sends one fixed test input to a subsystem,
     * and ids not listed fall through the switch and do nothing.
     */
    public void buttonClicked(View v)
    {
        switch (v.getId())
        {
            case R.id.btnClearLog:
                this.logView.setText("");
                break;
            case R.id.btnCreateNotify:
                showTestNotification();
                break;
            case R.id.btnClearNotify:
            {
                // Both notification cases broadcast an implicit intent with a "command" extra,
                // leaving the listener service to clear or list the notifications.
                Intent intent = new Intent("com.solrinex.NOTIFICATION_LISTENER_SERVICE");
                intent.putExtra("command", "clearall");
                sendBroadcast(intent);
                break;
            }
            case R.id.btnListNotify:
            {
                Intent intent = new Intent("com.solrinex.NOTIFICATION_LISTENER_SERVICE");
                intent.putExtra("command", "list");
                sendBroadcast(intent);
                break;
            }
            case R.id.btnTestTTS:
                TTS.speak(getApplicationContext(), "test messaggio");
                break;
            case R.id.btnTestSTT:
                // The recognizer start is wrapped in a catch of Throwable so that a failure to
                // start listening is only logged and the debug screen keeps running.
                try {
                    // The callbacks only write to logcat; nothing they report reaches the
                    // on-screen log view.
                    ServiceHelper.getInstance().startListening(new SpeechListener(){

                        @Override
                        public void onRmsChanged(float rms) {
                            Log.d("speech", "rms is now: " + rms);
                        }

                        @Override
                        public void onEnd() {
                        }

                        @Override
                        public void onActive() {
                            Log.i("speech", "speech recognition is now active");
                        }

                        @Override
                        public void onResult(String result) {
                            Log.i("speech", "result: " + result);
                        }

                        @Override
                        public void onPartialResults(List<String> results) {
                            // Joins the partial hypotheses with single spaces, and trim removes
                            // the trailing space the loop leaves after the last one.
                            StringBuilder sb = new StringBuilder();
                            for (String s : results) {
                                sb.append(s).append(" ");
                            }
                            Log.i("speech", "partial result: " + sb.toString().trim());
                        }

                    });
                } catch (Throwable e) {
                    Log.e("speech", "Speech recognition exception");
                }
                break;
            case R.id.btnTestWhatsappMessage:
                // The action given to the constructor is replaced by ACTION_SEND on the next line,
                // and setPackage limits the share to one app instead of showing a chooser.
                Intent whatsappIntent = new Intent(Intent.ACTION_MAIN);
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, "This is my text to send.");
                whatsappIntent.putExtra("jid","393200000000@s.whatsapp.net");
                whatsappIntent.setPackage("com.whatsapp");
                startActivity(whatsappIntent);
                break;
            case R.id.btnTestCallCommand:
                // These cases feed Italian phrases to the same parser that handles recognized
                // speech, so command parsing can be tested without talking.
                VoiceCommandHandler.handleCommand(getApplicationContext(), "chiama il numero 3200000000");
                break;
            case R.id.btnTestMsgCommand:
                VoiceCommandHandler.handleCommand(getApplicationContext(), "nuovo messaggio ad Mario Rossi ciao, come stai?");
                break;
            case R.id.btnTestSearchCommand:
                // The first press sends the distance-based reminder, because searchToggle starts
                // false only after this check flips it; presses then alternate date, distance,
                // date and so on.
                if (searchToggle)
                    VoiceCommandHandler.handleCommand(getApplicationContext(), "ricordami di gonfiare le gomme tra 5000 km");
                else
                    VoiceCommandHandler.handleCommand(getApplicationContext(), "ricordami di pagare il bollo entro il 4 aprile");
                searchToggle = !searchToggle;
                break;
            case R.id.btnTestSendPositionCommand:
                VoiceCommandHandler.handleCommand(getApplicationContext(), "invia la mia posizione ad Mario Rossi");
                break;
            case R.id.btnStartLocation:
                TucsyHelpers.LocationController.controlLocationService(getApplicationContext(), "start");
                break;
            case R.id.btnStopLocation:
                TucsyHelpers.LocationController.controlLocationService(getApplicationContext(), "stop");
                break;
            case R.id.btnStartODBService:
                TucsyHelpers.ObdServiceController.sendCommand(getApplicationContext(), "start");
                break;
            case R.id.btnStartODBServiceDebug:
                TucsyHelpers.ObdServiceController.sendCommand(getApplicationContext(), "debug");
                break;
            case R.id.btnStopODBService:
                TucsyHelpers.ObdServiceController.sendCommand(getApplicationContext(), "stop");
                break;
            case R.id.btnStopScreenCapture:
                // The stop intent is only sent while MainActivity reports it is projecting, so a
                // press with no capture running does nothing.
                if (MainActivity.isProjecting()) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP hands the intent to an existing
                    // MainActivity instance through onNewIntent instead of creating a new one,
                    // which is where the active=false extra takes effect.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("active", false);
                    startActivity(intent);
                }
                break;
            case R.id.btnTestRegeneration:
                // Builds the sample event text and temperature that are pushed through the same
                // notification path used for a real regeneration event.
                String eventMsg = "Durata 15 min / 12 KM" + "\n\n" +
                        "Ultima rigenerazione 12m / 16 KM";
                NetworkCommunicationsService.notifyDpf(getApplicationContext(), false, "Rigenerazione in corso",
                        "12 KM - 15 min", eventMsg, "regenerating", "598° C");
                break;
            case R.id.btnTestRefuel:
                LocationService.notifyFuelStop(getApplicationContext(), true);
                break;
            case R.id.btnTestBackup:
                TucsyHelpers.ConfigBackup.backupAll(getApplicationContext());
                break;
            case R.id.btnTestRestore:
                TucsyHelpers.ConfigBackup.restoreAll(getApplicationContext());
                break;
            case R.id.btnStartScreenCapture:
            {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // Carries the capture size as extras along with active=true; the flags reuse an
                // existing MainActivity rather than stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("active", true);
                intent.putExtra("screen_width", 1024);
                intent.putExtra("screen_height", 800);
                startActivity(intent);
            }
            break;
            case R.id.btnStartService:
            {
                // Start and stop both go through startService with a boolean extra, so the service
                // itself decides whether to begin or shut down based on which extra is present.
                Intent intent = new Intent(this, NetworkCommunicationsService.class);
                intent.putExtra("debug", true);
                getApplicationContext().startService(intent);
            }
            break;
            case R.id.btnStopService:
            {
                Intent intent = new Intent(getApplicationContext(), NetworkCommunicationsService.class);
                intent.putExtra("stop", true);
                getApplicationContext().startService(intent);
            }
            break;
            case R.id.btnPickContact:
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://telegram.me/msg/?text=Ciccio+bello&confirmphone=+393200000000"));
                startActivity(browserIntent);
            }
            break;
            case R.id.btnStartWifiHotspot:
                TucsyHelpers.WifiHotspotController.setHotspotEnabled(getApplicationContext(), true);
                break;
            case R.id.btnStopWifiHotspot:
                TucsyHelpers.WifiHotspotController.setHotspotEnabled(getApplicationContext(), false);
                break;
            case R.id.btnBTConnect:
            {
                // An explicit component plus a test action delivers the status extra straight to
                // StatusReceiver, exercising its connect and disconnect handling without a real
                // device event.
                Intent intent = new Intent(this, com.solrinex.tucsy.StatusReceiver.class);
                intent.setAction("com.solrinex.tucsy.TEST_ACTION_RECEIVE");
                intent.putExtra("status", "connect");
                sendBroadcast(intent);
            }
            break;
            case R.id.btnBTDisconnect:
            {
                Intent intent = new Intent(this, com.solrinex.tucsy.StatusReceiver.class);
                intent.setAction("com.solrinex.tucsy.TEST_ACTION_RECEIVE");
                intent.putExtra("status", "disconnect");
                sendBroadcast(intent);
            }
            break;
            case R.id.btnTestWebScreenshot:
                startActivity(new Intent(this, WebViewTesterActivity.class));
                break;
            case R.id.btnLoadSpotifyPlaylists:
                // Each loader runs on a fresh background thread so the click handler returns at
                // once; any Throwable is caught and routed to AppLogger, since nothing else would
                // observe it.
                new Thread(() -> {
                    try {
                        SpotifyService.loadPlaylists(getApplicationContext(), false);
                    } catch (Throwable e) {
                        AppLogger.error(this, "SpotifyTest", TucsyHelpers.describeThrowable(e));
                    }
                }).start();
                break;
            case R.id.btnSpotifyThis:
                SpotifyService.openTrackInSpotify(getApplicationContext(),"Back in black","AC/DC");
                break;
            case R.id.btnSpotifySyncStarred:
                new Thread(() -> {
                    try {
                        SpotifyService.syncStarredTracks(getApplicationContext());
                    } catch (Throwable e) {
                        AppLogger.error(this, "SpotifyTest", TucsyHelpers.describeThrowable(e));
                    }
                }).start();
                break;
            case R.id.btnSpotifyPlayerInfo:
                new Thread(() -> {
                    try {
                        SpotifyService.getPlaybackState(getApplicationContext(), false);
                    } catch (Throwable e) {
                        AppLogger.error(this, "SpotifyTest", TucsyHelpers.describeThrowable(e));
                    }
                }).start();
                break;
            case R.id.btnGPlayMusicStartPlaylists:
                PlayMusic.playPlaylist(getApplicationContext(), "Cartoni animati");
                break;
            case R.id.btnGPlayMusicStartThis:
                PlayMusic.playSong(getApplicationContext(), "Back in black", "AC/DC");
                break;
            case R.id.btnGPlayMusicLoadPlaylists:
                new Thread(() -> {
                    try {
                        PlayMusic.loadPlaylists(getApplicationContext(), false);
                    } catch (Throwable e) {
                        AppLogger.error(this, "PlayMusicTest", TucsyHelpers.describeThrowable(e));
                    }
                }).start();
                break;
            case R.id.btnStartMapBox:
                MapBoxHandlerService.sendCommand(getApplicationContext(), "start");
                break;
            case R.id.btnStopMapBox:
                MapBoxHandlerService.sendCommand(getApplicationContext(), "stop");
                break;
            case R.id.btnRouteMapBox:
            {
                // The button toggles: while a route is active it only sends stop_route and leaves
                // the case through the inner break.
                if (MapBoxHandlerService.isNavigating()) {
                    MapBoxHandlerService.sendCommand(getApplicationContext(), "stop_route");
                    break;
                }
                // Builds the destination as its own message, then nests it as a single string
                // parameter inside the outer start_route command.
                CommandMessage map_msg = new CommandMessage();
                map_msg.putDouble("lat", 44.8158579);
                map_msg.putDouble("lon", 10.798298);
                map_msg.putBoolean("simulation", true);
                CommandMessage main_command = new CommandMessage();
                main_command.putString("map_cmd", "start_route");
                // route parameters are passed serialized as "key:value&key:value"
                main_command.putString("map_param1", map_msg.serialize(":", "&"));
                MapBoxHandlerService.handleCommand(getApplicationContext(), main_command);
            }
            break;
        }
    }

    public void showTestNotification()
    {
        // A random id serves as both the extra and the PendingIntent request code, so each call
        // gets its own PendingIntent and the receiver can tell which notification a reply belongs
        // to.
        int notiID = new Random().nextInt();
        // The package name serves as the channel id, and the builder below must use the same id
        // for the notification to land in this channel.
        String channelName = getPackageName();
        // Channels exist only from API 26; re-creating one with an existing id is allowed, so
        // calling this on every press is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelName, "DebugChannel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelName);
        notificationBuilder.setContentTitle("Notifica Tucsy Auto");
        StringBuilder sb = new StringBuilder();
        sb.append("Test di notifica con tanti àèéòì ed emoji: ");
        sb.append("\uD83D\uDE00 \uD83D\uDE01 \uD83D\uDE02 \uD83D\uDE03 \uD83D\uDE04 \uD83D\uDE05\n");
        sb.append("\uD83D\uDE06 \uD83D\uDE07 \uD83D\uDE08 \uD83D\uDE09 \uD83D\uDE0A \uD83D\uDE0B\n");
        sb.append("\uD83D\uDE0C \uD83D\uDE0D \uD83D\uDE0E");
        notificationBuilder.setContentText(sb.toString());
        notificationBuilder.setSubText("Tucsy Auto test");

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setAutoCancel(true);
        // Groups the test notification under a fixed key so repeated tests can be bundled together
        // by the system.
        notificationBuilder.setGroup("KEY_NOTIFICATION_GROUP1");

        // Reply Action
        String REPLY_MESSAGE = "reply";
        String REPLY_ACTION = "REPLY_CLICK";
        // An explicit broadcast to MainActivity.CommandReceiver, carrying the notification id and
        // the set_reply marker so the receiver can handle the typed reply.
        Intent intent = new Intent(this, MainActivity.CommandReceiver.class);
        intent.putExtra("notiID", notiID);
        intent.putExtra("set_reply", REPLY_ACTION);
        intent.setAction("com.solrinex.NOTIFICATION_LISTENER");
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so the
        // reply carries this call's extras; it is mutable so that the reply text can be added.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notiID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(R.mipmap.ic_launcher, "Reply", pendingIntent);
        // The reply text the user enters is placed in the results bundle under the "reply" key,
        // which is how the receiver reads it back.
        RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder(REPLY_MESSAGE);
        remoteInputBuilder.setLabel("Type Something");
        RemoteInput remoteInput = remoteInputBuilder.build();
        actionBuilder.addRemoteInput(remoteInput);

        NotificationCompat.Action action = actionBuilder.build();
        notificationBuilder.addAction(action);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        // The posted id is always 8, unlike notiID, so each new test notification replaces the
        // previous one instead of adding another.
        notificationManager.notify(8, notificationBuilder.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enables logging and clears any earlier filter before the view exists; broadcasts from
        // sendLog can start immediately, and the receiver registered below begins collecting them.
        logEnabled = true;
        logFilter = "";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        this.logView = findViewById(R.id.textView);
        logReceiver = new LogReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrinex.LOG_REQUESTS_LISTENER");
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // this app reach it; older versions lack that overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(logReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(logReceiver, filter);
        // Entry 0 is the no-filter choice; the spinner listener relies on that position to clear
        // the filter.
        ArrayList<String> spinnerArray =  new ArrayList<String>();
        spinnerArray.add("< no filter >");
        String[] values = getResources().getStringArray(R.array.log_tags_values);
        for(String value : values)
            Collections.addAll(spinnerArray, value.split(";"));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        Spinner sItems = findViewById(R.id.log_filter);
        sItems.setAdapter(spinnerArrayAdapter);
        sItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Resets first so that choosing position 0 leaves the filter empty and every
                // source passes.
                logFilter = "";
                if (i == 0)
                    return;
                logFilter = adapterView.getSelectedItem().toString();
            }
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                logFilter = "";
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so static sendLog calls stop broadcasting once the receiver is
        // about to go away.
        logEnabled = false;
        super.onDestroy();
        unregisterReceiver(logReceiver);
    }

    /**
     * Can be called from any context; returns without broadcasting when no debug screen is active
     * or when the source does not pass the filter.
     */
    public static void sendLog(Context context, String source, String log)
    {
        if (logEnabled == false)
            return;
        // With a filter set, only a source exactly equal to it passes; e.g. filter "a" lets source
        // "a" through and drops source "b".
        if (DebugActivity.logFilter.isEmpty() == false)
            if (DebugActivity.logFilter.equals(source) == false)
                return;
        Intent intent = new Intent("com.solrinex.LOG_REQUESTS_LISTENER");
        // Restricting the intent to this app's package keeps log lines from reaching other apps
        // and matches the non-exported registration in onCreate.
        intent.setPackage(context.getPackageName());
        // Each entry becomes "source:text" with a trailing newline, so appendLog's prepending
        // keeps one entry per line.
        intent.putExtra("log_info", source + ":" + log +"\n");
        context.sendBroadcast(intent);
    }

    /**
     * An inner, non-static class so it can call the owning activity's appendLog; a receiver
     * registered this way runs onReceive on the main thread, where touching the TextView is
     * allowed.
     */
    public class LogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the single string extra that sendLog puts on every log broadcast.
            String log = intent.getStringExtra("log_info");
            appendLog(log);
        }
    }
}
