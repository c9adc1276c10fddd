/*
 * Runs a started, never-bound service whose only visible effect is an ongoing, low-importance
 * notification that reopens the game screen when tapped. The two static helpers start and stop it
 * by class. Each start command rebuilds the channel and notification, then promotes the service
 * with startForeground. The system is not asked to recreate it after a kill.
 */
package com.meldarex.mobile.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;

/** Keeps the app in the foreground, with an ongoing notification, while the game runs. */
public class GameTaskGuardService extends Service {
    private static final String CHANNEL_ID = "sampgo_game";
    private static final int NOTIFICATION_ID = 7777;

    public static void start(Context context) {
        // startForegroundService requires the service to call startForeground shortly after
        // starting, which onStartCommand does on every start.
        context.startForegroundService(new Intent(context, GameTaskGuardService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, GameTaskGuardService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel with an id that already exists does not add a second channel, so this
        // can run on each start command.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Juego en curso", NotificationManager.IMPORTANCE_LOW));
        // SINGLE_TOP reuses the game screen when it is already on top of its task instead of
        // stacking another copy.
        Intent open = new Intent(this, SAMP.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_baseline_notifications_24)
                .setContentTitle("Juego en curso")
                .setContentText("Tocá para volver a la partida")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // START_NOT_STICKY: if the process is killed, the service stays stopped until start is
        // called again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started and stopped.
        return null;
    }
}
