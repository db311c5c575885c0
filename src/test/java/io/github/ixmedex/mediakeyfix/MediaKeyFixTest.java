/*
 * Runs the module end to end in Robolectric. Each test first installs MediaSessionService behind
 * the app's MediaSessionManager and then loads the module through XposedFramework. Platform calls
 * then go through framework.invoke, so they pass the module's hookers. A media notification posted
 * through hooked notify gets the module's session token in its extras. A MediaController on that
 * token sends keys and transport controls, and fired() reports which button's broadcast followed.
 * The tests share state through MediaSessionService.SESSIONS, the controller field and the fired
 * counter.
 */
package io.github.ixmedex.mediakeyfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import host.MediaSessionService;
import host.XposedFramework;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The jobs, run through the module as the framework stand-in joins it into an app. */
@RunWith(RobolectricTestRunner.class)
public class MediaKeyFixTest {

    /**
     * The same name is used as process and package, and it is not the module's own package, so the
     * module installs its hooks.
     */
    private static final String PKG = "com.example.player";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final XposedFramework framework = new XposedFramework();
    /**
     * XposedFramework.log prints to System.out, so tests search this buffer for log lines.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    /**
     * Set only by post() when the notification came back with a token; press() before any such
     * post has no controller to dispatch on.
     */
    private MediaController controller;
    /**
     * How many broadcast intents had been sent at the previous fired() call; it tells a new
     * broadcast apart from none.
     */
    private int fired;

    @Before
    public void load() throws Exception {
        // install must come before load so sessions the module creates reach the fake service; it
        // also clears SESSIONS, so index 0 is this test's first session.
        MediaSessionService.install(app);
        // Redirected before load so the "Loaded in process" and "Hooks installed" lines are
        // captured; autoflush makes them visible at once.
        System.setOut(new PrintStream(out, true));
        framework.load(PKG, PKG, getClass().getClassLoader());
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    private void attach(ContextWrapper wrapper, Context base) throws Throwable {
        // attachBaseContext is protected, hence getDeclaredMethod; invoke makes it accessible
        // before calling.
        framework.invoke(ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class), wrapper, base);
    }

    private void start() throws Throwable {
        // The hooker of attachBaseContext receives the app as base context; after that, posts
        // return a token.
        attach(new ContextWrapper(null), app);
        framework.invoke(Application.class.getDeclaredMethod("onCreate"), app);
    }

    private PendingIntent intent(String action) {
        // Every intent uses request code 0, so only the action tells them apart; each button's
        // broadcast can then be named by its action.
        return PendingIntent.getBroadcast(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification.Builder media(String... titles) {
        Notification.Builder b = new Notification.Builder(app, "player").setContentTitle("Song")
                .setContentText("Artist").setContentIntent(intent("content"));
        // Each action's intent action is its title, so fired() returns the title of the button
        // that was sent.
        for (String t : titles) b.addAction(new Notification.Action.Builder(null, t, intent(t)).build());
        return b;
    }

    /** Posts through the hooked notify(int, ...), or notify(String, int, ...) when tag is given. */
    private MediaSession.Token post(Notification n, String tag) throws Throwable {
        // A null tag selects the notify(int, Notification) overload; otherwise the tagged overload
        // is hooked and called.
        if (tag == null) {
            framework.invoke(NotificationManager.class.getMethod("notify", int.class, Notification.class), nm, 1, n);
        } else {
            framework.invoke(NotificationManager.class.getMethod("notify", String.class, int.class,
                    Notification.class), nm, tag, 1, n);
        }
        // The hook writes the token into this same Notification's extras, so a null here means the
        // module did not treat it as media.
        MediaSession.Token token = n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class);
        // A non-media post leaves the previous controller in place.
        if (token != null) controller = new MediaController(app, token);
        return token;
    }

    private MediaSession.Token post(String... titles) throws Throwable {
        return post(media(titles).build(), null);
    }

    private void report(int state) throws Throwable {
        // A fresh app-side session, not the module's proxy at index 0, reports the state through
        // the hooked setter, as a player app would.
        framework.invoke(MediaSession.class.getMethod("setPlaybackState", PlaybackState.class),
                new MediaSession(app, "player"), new PlaybackState.Builder().setState(state, 0, 1f).build());
    }

    /** The proxy pushing its own state, which the framework runs through the hook as well. */
    private void echo() throws Throwable {
        // Reads the proxy's own MediaSession from the platform callback's mMediaSession weak
        // reference and re-sends the PlaybackState it last set.
        WeakReference<?> own = ReflectionHelpers.getField(proxy().callback, "mMediaSession");
        framework.invoke(MediaSession.class.getMethod("setPlaybackState", PlaybackState.class),
                own.get(), proxy().values.get("PlaybackState"));
    }

    /** Which button's intent the last key fired, or "nothing". */
    private String fired() {
        // Runs queued main-looper work, so callbacks and broadcasts caused by the key have
        // happened before counting.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // For example, with 3 intents seen before and 4 now, this returns the 4th intent's action;
        // with still 3, it returns "nothing".
        String action = sent.size() > fired ? sent.get(sent.size() - 1).getAction() : "nothing";
        fired = sent.size();
        return action;
    }

    private String press(int keyCode) {
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return fired();
    }

    private MediaSessionService.Session proxy() {
        // The first session created since install; onCreateStartsThePausedActiveSessionFirst
        // checks that it carries the proxy tag.
        return MediaSessionService.SESSIONS.get(0);
    }

    private int state() {
        return ((PlaybackState) proxy().values.get("PlaybackState")).getState();
    }

    @Test
    public void loadsAndInstallsHooks() {
        assertTrue(out.toString().contains(
                "Loaded in process com.example.player with XposedFramework stand-in API 101"));
        assertTrue(out.toString().contains("Hooks installed for com.example.player"));
    }

    @Test
    public void skipsOwnPackageAndLogsFailedInstall() throws Exception {
        // The process is an app, but the package is the module's own, so no hooks are installed
        // for it.
        new XposedFramework().load(PKG, "io.github.ixmedex.mediakeyfix", getClass().getClassLoader());
        assertFalse(out.toString().contains("Hooks installed for io.github.ixmedex.mediakeyfix"));
        // A loader whose parent is the bootstrap loader; hook setup through it fails, and the
        // failure is logged.
        new XposedFramework().load(PKG, "com.example.other", new ClassLoader(null) {});
        assertTrue(out.toString().contains("Failed to install hooks for com.example.other"));
        assertFalse(out.toString().contains("Hooks installed for com.example.other"));
    }

    @Test
    public void attachBaseContextHandsOnTheContext() throws Throwable {
        // Before attachBaseContext has passed the hook, a media notification gets no token.
        assertNull(post("Pause"));
        ContextWrapper wrapper = new ContextWrapper(null);
        attach(wrapper, app);
        // The hooker still proceeds, so the wrapper gets its base context as usual.
        assertEquals(app, wrapper.getBaseContext());
        assertNotNull(post("Pause"));
        // A single session results from the attach and the post.
        assertEquals(1, MediaSessionService.SESSIONS.size());
    }

    @Test
    public void onCreateStartsThePausedActiveSessionFirst() throws Throwable {
        // Stays -1 if the app's own onCreate body never ran.
        int[] seen = {-1};
        Application own = new Application() {
            @Override public void onCreate() { seen[0] = MediaSessionService.SESSIONS.size(); }
        };
        attach(own, app);
        framework.invoke(Application.class.getDeclaredMethod("onCreate"), own);
        // One session already existed when the app's onCreate body ran, so the module's work comes
        // before proceed.
        assertEquals(1, seen[0]);
        assertEquals("MediaKeyFix-Proxy", proxy().tag);
        assertEquals(true, proxy().values.get("Active"));
        assertEquals(PlaybackState.STATE_PAUSED, state());
    }

    @Test
    public void notifyRecordsMediaNotificationsOnly() throws Throwable {
        start();
        for (String tag : new String[] {null, "tag"}) {
            // Pause and Next make the notification media; the proxy then carries its title, artist
            // and a PLAYING state, as a Pause button is shown.
            assertNotNull(post(media("Pause", "Next").build(), tag));
            MediaMetadata meta = (MediaMetadata) proxy().values.get("Metadata");
            assertEquals("Song", meta.getString(MediaMetadata.METADATA_KEY_TITLE));
            assertEquals("Artist", meta.getString(MediaMetadata.METADATA_KEY_ARTIST));
            assertEquals(PlaybackState.STATE_PLAYING, state());
            assertEquals("Next", press(KeyEvent.KEYCODE_MEDIA_NEXT));
        }
        // A notification whose only button has no media role gets no token.
        assertNull(post("Like"));
        Notification none = media().build();
        assertNull(post(none, null));
        assertEquals(none, shadowOf(nm).getNotification(1));
        // The untagged and the "tag" notification with id 1 are separate entries, and non-media
        // ones are still posted.
        assertEquals(2, shadowOf(nm).size());
        // A token alone marks media, and it is replaced by the proxy's; so does a transport category.
        Notification tokenOnly = new Notification.Builder(app, "player").build();
        MediaSession.Token own = new MediaSession(app, "player").getSessionToken();
        tokenOnly.extras.putParcelable(Notification.EXTRA_MEDIA_SESSION, own);
        assertNotEquals(own, post(tokenOnly, null));
        assertNotNull(post(media("Like").setCategory(Notification.CATEGORY_TRANSPORT).build(), null));
    }

    @Test
    public void cancelDropsTheRecordAndKeepsTheSession() throws Throwable {
        start();
        Method[] cancels = {NotificationManager.class.getMethod("cancel", int.class),
                NotificationManager.class.getMethod("cancel", String.class, int.class),
                NotificationManager.class.getMethod("cancelAll")};
        // args[i] holds the arguments for cancels[i].
        Object[][] args = {{1}, {"tag", 1}, {}};
        for (int i = 0; i < cancels.length; i++) {
            // Reposted each round because the previous cancel dropped the record.
            post("Next");
            assertEquals("Next", press(KeyEvent.KEYCODE_MEDIA_NEXT));
            framework.invoke(cancels[i], nm, args[i]);
            assertEquals("nothing", press(KeyEvent.KEYCODE_MEDIA_NEXT));
        }
        // No cancel variant creates or removes a session.
        assertEquals(1, MediaSessionService.SESSIONS.size());
    }

    @Test
    public void observedStateDecidesTheToggleOnceSeen() throws Throwable {
        start();
        echo();
        post("Play", "Pause");
        // Until the app reports a state, the toggle alternates, starting with Pause; the echo of
        // the proxy's own state does not count as a report.
        assertEquals("Pause", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("Play", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        report(PlaybackState.STATE_PAUSED);
        assertEquals("Play", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        report(PlaybackState.STATE_BUFFERING);
        // BUFFERING leaves the last reported PAUSED in force: the toggle still fires Play and the
        // proxy stays PAUSED.
        assertEquals("Play", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(PlaybackState.STATE_PAUSED, state());
        report(PlaybackState.STATE_PLAYING);
        assertEquals("Pause", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(PlaybackState.STATE_PLAYING, state());
    }

    @Test
    public void keysAndTransportControlsPressTheButtons() throws Throwable {
        start();
        post("Previous", "Play", "Pause", "Next", "Stop");
        MediaController.TransportControls controls = controller.getTransportControls();
        // Transport controls reach the proxy's callback onPlay, onPause and so on, like keys, and
        // play and pause also set the proxy's state.
        controls.play();
        assertEquals("Play", fired());
        assertEquals(PlaybackState.STATE_PLAYING, state());
        controls.pause();
        assertEquals("Pause", fired());
        assertEquals(PlaybackState.STATE_PAUSED, state());
        controls.skipToNext();
        assertEquals("Next", fired());
        controls.skipToPrevious();
        assertEquals("Previous", fired());
        controls.stop();
        assertEquals("Stop", fired());
        assertEquals("Play", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("Previous", press(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        // Only ACTION_DOWN events fire a button.
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("nothing", fired());
        // HEADSETHOOK toggles like PLAY_PAUSE; the previous toggle fired Play, so this one fires
        // Pause.
        assertEquals("Pause", press(KeyEvent.KEYCODE_HEADSETHOOK));
    }

    @Test
    public void keysFallBackToPlayPauseThenContent() throws Throwable {
        start();
        post("Pause");
        // With only a Pause button, PLAY falls back to it, STOP falls back to the content intent,
        // and NEXT and PREVIOUS fire nothing.
        assertEquals("Pause", press(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals("content", press(KeyEvent.KEYCODE_MEDIA_STOP));
        assertEquals("nothing", press(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("nothing", press(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        post("Next");
        // Without any play or pause button, both PLAY and PAUSE fall back to the content intent.
        assertEquals("content", press(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals("content", press(KeyEvent.KEYCODE_MEDIA_PAUSE));
    }

    @Test
    public void moduleIsListedWithItsNameDescriptionAndIcon() throws Exception {
        PackageManager pm = app.getPackageManager();
        ApplicationInfo info = pm.getApplicationInfo("io.github.ixmedex.mediakeyfix", 0);
        assertEquals(app.getString(R.string.app_name), info.loadLabel(pm).toString());
        assertEquals("MediaKeyFix", info.loadLabel(pm).toString());
        assertEquals(app.getString(R.string.module_description), info.loadDescription(pm).toString());
        // A nonzero icon resource that also loads as a drawable.
        assertNotEquals(0, info.icon);
        assertNotNull(app.getDrawable(info.icon));
    }
}
