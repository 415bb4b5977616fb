/*
 * establish() opens a plain file and never returns null, unlike Android's Builder.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the kernel's TUN device, which Robolectric lacks: a shadow of VpnService.Builder whose
 * establish() opens the file named by {@link #file} in its place.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    public static File file;

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
