// Part of the stand-in for the cloud-sync plug-in app (a separate app that no registry serves): its services do
// each request at once, on the calling thread, and stop.
package de.ixsatro.tt.plugin.simplesync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class PluginService extends Service {

    protected abstract void handle(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handle(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
