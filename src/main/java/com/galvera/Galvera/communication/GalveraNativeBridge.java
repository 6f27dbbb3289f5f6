/*
 * Keeps typed overlay settings in a map guarded by the class lock, and calls public no-argument
 * static methods of the registered class by reflection. Getters return the default, or leave out
 * untouched, when a key is absent. Native calls yield false, 0 or nothing when no class is set,
 * the method is missing or the call throws, and log the failure only when logErrors is true.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.device.Logger;

import java.util.HashMap;
import java.util.Map;

// The Java half of the bridge to the SDK's native recorder: the overlay
// settings that the native renderer reads, and calls into it by name.
public final class GalveraNativeBridge {
    /**
     * Holds boxed Integer, Boolean or float[] values; reading a key through the getter of another
     * type throws ClassCastException.
     */
    private static final Map<String, Object> settings = new HashMap<String, Object>();
    /**
     * Volatile so a class set on one thread is seen by callStatic on the threads started for async
     * calls.
     */
    private static volatile Class<?> nativeClass;

    public static void setNativeClass(Class<?> cls) {
        nativeClass = cls;
    }

    public static synchronized void setInt(String key, int value) {
        settings.put(key, Integer.valueOf(value));
    }

    public static synchronized int getInt(String key, int defaultValue) {
        Object value = settings.get(key);
        return value != null ? ((Integer)value).intValue() : defaultValue;
    }

    public static synchronized void setBoolean(String key, boolean value) {
        settings.put(key, Boolean.valueOf(value));
    }

    public static synchronized boolean getBoolean(String key, boolean defaultValue) {
        Object value = settings.get(key);
        return value != null ? ((Boolean)value).booleanValue() : defaultValue;
    }

    public static synchronized void setFloatArray(String key, float values[]) {
        // Cloned so that later writes to the caller's array do not change the stored setting.
        settings.put(key, values.clone());
    }

    /**
     * Copies at most out.length values: a stored 4-element array read into a 3-element out fills
     * only the first three.
     */
    public static synchronized void getFloatArray(String key, float out[]) {
        float values[] = (float[])settings.get(key);
        if (values != null)
            System.arraycopy(values, 0, out, 0, Math.min(values.length, out.length));
    }

    public static boolean isReadyForRecording() {
        return callStaticBooleanMethod(false, "isReadyForRecording");
    }

    public static boolean callStaticBooleanMethod(boolean logErrors, String name) {
        Object result = callStatic(logErrors, name);
        return result instanceof Boolean && ((Boolean)result).booleanValue();
    }

    public static int callStaticIntMethod(boolean logErrors, String name) {
        Object result = callStatic(logErrors, name);
        return result instanceof Integer ? ((Integer)result).intValue() : 0;
    }

    /**
     * With async true the call runs on a new thread and this method returns at once, so any
     * failure is only logged, and only with logErrors set.
     */
    public static void callStaticVoidMethod(final boolean logErrors, boolean async, final String name) {
        if (async) {
            new Thread(new Runnable() {
                public final void run() {
                    callStatic(logErrors, name);
                }
            }).start();
        } else {
            callStatic(logErrors, name);
        }
    }

    private static Object callStatic(boolean logErrors, String name) {
        Class<?> cls = nativeClass;
        try {
            if (cls == null)
                throw new IllegalStateException("no native class registered");
            // getMethod finds only public methods with no parameters; invoke with a null receiver
            // calls a static one, and exceptions it throws arrive wrapped in
            // InvocationTargetException, caught below.
            return cls.getMethod(name).invoke(null);
        } catch (Exception e) {
            if (logErrors)
                Logger.error("Native call " + name + " failed : " + e);
            return null;
        }
    }
}
