/*
 * Keeps the application context in a static field, set once when the Application is created.
 */
package com.galdario.weldatro;

import android.app.Application;
import android.content.Context;

public class MyApp extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
