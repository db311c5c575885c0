/*
 * Stand-in for the libxposed API (io.github.libxposed:api, API 101 style): the base class of a
 * module. The framework creates the module with its no-arg constructor and attaches itself before
 * any callback; every XposedInterface call is handed on to it.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    private XposedInterface base;

    public XposedModule() {}

    public final void attachFramework(XposedInterface base) {
        this.base = base;
    }

    @Override
    public final HookBuilder hook(Method method) {
        return base.hook(method);
    }

    @Override
    public final void log(int priority, String tag, String msg) {
        base.log(priority, tag, msg);
    }

    @Override
    public final void log(int priority, String tag, String msg, Throwable tr) {
        base.log(priority, tag, msg, tr);
    }

    @Override
    public final String getFrameworkName() {
        return base.getFrameworkName();
    }

    @Override
    public final int getApiVersion() {
        return base.getApiVersion();
    }
}
