/*
 * Stand-in for the Xposed framework, the host program that loads a module into an app process.
 * It reads META-INF/xposed/java_init.list, creates and attaches each module named there and calls
 * onModuleLoaded and onPackageReady. hook() keeps each Method's hooker and exception mode, and
 * invoke() makes a call of a hooked method run through its hooker, as the framework does in an app.
 */
package host;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedFramework implements XposedInterface {

    private final Map<Method, Hooker> hookers = new HashMap<>();
    private final Map<Method, ExceptionMode> modes = new HashMap<>();

    /** Loads the modules into a process named processName and tells them that packageName is ready. */
    public void load(String processName, String packageName, ClassLoader appClassLoader) throws Exception {
        String list;
        try (InputStream in = XposedFramework.class.getClassLoader()
                .getResourceAsStream("META-INF/xposed/java_init.list")) {
            list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String entry : list.split("\n")) {
            if (entry.isBlank()) continue;
            XposedModule module = (XposedModule) Class.forName(entry.trim())
                    .getDeclaredConstructor().newInstance();
            module.attachFramework(this);
            module.onModuleLoaded(() -> processName);
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
                @Override public String getPackageName() { return packageName; }
                @Override public ClassLoader getClassLoader() { return appClassLoader; }
            });
        }
    }

    /** Calls method on thisObject through its hooker, if it has one. */
    public Object invoke(Method method, Object thisObject, Object... args) throws Throwable {
        boolean[] proceeded = {false};
        Chain chain = new Chain() {
            @Override public Object getThisObject() { return thisObject; }
            @Override public List<Object> getArgs() { return Arrays.asList(args); }
            @Override public Object getArg(int index) { return args[index]; }

            @Override
            public Object proceed() throws Throwable {
                proceeded[0] = true;
                method.setAccessible(true);
                try {
                    return method.invoke(thisObject, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
        Hooker hooker = hookers.get(method);
        if (hooker == null) return chain.proceed();
        try {
            return hooker.intercept(chain);
        } catch (Throwable t) {
            // An exception of the original method itself, or any in the default mode, passes on.
            if (proceeded[0] || modes.get(method) != ExceptionMode.PROTECTIVE) throw t;
            log(Log.ERROR, "XposedFramework", "Hooker of " + method + " threw; the call goes on", t);
            return chain.proceed();
        }
    }

    @Override
    public HookBuilder hook(Method method) {
        return new HookBuilder() {
            @Override
            public HookBuilder setExceptionMode(ExceptionMode mode) {
                modes.put(method, mode);
                return this;
            }

            @Override
            public void intercept(Hooker hooker) {
                hookers.put(method, hooker);
            }
        };
    }

    @Override
    public void log(int priority, String tag, String msg) {
        System.out.println(priority + " " + tag + ": " + msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        log(priority, tag, msg);
        tr.printStackTrace(System.out);
    }

    @Override
    public String getFrameworkName() {
        return "XposedFramework stand-in";
    }

    @Override
    public int getApiVersion() {
        return 101;
    }
}
