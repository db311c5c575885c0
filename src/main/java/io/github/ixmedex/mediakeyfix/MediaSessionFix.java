/*
 * Runs a proxy MediaSession inside the hooked app and turns the media keys it receives into
 * presses of the app's own notification buttons. handleNotification stores a
 * MediaNotificationRecord, creates the session if a Context is known, puts the session token and
 * title metadata into the notification, and infers playing or paused from its buttons. Key
 * callbacks are posted to the main thread, where dispatchKey fires the recorded PendingIntent and
 * pushes a refreshed PlaybackState. Playback state reported through the setPlaybackState hook
 * takes precedence over the inferred one.
 */
package io.github.ixmedex.mediakeyfix;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import io.github.libxposed.api.XposedModule;

/**
 * 自建 MediaSession 代理。
 *
 * <p>本类承担两件事：
 * <ol>
 *   <li>维护一个处于活跃状态的真实 MediaSession，接收系统下发的媒体键。</li>
 *   <li>收到媒体键时，按下媒体通知里记录的对应按钮 PendingIntent。</li>
 * </ol>
 */
class MediaSessionFix {

    private static final String TAG = "MediaKeyFix";

    /**
     * Internal state codes, separate from PlaybackState's constants; refreshPlaybackState maps
     * them back, treating UNKNOWN as paused.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED  = 2;

    private final XposedModule module;
    /**
     * Created on the main looper, so session callbacks and every key dispatch run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 由 attachBaseContext / Application.onCreate 捕获的 Context，供 MediaSession 用。 */
    private Context appContext;

    private MediaSession session;
    /**
     * Replaced on each media notification and set to null by any cancel; dispatchKey does nothing
     * while it is null.
     */
    private MediaNotificationRecord record;

    /**
     * 只有 setPlaybackState hook 拿到的真实 state 会写回这里。没拦到就是 UNKNOWN。
     */
    private int observedState = STATE_UNKNOWN;

    /** [HEURISTIC] 仅从通知方向推断。 */
    private int inferredState = STATE_UNKNOWN;

    MediaSessionFix(XposedModule module) {
        this.module = module;
    }

    /** 捕获 Context，供稍后创建 session。 */
    void attachContext(Context ctx) {
        if (ctx != null) this.appContext = ctx;
    }

    /** 通知拦截入口。 */
    void handleNotification(Notification n) {
        if (n == null) return;
        if (!isMediaNotification(n)) return;

        record = MediaNotificationRecord.from(n);

        // 保证 session 存在
        ensureSession();

        try {
            // 把自己的 session token 放入通知 extras
            Bundle extras = n.extras;
            // Skipped while no session exists, for example before any Context has been captured.
            if (extras != null && session != null) {
                extras.putParcelable(Notification.EXTRA_MEDIA_SESSION, session.getSessionToken());
            }
            updateMetadata(n);
        } catch (Throwable t) {
            log(t);
        }

        // [HEURISTIC] 通知里"暂停"按钮 = 当前正在播放，"播放"按钮 = 当前已暂停
        inferredState = record.showsPauseIcon ? STATE_PLAYING : STATE_PAUSED;
        refreshPlaybackState();
    }

    void onCancel() {
        // 只清空记录，session 保持存活。
        record = null;
    }

    /* ==== 媒体通知分类 ==== */

    private boolean isMediaNotification(Notification n) {
        Bundle ex = n.extras;
        if (ex == null) return false;

        // MediaStyle 会把 session 放到这里
        if (ex.containsKey(Notification.EXTRA_MEDIA_SESSION)) return true;

        // A session token alone is enough, even without actions; otherwise actions are required,
        // and then a transport category or any action that classify() recognises marks it as
        // media.
        Notification.Action[] actions = n.actions;
        if (actions == null || actions.length == 0) return false;

        // transport 类别的通知直接视为媒体通知
        if (Notification.CATEGORY_TRANSPORT.equals(n.category)) return true;

        for (Notification.Action a : actions) {
            if (a != null && MediaNotificationRecord.classify(a) != ActionRole.OTHER) {
                return true;
            }
        }
        return false;
    }

    /* ==== Session 管理 ==== */

    synchronized void ensureSession() {
        // Synchronized so concurrent callers cannot build two sessions; a call made before any
        // Context is captured just returns, and the next notification or onCreate tries again.
        if (session != null) return;
        if (appContext == null) return;
        try {
            session = new MediaSession(appContext, "MediaKeyFix-Proxy");
            // The callback is set before setActive(true), so keys routed to the session once it
            // becomes active already reach ProxyCallback.
            session.setCallback(new ProxyCallback(), mainHandler);
            session.setActive(true);
            refreshPlaybackState();
        } catch (Throwable t) {
            log(t);
        }
    }

    /* ==== Playback state ==== */

    /** setPlaybackState hook 回调；代理 session 自己 push 的 state 不算。 */
    void observePlaybackState(Object target, PlaybackState state) {
        if (state == null || target == session) return;
        int st = state.getState();
        // Once PLAYING or PAUSED has been seen, observedState never returns to UNKNOWN, so
        // currentState() ignores inferredState from then on.
        if (st == PlaybackState.STATE_PLAYING) observedState = STATE_PLAYING;
        else if (st == PlaybackState.STATE_PAUSED) observedState = STATE_PAUSED;
        // 其它状态（BUFFERING / STOPPED / ERROR / ...）保持原值
    }

    /** 媒体键代按：根据 state 切换 PLAY/PAUSE 并刷新代理 session 的 state。 */
    private void dispatchKey(int keyCode) {
        mainHandler.post(() -> {
            // Reads record once into a local so that an onCancel between steps cannot null it
            // mid-switch.
            MediaNotificationRecord rec = record;
            if (rec == null) return;
            try {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        send(firstNonNull(rec.playAction, rec.playPauseAction, rec.contentIntent));
                        inferredState = STATE_PLAYING;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        send(firstNonNull(rec.pauseAction, rec.playPauseAction, rec.contentIntent));
                        inferredState = STATE_PAUSED;
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // A headset's single button toggles as well.
                        // Toggle example: if currentState() is PLAYING, the pause button is tried,
                        // then playPauseAction, then contentIntent; otherwise the play chain is
                        // used, and inferredState flips to the state just requested.
                        if (currentState() == STATE_PLAYING) {
                            send(firstNonNull(rec.pauseAction, rec.playPauseAction, rec.contentIntent));
                            inferredState = STATE_PAUSED;
                        } else {
                            send(firstNonNull(rec.playAction, rec.playPauseAction, rec.contentIntent));
                            inferredState = STATE_PLAYING;
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        send(firstNonNull(rec.stopAction, rec.contentIntent));
                        inferredState = STATE_PAUSED;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        // Next and previous have no fallback; a missing button makes send() a
                        // no-op, and inferredState is left unchanged.
                        send(rec.nextAction);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        send(rec.prevAction);
                        break;
                    default:
                        // ignore
                }
                // Runs for every key, ignored ones included, so the session reflects
                // currentState() after each dispatched press.
                refreshPlaybackState();
            } catch (Throwable t) {
                log(t);
            }
        });
    }

    private void send(PendingIntent pi) {
        if (pi == null) return;
        // Only CanceledException is caught here; anything else propagates to dispatchKey's catch.
        try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            log(e);
        }
    }

    private static PendingIntent firstNonNull(PendingIntent... items) {
        for (PendingIntent p : items) if (p != null) return p;
        return null;
    }

    /** [HEURISTIC] 优先用 observedState（若存在），否则用 inferredState。 */
    private int currentState() {
        return observedState != STATE_UNKNOWN ? observedState : inferredState;
    }

    /** 根据 currentState() 重算代理 session 的 PlaybackState 并 push 给系统。 */
    private void refreshPlaybackState() {
        if (session == null) return;

        // UNKNOWN collapses to paused; the advertised actions are fixed and leave out stop, with
        // position unknown and normal speed.
        int state = currentState() == STATE_PLAYING
                ? PlaybackState.STATE_PLAYING
                : PlaybackState.STATE_PAUSED;

        long actions = PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS;

        PlaybackState.Builder b = new PlaybackState.Builder();
        b.setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        b.setActions(actions);
        session.setPlaybackState(b.build());
    }

    private void updateMetadata(Notification n) {
        if (session == null || n.extras == null) return;
        Bundle ex = n.extras;

        // The title comes from EXTRA_TITLE and the artist from EXTRA_TEXT; a missing key is left
        // out, and the metadata is replaced whole each time.
        CharSequence title  = ex.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence artist = ex.getCharSequence(Notification.EXTRA_TEXT);

        MediaMetadata.Builder mb = new MediaMetadata.Builder();
        if (title  != null) mb.putString(MediaMetadata.METADATA_KEY_TITLE,  title.toString());
        if (artist != null) mb.putString(MediaMetadata.METADATA_KEY_ARTIST, artist.toString());
        session.setMetadata(mb.build());
    }

    /** 把 log 转接到模块自己的框架通道。 */
    private void log(Throwable t) {
        module.log(Log.ERROR, TAG, t.toString(), t);
    }

    /* ==== Session callback ==== */

    private final class ProxyCallback extends MediaSession.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            // Handles the key-down itself and returns true without calling super, so the base
            // class's translation of button events into onPlay, onPause and the like is skipped;
            // those overrides serve transport-control calls instead. A key-up returns false, so
            // one press fires one button.
            if (mediaButtonIntent == null) return false;
            KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
            dispatchKey(event.getKeyCode());
            return true;
        }

        @Override public void onPlay()               { dispatchKey(KeyEvent.KEYCODE_MEDIA_PLAY); }
        @Override public void onPause()              { dispatchKey(KeyEvent.KEYCODE_MEDIA_PAUSE); }
        @Override public void onSkipToNext()         { dispatchKey(KeyEvent.KEYCODE_MEDIA_NEXT); }
        @Override public void onSkipToPrevious()     { dispatchKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS); }
        @Override public void onStop()               { dispatchKey(KeyEvent.KEYCODE_MEDIA_STOP); }
    }
}
