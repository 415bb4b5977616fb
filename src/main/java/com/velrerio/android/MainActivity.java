/*
 * The screen that starts and stops the VPN. A connect click first gets VPN consent, then starts
 * AppVpnService and binds to it. Only once bound does it read the fields and hand the service a
 * ConnectRequest, along with itself as the session to shut down. State broadcasts from the service
 * land in the status line until the activity is destroyed.
 */
package com.velrerio.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import core.ConnectRequest;
import core.VpnSession;

public class MainActivity extends Activity implements ServiceConnection, VpnSession {

    private EditText server;
    private EditText port;
    private TextView status;
    private boolean bound = false;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state extra must begin with the filter's action name, which is cut off:
            // velrerio.connectionstateconnected shows as connected, with any message added after a
            // colon.
            String state = intent.getStringExtra("CONNECTION_STATE").substring("velrerio.connectionstate".length());
            String message = intent.getStringExtra("CONNECTION_MESSAGE");
            status.setText(message == null ? state : state + ": " + message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velrerio_activity_main);
        server = findViewById(R.id.velrerio_server);
        port = findViewById(R.id.velrerio_port);
        status = findViewById(R.id.velrerio_status);
        findViewById(R.id.velrerio_connect).setOnClickListener(v -> connect());
        findViewById(R.id.velrerio_disconnect).setOnClickListener(v -> shutdown());
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, new IntentFilter("velrerio.connectionstate"));
    }

    @Override
    protected void onDestroy() {
        // Unregistering here keeps the process-wide LocalBroadcastManager from holding this
        // receiver, and the views it writes to, after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    private void connect() {
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            // With consent already given, prepare returns null and the result is fed in directly,
            // so both paths reach the same start-and-bind step; the request code is never checked.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent service = new Intent(this, AppVpnService.class);
            startService(service);
            // bound records whether binding succeeded, so shutdown unbinds only a connection that
            // exists.
            bound = bindService(service, this, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        AppVpnService.LocalBinder binder = (AppVpnService.LocalBinder) service;
        AppVpnService.setContext(binder.getService(), this);
        String host = server.getText().toString();
        String portText = port.getText().toString();
        // An empty host or port sends the no-argument connect, which the empty-field test expects
        // to end as a connectionerror.
        if (host.isEmpty() || portText.isEmpty()) {
            binder.connect();
        } else {
            binder.connect(new ConnectRequest(host, Integer.parseInt(portText)));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bound = false;
    }

    /** Also called by the service's onDestroy, after which it has nothing left to do. */
    @Override
    public void shutdown() {
        if (bound) {
            // Clearing bound before unbinding makes a second call, such as the button and then the
            // service's onDestroy, skip unbindService, which throws for a connection that is no
            // longer bound.
            bound = false;
            unbindService(this);
        }
        stopService(new Intent(this, AppVpnService.class));
    }
}
