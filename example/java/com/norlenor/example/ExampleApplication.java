package com.norlenor.example;

import android.app.Application;

import com.norlenor.NorleNor;

/**
 * The host app: it starts the SDK, which reads its settings from the manifest.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NorleNor.init(this);
    }
}
