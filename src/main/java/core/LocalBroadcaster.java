package core;

import android.content.Context;
import android.content.Intent;

/** Sends intents to this app's own receivers only. */
public final class LocalBroadcaster {
    private final Context context;

    private LocalBroadcaster(Context context) {
        this.context = context;
    }

    public static LocalBroadcaster getInstance(Context context) {
        return new LocalBroadcaster(context.getApplicationContext());
    }

    public void send(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
