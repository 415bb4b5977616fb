/*
 * VpnCore asks it for a VpnService.Builder whenever the TUN interface must be established.
 */
package core;

import android.net.VpnService;

public interface ServiceHost {
    VpnService.Builder createBuilder();
}
