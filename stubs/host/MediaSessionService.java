/*
 * Stand-in for the system's media session service, the host part that Robolectric lacks. It takes
 * the place of a MediaSessionManager's ISessionManager and keeps each MediaSession created through
 * it: its tag, its callback and what it last set (Active, PlaybackState, Metadata, ...). A
 * MediaController on the session's token reads those back, and its media button events and
 * transport controls (play, pause, stop, next, previous) reach the session's callback, as they do
 * on a device.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Process;
import android.view.KeyEvent;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaSessionService {

    /** One MediaSession as the service sees it. */
    public static final class Session {
        public final String tag;
        /** What the session last set, by the name of its setter less "set". */
        public final Map<String, Object> values = new HashMap<>();
        public final ISessionCallback callback;

        Session(String tag, ISessionCallback callback) {
            this.tag = tag;
            this.callback = callback;
        }
    }

    /** The sessions created since install, oldest first. */
    public static final List<Session> SESSIONS = new ArrayList<>();

    private MediaSessionService() {}

    /** Puts the service behind the MediaSessionManager that sessions made with context use. */
    public static void install(Context context) throws ReflectiveOperationException {
        SESSIONS.clear();
        Field service = MediaSessionManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(context.getSystemService(MediaSessionManager.class),
                proxy(ISessionManager.class, (method, args) -> {
                    if (!method.getName().equals("createSession")) return null;
                    Session session = new Session((String) args[2], (ISessionCallback) args[1]);
                    SESSIONS.add(session);
                    ISessionController controller = proxy(ISessionController.class,
                            (m, a) -> control(session, m.getName(), a));
                    return proxy(ISession.class, (m, a) -> {
                        if (m.getName().equals("getController")) return controller;
                        if (m.getName().startsWith("set")) session.values.put(m.getName().substring(3), a[0]);
                        return null;
                    });
                }));
    }

    private static Object control(Session session, String name, Object[] a) throws Exception {
        int pid = Process.myPid();
        int uid = Process.myUid();
        switch (name) {
            case "sendMediaButton":
                session.callback.onMediaButtonFromController((String) a[0], pid, uid,
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]));
                return true;
            case "play": session.callback.onPlay((String) a[0], pid, uid); return null;
            case "pause": session.callback.onPause((String) a[0], pid, uid); return null;
            case "stop": session.callback.onStop((String) a[0], pid, uid); return null;
            case "next": session.callback.onNext((String) a[0], pid, uid); return null;
            case "previous": session.callback.onPrevious((String) a[0], pid, uid); return null;
            case "getTag": return session.tag;
            default: return name.startsWith("get") ? session.values.get(name.substring(3)) : null;
        }
    }

    private interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    /** An implementation of a binder interface whose calls go to handler. */
    private static <T> T proxy(Class<T> type, Handler handler) {
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                        if (method.getName().equals("asBinder")) return binder;
                        Object result = handler.handle(method, args);
                        Class<?> returns = method.getReturnType();
                        // A call the service does not answer gives the return type's default.
                        if (result == null && returns.isPrimitive() && returns != void.class) {
                            return Array.get(Array.newInstance(returns, 1), 0);
                        }
                        return result;
                    }
                }));
    }
}
