/*
 * Builds a dynamic proxy for interfaces supplied at runtime and turns its OnSupport call into an
 * OaidCallback. createProxy stores the callback in a static field shared by every proxy, so the
 * callback from the latest call also receives results from proxies created earlier.
 */
package com.bririvan.sdk.oaid;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class OaidProxyHandler implements InvocationHandler {
    public static OaidCallback listener;

    public static Object createProxy(Class[] interfaces, OaidCallback callback) {
        listener = callback;
        return Proxy.newProxyInstance(OaidProxyHandler.class.getClassLoader(), interfaces, new OaidProxyHandler());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Any other method call on the proxy, including toString or hashCode, returns null without
        // reaching the callback.
        if ("OnSupport".equals(method.getName())) {
            Class clazz = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
            if (clazz != null) {
                Method getOaid = clazz.getMethod("getOAID");
                Object oaid = null;
                // Scans every argument for an IdSupplier instance and calls getOAID on it; when
                // several match, the last one's value is kept.
                for (Object object : args) {
                    if (object != null && clazz.isAssignableFrom(object.getClass()))
                        oaid = getOaid.invoke(object);
                }
                OaidCallback oaidCallback = listener;
                if (oaidCallback != null) {
                    String str;
                    // A null id, including the case where no argument matched, is passed on as an
                    // empty string, so the listener is called even when no id was found.
                    if (oaid == null)
                        str = "";
                    else
                        str = oaid.toString();
                    oaidCallback.onIdReceived(str);
                }
            }
        }
        return null;
    }
}
