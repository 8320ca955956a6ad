// Stand-in for the tun device, registered for every Robolectric run (robolectric.properties):
// Robolectric has no tun device, so VpnService.Builder.establish() would return null. This hands
// back a descriptor on a scratch file, the way a device hands back its tun interface.
package tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class TunDevice {
    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Never null, unlike Android's establish(), which is null for an unprepared VPN.
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
