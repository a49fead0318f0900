package com.zaldanix.clusbsync;

import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MountUsbManager
{
    private static final String TAG = "MountUsbManager";

    private static String mountServiceStubClass;
    private static Method isUsbMassStorageConnectedMethod;
    private static Object mountService;
    private static String isUsbMassStorageConnectedMethodName;
    private static String serviceManagerClassName = "android.os.ServiceManager";
    private static Method setUsbMassStorageEnabledMethod;
    private static String setUsbMassStorageEnabledMethodName;

    static {
        initCompatibility();
    }

    /**
     * Method to initialize compatibility
     */
    public static void initCompatibility() {
        // FROYO is API 8, where the mount interface lives in android.os.storage and its methods
        // have different names.
        if (App.GetSdkVersion() >= Build.VERSION_CODES.FROYO) {
            setupSdk8();
        } else {
            setupSdk3_7();
        }
    }

    /**
     * Mounts the Usb
     */
    public static void mount() {
        mount(true);
    }

    /**
     * Unmounts the Usb
     */
    public static void unMount() {
        mount(false);
    }

    /**
     * Call only when isAvailable() is true. invoke yields null on failure, and unboxing null
     * throws NullPointerException.
     */
    public static boolean isUsbMassStorageConnected() {
        return (Boolean) invoke(isUsbMassStorageConnectedMethod, mountService);
    }
    
    /**
     * Mounts or unmounts the Usb
     *
     * @param mount if true the device will be mounted. If false the device will
     *            be unmounted.
     */
    private static void mount(boolean mount) {
        // Never throws: a null method or a failing call is logged by invoke and ignored.
        invoke(setUsbMassStorageEnabledMethod, mountService, mount);
    }

    protected static Object mountVolume() {
        return null;
    }

    /**
     * Get an instance interface to the MountService
     *
     * @return The instance interface to the mount service
     */
    private static Object getMountService() {
        Object inter = null;
        try {
            Class<?> serviceManager = getClassForName(serviceManagerClassName);
            // getService is static, so the class object passed as receiver is ignored. This looks
            // up the binder registered as "mount".
            Object service = invoke(
                    getMethodFromClass(serviceManager, "getService", String.class),
                    serviceManager,
                    "mount");
            // asInterface turns the raw binder into a callable proxy. Missing classes or methods
            // give null at each step rather than throwing, so the result can be null without
            // reaching the catch.
            Class<?> stub = getClassForName(mountServiceStubClass);
            Method asInterface = getMethodFromClass(stub, "asInterface",
                    IBinder.class);
            inter = invoke(asInterface, stub, service);
        } catch (Exception e) {
            Log.e(TAG, "getMountService()");
        }
        return inter;
    }

    /**
     * Get a Method that takes no parameters and returns a boolean
     *
     * @param yourObject Object to get the Method from
     * @return A method that takes no parameters and returns a boolean
     */
    private static Method getUsbMassStorageConnectedMethod(Object yourObject) {
        Method m = null;
        if (yourObject != null) {
            // getMethod finds public methods only, looked up on the runtime class of the service
            // proxy.
            m = getMethodFromClass(yourObject.getClass(), isUsbMassStorageConnectedMethodName);
        }
        if (m == null) {
            Log.e(TAG, "getMassStorageConnectedMethod is null");
        }
        return m;
    }

    /**
     * Get a Method that takes a boolean and returns nothing
     *
     * @param yourObject Object to get the Method from
     * @return A method that takes a boolean and returns nothing
     */
    private static Method setMassStorageEnabledMethod(Object yourObject) {
        Method m = null;
        if (yourObject != null) {
            m = getMethodFromClass(yourObject.getClass(), setUsbMassStorageEnabledMethodName,
                    boolean.class);
        }
        if (m == null) {
            Log.d(TAG, "setMassStorageEnabledMethod is null");
        }
        return m;
    }

    /**
     * Every failure, including a null method, is logged and turned into a null return.
     */
    private static Object invoke(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "invoke()", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "invoke()", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "invoke()", e);
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "invoke()", e);
        } catch (Exception e) {
            Log.e(TAG, "invoke()", e);
        }
        return null;
    }

    private static Class<?> getClassForName(String name) {
        Class<?> c = null;
        try {
            c = Class.forName(name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (c == null) {
            Log.d(TAG, "class by name not found: " + name);
        }

        return c;
    }

    private static Method getMethodFromClass(Class<?> cClass, String methodName,
            Class<?>... parameterTypes) {
        Method method = null;
        try {
            method = cClass.getMethod(methodName, parameterTypes);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (method == null) {
            Log.d(TAG, "method not found: " + methodName);
        }
        return method;
    }

    /**
     * Determines which Class names, Methods, etc... to use for SDK version 3-7.
     */
    private static void setupSdk3_7() {
        mountServiceStubClass = "android.os.IMountService$Stub";
        setUsbMassStorageEnabledMethodName = "setMassStorageEnabled";
        isUsbMassStorageConnectedMethodName = "getMassStorageConnected";
        mountService = getMountService();
        if (mountService == null) {
            Log.e(TAG, "mountService could not be loaded");
        }
        setUsbMassStorageEnabledMethod = setMassStorageEnabledMethod(mountService);
        if (setUsbMassStorageEnabledMethod == null) {
            Log.e(TAG, "setUsbMassStorageEnabledMethod could not be loaded");
        }
        isUsbMassStorageConnectedMethod = getUsbMassStorageConnectedMethod(mountService);
        if (isUsbMassStorageConnectedMethod == null) {
            Log.e(TAG, "isUsbMassStorageConnectedMethod could not be loaded");
        }
    }

    /**
     * Determines which Class names, Methods, etc... to use for SDK version 8+.
     */
    private static void setupSdk8() {
        mountServiceStubClass = "android.os.storage.IMountService$Stub";
        isUsbMassStorageConnectedMethodName = "isUsbMassStorageConnected";
        setUsbMassStorageEnabledMethodName = "setUsbMassStorageEnabled";
        mountService = getMountService();
        if (mountService == null) {
            Log.e(TAG, "mountService could not be loaded");
        }
        setUsbMassStorageEnabledMethod = setMassStorageEnabledMethod(mountService);
        if (setUsbMassStorageEnabledMethod == null) {
            Log.e(TAG, "setUsbMassStorageEnabledMethod could not be loaded");
        }
        isUsbMassStorageConnectedMethod = getUsbMassStorageConnectedMethod(mountService);
        if (isUsbMassStorageConnectedMethod == null) {
            Log.e(TAG, "isUsbMassStorageConnectedMethod could not be loaded");
        }
    }

    /**
     * Gets the class of the mount service
     *
     * @return The mount service class loaded at runtime
     */
    public static Class<? extends Object> getMountServiceClass() {
        return mountService != null ? mountService.getClass() : null;
    }

    /**
     * Determines if mount manager is available
     *
     * @return True if the mount manager is available
     */
    public static boolean isAvailable() {
        return mountService != null;
    }

}
