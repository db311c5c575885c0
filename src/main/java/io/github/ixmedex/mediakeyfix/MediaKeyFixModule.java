/*
 * Hooks each app process except the module's own so that a proxy MediaSession can stand in for the
 * app's media controls. The Context captured from attachBaseContext and Application.onCreate goes
 * to a single shared MediaSessionFix, and onCreate also creates the session. NotificationManager
 * notify calls pass their Notification in to be recorded, cancel calls drop that record, and
 * MediaSession.setPlaybackState calls report the app's real playback state. Every hook does its
 * work first and then returns chain.proceed() unchanged.
 */
package io.github.ixmedex.mediakeyfix;

import android.app.Notification;
import android.content.Context;
import android.media.session.PlaybackState;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;

/**
 * MediaKeyFix — libxposed 模块。
 *
 * <p>思路：拦截 Application.onCreate，创建并提前激活一个自建的 MediaSession，
 * 让系统把它当成活跃媒体应用。同时拦截 NotificationManager.notify，记录媒体通知的按钮
 * PendingIntent，供代理 session 在收到媒体键时"代按"。
 *
 * <ul>
 *   <li>用 ContextWrapper.attachBaseContext 捕获 Context。</li>
 *   <li>每个 hook 都原样返回 chain.proceed() 的结果。</li>
 * </ul>
 */
public final class MediaKeyFixModule extends XposedModule {

    /**
     * Package name of the module itself; onPackageReady skips it so no hooks are installed into
     * the module's own app.
     */
    private static final String SELF_PACKAGE = "io.github.ixmedex.mediakeyfix";
    private static final String TAG = "MediaKeyFix";

    /**
     * One instance per module object, shared by every hook below, so the context, session,
     * notification record and playback state all live there.
     */
    private final MediaSessionFix fix = new MediaSessionFix(this);

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        log(Log.INFO, TAG, "Loaded in process " + param.getProcessName()
                + " with " + getFrameworkName() + " API " + getApiVersion());
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        String pkg = param.getPackageName();
        if (SELF_PACKAGE.equals(pkg)) return;
        try {
            // 注意：这里 catch 的是"装 hook 本身的异常"（比如类名改了）。
            //       hook 装好之后由框架自行在 hook 周期内运行，不应再被这段包裹。
            installHooks(param.getClassLoader());
            log(Log.INFO, TAG, "Hooks installed for " + pkg);
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "Failed to install hooks for " + pkg, t);
        }
    }

    /**
     * Looks up each target with Class.forName(..., false, cl) so no class is initialized; a lookup
     * that throws aborts the rest, leaving hooks already installed in place and the error logged
     * by onPackageReady.
     */
    private void installHooks(ClassLoader cl) throws Exception {
        // ContextWrapper.attachBaseContext 捕获已附着的 Context
        Class<?> cwCls = Class.forName("android.content.ContextWrapper", false, cl);
        Method attachBase = cwCls.getDeclaredMethod("attachBaseContext", Context.class);
        hook(attachBase)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // Runs for every ContextWrapper subclass, activities and services included, so
                    // appContext ends up as the last non-null Context attached; a null argument is
                    // ignored.
                    Object ctx = chain.getArg(0);
                    if (ctx instanceof Context) fix.attachContext((Context) ctx);
                    return chain.proceed();
                });

        // Application.onCreate 触发 session 接管
        Class<?> appCls = Class.forName("android.app.Application", false, cl);
        Method onCreate = appCls.getDeclaredMethod("onCreate");
        hook(onCreate)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // The Application overrides any earlier Context, and the session is created
                    // before the app's own onCreate runs via proceed(); ensureSession does nothing
                    // once a session exists.
                    fix.attachContext((Context) chain.getThisObject());
                    fix.ensureSession();
                    return chain.proceed();
                });

        // NotificationManager.notify / cancel
        Class<?> nmCls = Class.forName("android.app.NotificationManager", false, cl);

        Method notifyInt = nmCls.getMethod("notify", int.class, Notification.class);
        hook(notifyInt)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // Called before proceed() so the session token and metadata written into the
                    // Notification's extras are part of what actually gets posted; a null from
                    // extractNotification is ignored downstream.
                    fix.handleNotification(extractNotification(chain));
                    return chain.proceed();
                });

        Method notifyStr = nmCls.getMethod("notify", String.class, int.class, Notification.class);
        hook(notifyStr)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    fix.handleNotification(extractNotification(chain));
                    return chain.proceed();
                });

        Method cancelInt = nmCls.getMethod("cancel", int.class);
        hook(cancelInt)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // Any cancel, whatever its id or tag, clears the stored button record; the
                    // session itself stays alive.
                    fix.onCancel();
                    return chain.proceed();
                });

        Method cancelStr = nmCls.getMethod("cancel", String.class, int.class);
        hook(cancelStr)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    fix.onCancel();
                    return chain.proceed();
                });

        Method cancelAll = nmCls.getMethod("cancelAll");
        hook(cancelAll)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    fix.onCancel();
                    return chain.proceed();
                });

        // MediaSession.setPlaybackState —— 旁路观察音源真实 state
        Class<?> msCls = Class.forName("android.media.session.MediaSession", false, cl);
        Method setPlaybackState = msCls.getMethod("setPlaybackState", PlaybackState.class);
        hook(setPlaybackState)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // Observed before proceed(); only PLAYING and PAUSED change the stored state,
                    // and a null argument or a call on the proxy session itself is ignored.
                    fix.observePlaybackState(chain.getThisObject(), (PlaybackState) chain.getArg(0));
                    return chain.proceed();
                });
    }

    /** 找到 notify(...) 实参里第一个 Notification（跳过 String tag / int id） */
    private static Notification extractNotification(XposedInterface.Chain chain) {
        for (Object a : chain.getArgs()) {
            if (a instanceof Notification) return (Notification) a;
        }
        return null;
    }
}
