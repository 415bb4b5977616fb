package core;

import android.app.Notification;
import android.content.Context;

public final class NotificationHelper {

    public static class Builder extends Notification.Builder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
