/*
 * The start: runs the module on Robolectric as the app's host, with the framework and the system
 * played by the stand-ins in stubs/host. Action titles and keys come from the system properties
 * "actions" and "keys" (see README.md). Not a test: the test run leaves it out.
 */
package io.github.ixmedex.mediakeyfix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import host.MediaSessionService;
import host.XposedFramework;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private final Application app = RuntimeEnvironment.getApplication();
    private int fired;

    @Test
    public void run() throws Throwable {
        // The same order as the tests: the service is installed before load, so the module's
        // session reaches SESSIONS.
        MediaSessionService.install(app);
        XposedFramework framework = new XposedFramework();
        // The process and package are the same app, so the module installs its hooks.
        framework.load("com.example.player", "com.example.player", getClass().getClassLoader());

        // attachBaseContext and onCreate pass the hooks before the post, which the module needs in
        // order to give the notification its token.
        framework.invoke(ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class),
                new ContextWrapper(null), app);
        framework.invoke(Application.class.getDeclaredMethod("onCreate"), app);

        Notification.Builder builder = new Notification.Builder(app, "player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Song").setContentText("Artist")
                .setContentIntent(broadcast("content"));
        // The default titles are Previous, Pause and Next; each title is also its intent's action,
        // so the output names the button that fired.
        for (String title : System.getProperty("actions", "Previous,Pause,Next").split(",")) {
            builder.addAction(new Notification.Action.Builder(null, title, broadcast(title)).build());
        }
        Notification n = builder.build();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The hook writes the proxy token into n.extras; actions with no media role, and no token
        // or transport category, leave it unset.
        framework.invoke(NotificationManager.class.getMethod("notify", int.class, Notification.class), nm, 1, n);

        MediaSession.Token token = n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class);
        MediaController controller = new MediaController(app, token);
        // Keys are given without prefix, and press() adds "KEYCODE_MEDIA_"; for example,
        // "PLAY_PAUSE" becomes KEYCODE_MEDIA_PLAY_PAUSE.
        for (String key : System.getProperty("keys", "PLAY_PAUSE,NEXT,PREVIOUS,STOP").split(",")) {
            press(controller, key);
        }

        PlaybackState playing = new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).build();
        // A separate app session reports PLAYING through the hook, so the next toggle follows that
        // reported state.
        framework.invoke(MediaSession.class.getMethod("setPlaybackState", PlaybackState.class),
                new MediaSession(app, "player"), playing);
        System.out.println("app reports PLAYING");
        press(controller, "PLAY_PAUSE");

        // Cancelling drops the module's record of the notification but keeps its session; the last
        // press shows what a key then fires.
        framework.invoke(NotificationManager.class.getMethod("cancel", int.class), nm, 1);
        System.out.println("notification cancelled");
        press(controller, "PLAY_PAUSE");
    }

    private PendingIntent broadcast(String action) {
        return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private void press(MediaController controller, String key) throws Exception {
        // An unknown name yields KEYCODE_UNKNOWN.
        int code = KeyEvent.keyCodeFromString("KEYCODE_MEDIA_" + key.trim());
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // Idling the main looper lets the broadcast run before the sent list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Same counting as the tests: only a broadcast sent since the previous press counts.
        String button = sent.size() > fired ? sent.get(sent.size() - 1).getAction() : "nothing";
        fired = sent.size();
        // The token's binder is the fake ISessionController, whose getPlaybackState returns the
        // state the proxy last set, or null if it never set one.
        System.out.println("key " + key.trim() + " fired " + button + "; proxy session "
                + controller.getSessionToken().getBinder().getPlaybackState());
    }
}
