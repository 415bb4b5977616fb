/*
 * Runs a VPN service whose connection work is done by a tunnel core class reached only through
 * reflection, driven from a background AsyncTask. A bound client gets a LocalBinder, whose connect
 * starts a ConnectTask. That task builds the core, registers this service and itself with it as
 * listeners, then loops over connection attempts: it waits on the shared static monitor while the
 * network is down and retries after failures. A ConnectivityReceiver registered in onStartCommand,
 * and the task's stop method, both notify that monitor so a waiting loop wakes early. Progress
 * goes out as local broadcasts and as a single foreground notification, and the traffic counters
 * are static, so they persist across tasks until onDestroy zeroes them.
 */
package com.velrerio.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import core.ConnectRequest;
import core.ConnectionCallbacks;
import core.ConnectionEvents;
import core.ReflectionHelper;
import core.SessionHandle;
import core.ServiceHost;
import core.TrafficListener;
import core.TunnelListener;
import core.VpnSession;

public class AppVpnService extends VpnService implements ServiceHost, TunnelListener {

    // Woken when the network comes back or the connection is stopped.
    public static Object monitor = new Object();
    /**
     * Static total that addBytesSent raises from the core's traffic callbacks, so it spans every
     * task and instance until onDestroy resets it to 0.
     */
    private static long bytesSent = 0;
    /**
     * Counterpart of bytesSent, raised by addBytesReceived and zeroed in onDestroy.
     */
    private static long bytesReceived = 0;
    /**
     * Nothing in this class assigns it except resetDailyCounter, which caps it at one day,
     * 86,400,000 ms.
     */
    private static long dayMillis;
    /**
     * Set through setContext and read by LocalBinder.getContext under connectionLock. onDestroy
     * and onRevoke cast it to VpnSession, so it must hold one before either runs.
     */
    private Context context;
    private SessionHandle sessionHandle;
    private IBinder binder = new LocalBinder();
    /**
     * Guards reads of context in LocalBinder.getContext, and is handed out by getConnectionLock.
     */
    private Object connectionLock = new Object();
    /**
     * At most one task is kept; LocalBinder.connect replaces it only once it has FINISHED.
     */
    private ConnectTask connectTask;
    private ConnectivityReceiver connectivityReceiver;

    @Override
    public final VpnService.Builder createBuilder() {
        // Implements ServiceHost, so the core gets a fresh VpnService.Builder tied to this service
        // for setting up the tunnel interface.
        return this.new Builder();
    }

    public static long getBytesSent() {
        return bytesSent;
    }

    /**
     * Runs the connection loop on a pool thread and also serves as the core's callback object for
     * connection state, messages and traffic counts.
     */
    public final class ConnectTask extends AsyncTask<ConnectRequest, String, String> implements ConnectionCallbacks, ConnectionEvents, TrafficListener {
        private AppVpnService service;
        private Object vpnCore;
        /**
         * Counts retries since the last onConnected, and is compared with maxRetries both in the
         * loop and in onPostExecute.
         */
        private int retryCount = 0;
        private int maxRetries = 10;
        private int retryDelayMs = 1500;
        /**
         * Becomes true when the loop ends through an exception, so onPostExecute adds an error
         * broadcast. onDestroy and onRevoke clear it after stopping the task.
         */
        public boolean failed = false;

        private ConnectTask() {
            service = AppVpnService.this;
        }

        // The tunnel core is only reachable through reflection.
        private Class coreClass() {
            return (Class) ReflectionHelper.lookup('\u33eb', 95, 3);
        }

        private Throwable causeOf(Throwable thrown) {
            // Reflection wraps what the target throws, for example in InvocationTargetException.
            // Unwrapping it lets a SocketTimeoutException raised inside the core reach the loop's
            // instanceof checks as itself.
            Throwable cause = thrown.getCause();
            return cause != null ? cause : thrown;
        }

        private Object newCore() throws Throwable {
            try {
                // Needs a no-argument constructor on the core class; any failure is rethrown as
                // its cause.
                return coreClass().getDeclaredConstructor().newInstance();
            } catch (Throwable e) {
                throw causeOf(e);
            }
        }

        // Calls a method of the tunnel core and rethrows what the call itself threw.
        private void invokeCore(Object target, String name, Class[] parameterTypes, Object[] args) throws Throwable {
            try {
                // getMethod finds only public methods. With null parameterTypes and null args, it
                // calls a no-argument method.
                coreClass().getMethod(name, parameterTypes).invoke(target, args);
            } catch (Throwable e) {
                throw causeOf(e);
            }
        }

        private boolean isCoreStopped() throws Exception {
            // Reads a public instance boolean on the current core. With vpnCore still null,
            // reading an instance field throws NullPointerException.
            return coreClass().getField("\u02cb").getBoolean(vpnCore);
        }

        private String runConnection(ConnectRequest... reqs) {
            try {
                try {
                    try {
                        // All registration happens before the first connection attempt. The same
                        // method name is resolved to different overloads by parameter type, for
                        // the host, the tunnel listener and the task's three callback roles.
                        vpnCore = newCore();
                        invokeCore(vpnCore, "\u02ce", new Class[]{ServiceHost.class}, new Object[]{service});
                        invokeCore(vpnCore, "\u02cf", new Class[]{TunnelListener.class}, new Object[]{service});
                        invokeCore(vpnCore, "\u02cf", new Class[]{ConnectionCallbacks.class}, new Object[]{this});
                        invokeCore(vpnCore, "\u02cf", new Class[]{ConnectionEvents.class}, new Object[]{this});
                        invokeCore(vpnCore, "\u02cf", new Class[]{TrafficListener.class}, new Object[]{this});
                        int errorCount = 0;

                        while (true) {
                            // Stops when the core's flag is set, the task is cancelled, or
                            // retryCount passes maxRetries (10). Counting from 0, that allows 11
                            // failed attempts in a row before giving up. onConnected resets the
                            // count, so the limit only applies to failures in a row.
                            if (isCoreStopped() || isCancelled() || retryCount > maxRetries) {
                                break;
                            }
                            failed = false;
                            if (!service.isNetworkConnected()) {
                                service.broadcastStatus("velrerio.connectionstatewaitingnetwork");
                                service.showNotification(R.string.velrerio_status_notification_waiting_network_message);
                                synchronized (monitor) {
                                    // Waits at most 5 s. ConnectivityReceiver or stop can wake it
                                    // sooner, and continue then re-checks the stop conditions
                                    // before testing the network again.
                                    monitor.wait(5000L);
                                }
                                continue;
                            }
                            // Only the first request is used. An empty array throws
                            // ArrayIndexOutOfBoundsException, which the outer catch turns into
                            // failed = true.
                            ConnectRequest request = reqs[0];
                            try {
                                // Only socket errors lead to a message and a reset of the core
                                // through the two no-argument calls. Any other Exception is
                                // printed and the loop falls through to the retry step, while an
                                // Error escapes the loop entirely.
                                invokeCore(vpnCore, "\u02cb", new Class[]{ConnectRequest.class}, new Object[]{request});
                            } catch (Exception e) {
                                e.printStackTrace(System.out);
                                errorCount++;
                                // SocketTimeoutException does not extend SocketException, so each
                                // failure sends exactly one of the two messages.
                                if (e instanceof SocketTimeoutException || e instanceof SocketException) {
                                    if (e instanceof SocketTimeoutException) {
                                        service.broadcastState("velrerio.connectionstateconnectionmessage", "Connection Timeout");
                                    }
                                    if (e instanceof SocketException) {
                                        service.broadcastState("velrerio.connectionstateconnectionmessage", "Connection Failed");
                                    }
                                    if (errorCount > 0) {
                                        invokeCore(vpnCore, "\u02ca", null, null);
                                        invokeCore(vpnCore, "\u0971", null, null);
                                        errorCount = 0;
                                    }
                                }
                            }
                            // Each retry adds a 1.5 s pause. Tracing a run of failures, retryCount
                            // 10 still passes here and becomes 11, and the top check then ends the
                            // loop because 11 > 10.
                            if (!isCoreStopped() && !isCancelled() && retryCount <= maxRetries) {
                                retryCount++;
                                Thread.sleep(retryDelayMs);
                                service.broadcastStatus("velrerio.connectionstatereconnecting");
                                service.showNotification(R.string.velrerio_status_notification_reconnecting_message);
                                continue;
                            }
                            if (isCoreStopped() || isCancelled()) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                        failed = true;
                    }
                } finally {
                    // Runs on every exit, so the disconnecting broadcast and the core's
                    // no-argument shutdown call happen even after an exception. vpnCore is null
                    // only if construction failed.
                    service.broadcastStatus("velrerio.connectionstatedisconnecting");
                    if (vpnCore != null) {
                        invokeCore(vpnCore, "\u02ce", null, null);
                    }
                }
                // onPostExecute ignores this value and reads failed and retryCount instead.
                return "";
            } catch (Throwable e) {
                // rethrow lets checked throwables from reflection leave doInBackground, which
                // cannot declare them.
                throw rethrow(e);
            }
        }

        @Override
        protected final String doInBackground(ConnectRequest... reqs) {
            return runConnection(reqs);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground starts.
            service.broadcastStatus("velrerio.connectionstateconnecting");
        }

        @Override
        protected final void onProgressUpdate(String... values) {
            // Runs on the main thread after onConnected calls publishProgress.
            super.onProgressUpdate(values);
            try {
                if (AppVpnService.dayMillis > 1000 * 60 * 5) {
                    long current = AppVpnService.dayMillis;
                }
            } catch (Exception ex) {
                service.broadcastState("velrerio.connectionstateconnectionmessage", "ERROR! SOME COMPONENTS WERE ABSENT");
                this.stop();
            }
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread after the loop. After exhausted retries retryCount is 11, so
            // the unrecoverable notification and reconnection-error broadcast follow the
            // disconnected ones.
            service.broadcastStatus("velrerio.connectionstatedisconnected");
            if (failed) {
                service.broadcastStatus("velrerio.connectionstateconnectionerror");
            }
            service.showNotification(R.string.velrerio_status_notification_disconnected_message);
            if (retryCount >= maxRetries) {
                service.showNotification(R.string.velrerio_status_notification_error_unrecoverable_error_message);
                service.broadcastStatus("velrerio.connectionstatereconnectionerror");
            }
        }

        @Override
        public final void reportMessage(String message) {
            service.broadcastState("velrerio.connectionstateconnectionmessage", message);
        }

        @Override
        public final void addBytesSent(long bytes) {
            // Called from the core's thread, so the count lands in the static total shared by all
            // tasks.
            bytesSent += bytes;
        }

        @Override
        public final void addBytesReceived(long bytes) {
            bytesReceived += bytes;
        }

        @Override
        public final void onConnected() {
            // publishProgress schedules onProgressUpdate on the main thread, while the broadcast
            // and notification are sent directly from the calling thread.
            retryCount = 0;
            publishProgress("");
            service.broadcastStatus("velrerio.connectionstateconnected");
            service.showNotification(R.string.velrerio_status_notification_connected_message);
        }

        /**
         * Sets two boolean fields on the core and calls its no-argument shutdown method. It then
         * notifies the monitor so a loop inside wait(5000) wakes and sees isCoreStopped true. With
         * no core yet, the NullPointerException is swallowed and the notify still happens.
         */
        public final void stop() {
            try {
                try {
                    coreClass().getField("\u02cb").setBoolean(vpnCore, true);
                    coreClass().getField("\u141d").setBoolean(vpnCore, true);
                    invokeCore(vpnCore, "\u02ce", null, null);
                } catch (NullPointerException ignored) {
                }
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        // Throws any throwable without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is erased, so the original throwable is thrown unchanged. The declared
            // return type lets callers write throw rethrow(e) to satisfy the compiler.
            throw (T) thrown;
        }
    }

    /**
     * Static accessors that take the service explicitly instead of using an instance method.
     */
    public static ConnectTask getConnectTask(AppVpnService svc) {
        return svc.connectTask;
    }

    public static SessionHandle getSessionHandle(AppVpnService svc) { return svc.sessionHandle; }

    public static SessionHandle setSessionHandle(AppVpnService svc, SessionHandle handle) { svc.sessionHandle = handle; return svc.sessionHandle; }

    public static Context setContext(AppVpnService svc, Context context) { svc.context = context; return context; }

    public static long getBytesReceived() {
        return bytesReceived;
    }

    public static Object getConnectionLock(AppVpnService svc) {
        return svc.connectionLock;
    }

    @Override
    public boolean protect(Socket socket) {
        // Delegates to VpnService.protect, which keeps the given socket's traffic outside the
        // tunnel.
        return super.protect(socket);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing failed after stop keeps a deliberate shutdown from being reported as a
        // connection error. The service then shuts down the session, zeroes the counters,
        // unregisters the receiver (ignoring errors if it was never registered) and drops the
        // foreground notification.
        if (connectTask != null) {
            connectTask.stop();
            connectTask.failed = false;
        }
        // Fails with a ClassCastException or NullPointerException unless setContext stored a
        // VpnSession first.
        VpnSession session = (VpnSession) ((LocalBinder) binder).getContext();
        session.shutdown();
        bytesSent = 0;
        bytesReceived = 0;
        try { if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver); } catch (Exception ignored) {}
        stopForeground(true);
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        // Does the same task stop and session shutdown as onDestroy, but keeps the counters, the
        // receiver and the foreground notification.
        if (connectTask != null) {
            connectTask.stop();
            connectTask.failed = false;
        }
        VpnSession session = (VpnSession) ((LocalBinder) binder).getContext();
        session.shutdown();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Exists only to wake the connection loop's wait when connectivity returns.
     */
    public final class ConnectivityReceiver extends BroadcastReceiver {

        private AppVpnService service;

        public ConnectivityReceiver() {
            service = AppVpnService.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "android.net.conn.CONNECTIVITY_CHANGE":
                        try {
                            ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo ni = cm.getActiveNetworkInfo();
                            // Loss of the network is ignored. Only a CONNECTED active network
                            // wakes waiting threads.
                            if (ni == null || ni.getState() != NetworkInfo.State.CONNECTED) break;
                            synchronized (monitor) {
                                monitor.notifyAll();
                            }
                        } catch (Exception e) {}
                    break;
                }
            }
        }
    }

    final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // disconnected.
        return ni != null && ni.isConnected();
    }

    final void broadcastStatus(String state) {
        // Serializes status broadcasts from the task thread and the main thread on the service
        // object. Direct broadcastState calls take no lock.
        synchronized (this) {
            broadcastState(state, null);
        }
    }

    /**
     * Handed to bound clients by onBind. It exposes the service, its context and the start and
     * status control of the ConnectTask.
     */
    public final class LocalBinder extends Binder {

        private boolean connected = false;
        private boolean stopRequested = false;
        private int maxAttempts = 10;
        private long retryDelay = 10;
        private long idleTimeout = 5;

        public LocalBinder() {
            connected = false;
            stopRequested = false;
            maxAttempts = 10;
            retryDelay = 10;
            idleTimeout = 5;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // LAST_CALL_TRANSACTION runs onRevoke in this process; every other code gets the
            // default Binder handling.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                AppVpnService.this.onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public final AppVpnService getService() {
            return AppVpnService.this;
        }

        public final Context getContext() {
            synchronized (connectionLock) {
                return context;
            }
        }

        public final boolean connect(ConnectRequest... reqs) {
            // A finished AsyncTask cannot run again, so it is replaced. A call made while a task
            // is RUNNING returns false and ignores its requests.
            if (connectTask != null && connectTask.getStatus() == AsyncTask.Status.FINISHED) {
                connectTask = null;
            }

            if (connectTask == null) {
                connectTask = new ConnectTask();
            }

            if (connectTask.getStatus() == AsyncTask.Status.PENDING) {
                // Uses the thread pool so the long loop does not hold up the default serial
                // AsyncTask executor.
                connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqs);
                return true;
            }
            return false;
        }

        public final boolean isConnecting() {
            if (connectTask == null) {
                return false;
            }
            // True for both PENDING and RUNNING tasks.
            return connectTask.getStatus() != AsyncTask.Status.FINISHED;
        }

        public final void resetDailyCounter() {
            synchronized (this) {
                // 1000 * 60 * 60 * 24 is 86,400,000, which fits in an int, so the product does not
                // overflow.
                if (AppVpnService.dayMillis > 1000 * 60 * 60 * 24) {
                    AppVpnService.dayMillis = 1000 * 60 * 60 * 24;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start replaces the receiver, so the earlier one is unregistered first.
        if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver);
        connectivityReceiver = new ConnectivityReceiver();

        // Registered at runtime, so it receives the connectivity change broadcast only while the
        // service has it registered.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, filter);

        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // again with a null intent.
        return START_STICKY;
    }

    public final void broadcastState(String state, String message) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        // Every state uses the single action "velrerio.connectionstate". Receivers tell states
        // apart by the CONNECTION_STATE extra and read CONNECTION_MESSAGE only when it is present.
        Intent statusIntent = new Intent("velrerio.connectionstate");
        statusIntent.putExtra("CONNECTION_STATE", state);
        if (message != null) {
            statusIntent.putExtra("CONNECTION_MESSAGE", message);
        }
        broadcaster.sendBroadcast(statusIntent);
    }

    protected final void showNotification(int messageId) {
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and flags 0 mean each call resolves to the same PendingIntent for
        // MainActivity.
        PendingIntent pendingActivity = PendingIntent.getActivity(this, 0, activityIntent, 0);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createNotificationChannel with an existing id leaves the channel in place, so
            // calling it on every notification is harmless.
            NotificationChannel channel = new NotificationChannel("48998", this.getText(R.string.velrerio_title_main_activity), NotificationManager.IMPORTANCE_DEFAULT);
            channel.canShowBadge();
            channel.setShowBadge(true);
            nm.createNotificationChannel(channel);
        }

        Notification notif = new NotificationCompat.Builder(this, "48998")
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.velrerio_ic_stat_notify)
                .setContentTitle(this.getString(messageId))
                .setWhen(System.currentTimeMillis())
                .setSubText("VelreRio")
                .setContentText(this.getString(messageId))
                .setContentIntent(pendingActivity)
                .setAutoCancel(true)
                .build();
        // Reusing id 48998 replaces the previous notification, so each status change updates one
        // entry and keeps the service in the foreground.
        startForeground(48998, notif);
    }
}
