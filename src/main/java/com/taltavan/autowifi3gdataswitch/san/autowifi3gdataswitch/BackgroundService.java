/*
 * Declares a started service with no work of its own; onBind returns null, so clients cannot bind
 * to it.
 */
package com.taltavan.autowifi3gdataswitch.san.autowifi3gdataswitch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

//BACKGROUND SERVICE, started by MainActivity when it pauses
public class BackgroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
