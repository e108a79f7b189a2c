package com.dorbevex.android.internal.utils;

import java.lang.reflect.Method;

/**
 * Reads the device and user ids of the optional Tune SDK, reached by reflection so that the SDK
 * does not depend on it.
 */
public class TuneSDKInteractor {

    private static final String TUNE_CLASS = "com.tune.Tune";

    private Object tune;

    public TuneSDKInteractor() {
    }

    /**
     * @throws ClassNotFoundException When the Tune SDK is not in the app.
     */
    public void setUp() throws Exception {
        Class<?> tuneClass = Class.forName(TUNE_CLASS);
        // getInstance is static, hence the null receiver.
        tune = tuneClass.getMethod("getInstance").invoke(null);
    }

    public String getTuneDeviceId() throws Exception {
        return call("getAndroidId");
    }

    public String getTuneUserId() throws Exception {
        return call("getUserId");
    }

    private String call(String methodName) throws Exception {
        // Before setUp, or when getInstance returned null, both ids are null.
        if (tune == null) {
            return null;
        }
        // Only public methods are found. A missing one throws NoSuchMethodException to the caller.
        Method method = tune.getClass().getMethod(methodName);
        Object value = method.invoke(tune);
        return value == null ? null : value.toString();
    }
}
