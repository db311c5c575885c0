/*
 * Stand-in for the libxposed API (io.github.libxposed:api, API 101 style), which no registry
 * reached here serves: only the members that MediaKeyFix calls. The framework that loads the
 * module implements it; XposedModule hands every call on to that framework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {

    /** What the framework does when a hooker throws: PROTECTIVE logs it and runs the call on. */
    enum ExceptionMode { DEFAULT, PROTECTIVE }

    /** One call of a hooked method, as a hooker sees it. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        /** Runs the original method with the same receiver and arguments. */
        Object proceed() throws Throwable;
    }

    @FunctionalInterface
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }

    HookBuilder hook(Method method);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

    String getFrameworkName();

    int getApiVersion();
}
