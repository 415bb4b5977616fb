/*
 * Drives the whole app under Robolectric. setUp starts the real service, has Robolectric hand its
 * binder to the activity, and starts a local TunnelServer. Each test then fills the fields and
 * clicks as a user would. It waits on the recorded state broadcasts, the status line, the
 * foreground notification or the TUN file, which ShadowTunBuilder makes a temporary file. The core
 * works on background threads, so checks poll through await instead of asserting at once.
 */
package com.velrerio.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import stubs.ShadowTunBuilder;
import stubs.TunnelServer;

/** Each job of the app, started through MainActivity as a user would, with Robolectric as the system. */
@RunWith(RobolectricTestRunner.class)
public class AppVpnServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every state in arrival order, with the prefix cut and any message added, such as
     * connectionmessage: Connection Failed.
     */
    private final List<String> states = new ArrayList<>();
    private ServiceController<AppVpnService> controller;
    private AppVpnService service;
    private MainActivity activity;
    private TunnelServer server;

    @Before
    public void setUp() throws Exception {
        // A null prepare result means consent is already given, so the connect click goes straight
        // to starting and binding the service.
        ShadowVpnService.setPrepareResult(null);
        // A fresh file for each test, shared through the static field with the shadowed
        // establish().
        ShadowTunBuilder.file = folder.newFile("tun");
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("CONNECTION_MESSAGE");
                String state = intent.getStringExtra("CONNECTION_STATE").substring("velrerio.connectionstate".length());
                states.add(message == null ? state : state + ": " + message);
            }
        }, new IntentFilter("velrerio.connectionstate"));
        controller = Robolectric.buildService(AppVpnService.class).create().startCommand(0, 1);
        service = controller.get();
        // Makes bindService deliver this same service's binder, so the activity drives the
        // instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppVpnService.class), service.onBind(null));
        activity = Robolectric.setupActivity(MainActivity.class);
        // Port 0 takes any free port; getPort gives the one chosen.
        server = new TunnelServer(0);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        server.close();
    }

    /**
     * port is an Object so that a test can pass an empty string as well as a number.
     */
    private void connect(String host, Object port) {
        ((EditText) activity.findViewById(R.id.velrerio_server)).setText(host);
        ((EditText) activity.findViewById(R.id.velrerio_port)).setText(String.valueOf(port));
        activity.findViewById(R.id.velrerio_connect).performClick();
        // Idling runs what the click queued on the main looper, including the service connection
        // callback that hands over the request.
        shadowOf(getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 3000 times at 10 ms, about 30 s, idling the main looper each time so that
        // broadcasts sent from worker threads are delivered.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("waited in vain; states: " + states, i < 3000);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void await(String state) throws InterruptedException {
        await(() -> states.contains(state));
    }

    private String notificationTitle() {
        // Null until the service has gone to the foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private String statusLine() {
        return ((TextView) activity.findViewById(R.id.velrerio_status)).getText().toString();
    }

    // An ICMP echo request from the TUN address 10.0.0.2 to 10.0.0.1.
    private byte[] writePing() throws Exception {
        byte[] ping = {0x45, 0, 0, 32, 0, 1, 0, 0, 64, 1, 0, 0, 10, 0, 0, 2, 10, 0, 0, 1,
                8, 0, 0, 0, 0, 7, 0, 1, 'p', 'i', 'n', 'g'};
        // Written before connecting, so the core's first read of the file returns exactly these 32
        // bytes as one packet.
        Files.write(ShadowTunBuilder.file.toPath(), ping);
        return ping;
    }

    @Test
    public void connectCarriesAPingToTheServerAndItsReplyBack() throws Exception {
        byte[] ping = writePing();
        connect("127.0.0.1", server.getPort());
        await("connected");
        assertEquals("connecting", states.get(0));
        assertEquals("connected", statusLine());
        await(() -> "Connected".equals(notificationTitle()));
        // The read and write streams share one file descriptor and so one position: reading the 32
        // ping bytes leaves it at 32, the reply is written from there, and the file grows to 64.
        await(() -> ShadowTunBuilder.file.length() == 2 * ping.length);
        byte[] tun = Files.readAllBytes(ShadowTunBuilder.file.toPath());
        byte[] reply = Arrays.copyOfRange(tun, ping.length, tun.length);
        // Byte 20, the ICMP type, must have become 0, an echo reply.
        assertEquals(0, reply[20]);
        // The reply's destination is the ping's source, and the next line checks the reverse.
        assertArrayEquals(Arrays.copyOfRange(ping, 12, 16), Arrays.copyOfRange(reply, 16, 20));
        assertArrayEquals(Arrays.copyOfRange(ping, 16, 20), Arrays.copyOfRange(reply, 12, 16));
        // Identifier, sequence and payload come back unchanged.
        assertArrayEquals(Arrays.copyOfRange(ping, 24, 32), Arrays.copyOfRange(reply, 24, 32));
        // A correct ICMP checksum sums, with its own field, to 0.
        assertEquals(0, TunnelServer.checksum(reply, 20));
        // The counts cover packet bytes only: 32 each way, without the 2-byte length prefixes.
        await(() -> AppVpnService.getBytesReceived() == ping.length);
        assertEquals(ping.length, AppVpnService.getBytesSent());
    }

    @Test
    public void waitsForANetworkAndConnectsWhenOneComes() throws Exception {
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the service must wait instead of connecting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        connect("127.0.0.1", server.getPort());
        await("waitingnetwork");
        await(() -> "Waiting for network".equals(notificationTitle()));
        assertFalse(states.contains("connected"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        long woken = System.nanoTime();
        // This broadcast is what should wake the waiting loop early.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("connected");
        // Without the wake-up, the loop would sleep out its 5 s wait.
        assertTrue(System.nanoTime() - woken < 3_000_000_000L);
    }

    @Test
    public void retriesAServerThatRefusesThenGivesUp() throws Exception {
        int port;
        // Bound and then closed at once, so nothing listens on the port and each connect is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        connect("127.0.0.1", port);
        await(() -> "Reconnecting".equals(notificationTitle()));
        await("reconnectionerror");
        // Eleven refused attempts, each followed by a reconnect, before the service gives up.
        assertEquals(11, Collections.frequency(states, "connectionmessage: Connection Failed"));
        assertEquals(11, Collections.frequency(states, "reconnecting"));
        // disconnected comes just before the final state, with no connectionerror anywhere.
        assertEquals("disconnected", states.get(states.size() - 2));
        assertFalse(states.contains("connectionerror"));
        assertEquals("Connection failed, giving up", notificationTitle());
    }

    @Test
    public void aServerThatClosesTheStreamIsReportedAndRetried() throws Exception {
        ServerSocket closing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    // Each client is dropped at once, so the connect succeeds and the core's first
                    // read hits end of stream; the loop ends when closing.close makes accept
                    // throw.
                    closing.accept().close();
                }
            } catch (Exception ended) {
            }
        }).start();
        connect("127.0.0.1", closing.getLocalPort());
        await("connectionmessage: Server closed the connection");
        assertEquals("connectionmessage: Server closed the connection", statusLine());
        await("reconnecting");
        // The connect itself succeeded, so no attempt counts as failed.
        assertFalse(states.contains("connectionmessage: Connection Failed"));
        closing.close();
    }

    @Test
    public void anEmptyFieldEndsTheTaskAsAConnectionError() throws Exception {
        connect("127.0.0.1", "");
        await("connectionerror");
        // Nothing connects: the task goes from connecting straight to disconnecting and ends as a
        // connectionerror.
        assertEquals(Arrays.asList("connecting", "disconnecting", "disconnected", "connectionerror"), states);
    }

    @Test
    public void disconnectStopsTheCoreAndTheService() throws Exception {
        writePing();
        connect("127.0.0.1", server.getPort());
        // Received bytes show that the relay is running before the disconnect click.
        await(() -> AppVpnService.getBytesReceived() > 0);
        activity.findViewById(R.id.velrerio_disconnect).performClick();
        // The click must stop the service through stopService.
        assertEquals(AppVpnService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // onDestroy alone, as controller.destroy() would also run onPostExecute, whose notification
        // Robolectric, unlike the system, lets a destroyed service bring to the foreground again.
        service.onDestroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        // Both traffic counters are back to zero after onDestroy.
        assertEquals(0, AppVpnService.getBytesSent() + AppVpnService.getBytesReceived());
        await("disconnected");
        assertEquals(Arrays.asList("connecting", "connected", "disconnecting", "disconnected"), states);
    }

    @Test
    public void revokeStopsTheCoreAndShutsTheSessionDown() throws Exception {
        connect("127.0.0.1", server.getPort());
        await("connected");
        // Sends the transaction code the system uses to revoke a VPN to the binder that onBind
        // returns.
        service.onBind(null).transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0);
        await("disconnected");
        assertFalse(states.contains("connectionerror"));
        // The revoke ends with the activity stopping the service, as its shutdown does.
        assertEquals(AppVpnService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void isConnectingOnlyWhileTheTaskRuns() throws Exception {
        AppVpnService.LocalBinder binder = (AppVpnService.LocalBinder) service.onBind(null);
        // Before any connect, the service reports no running task.
        assertFalse(binder.isConnecting());
        connect("127.0.0.1", server.getPort());
        await("connected");
        assertTrue(binder.isConnecting());
        // Destroying the service ends the task, after which isConnecting turns false again.
        controller.destroy();
        await("disconnected");
        assertFalse(binder.isConnecting());
    }
}
