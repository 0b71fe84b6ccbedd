/*
 * Stand-in for the host's bundle framework com.huawei.w3.osgi.framework.BundleAccess: calls a public method of a
 * bundle's service (IBundleService) by name, synchronously, through reflection. The bundles here are this
 * application's: com.huawei.it.w3m.im, whose service is IMBundleService. A bundle that is not here answers null,
 * as an absent bundle does.
 */
package com.huawei.w3.osgi.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import android.util.Log;

public class BundleAccess {

    private static final String TAG = "BundleAccess";

    /** Service class of each bundle that is here. */
    private static final Map<String, String> SERVICES = new HashMap<String, String>();

    static {
        SERVICES.put("com.huawei.it.w3m.im", "com.huawei.it.w3m.im.commom.util.IMBundleService");
    }

    private static BundleAccess instance;

    private final Map<String, Object> services = new HashMap<String, Object>();

    public static synchronized BundleAccess getInstance() {
        if (instance == null) {
            instance = new BundleAccess();
        }
        return instance;
    }

    /** The method's return value, or null when the bundle, its service or the method is not here or the call failed. */
    public Object callServiceSync(String bundle, String method, Object[] args) {
        Object service = service(bundle);
        if (service == null) {
            Log.w(TAG, "bundle " + bundle + " is not installed");
            return null;
        }
        Object[] callArgs = args == null ? new Object[0] : args;
        Method target = find(service.getClass(), method, callArgs);
        if (target == null) {
            Log.w(TAG, "bundle " + bundle + " has no service method " + method);
            return null;
        }
        try {
            return target.invoke(service, callArgs);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "service method " + bundle + "/" + method + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "service method " + bundle + "/" + method + " not callable", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "service method " + bundle + "/" + method + " does not take these arguments", e);
        }
        return null;
    }

    private synchronized Object service(String bundle) {
        Object service = services.get(bundle);
        String className = SERVICES.get(bundle);
        if (service == null && className != null) {
            try {
                service = Class.forName(className).getDeclaredConstructor().newInstance();
                services.put(bundle, service);
            } catch (Exception e) {
                Log.e(TAG, "service of bundle " + bundle + " not available", e);
            }
        }
        return service instanceof IBundleService ? service : null;
    }

    private static Method find(Class<?> type, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                // a primitive parameter takes its boxed value; invoke() refuses one of the wrong kind
                fits = args[i] == null ? !params[i].isPrimitive() : params[i].isPrimitive() || params[i].isInstance(args[i]);
            }
            if (fits) {
                return method;
            }
        }
        return null;
    }
}
