// Stand-in, not app code: Robolectric's android.net.Network lacks the lookup and the connection
// that the app makes through a network, so this shadow does them on this machine's own network.
package ru.zalranex.stubs

import android.net.Network
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class HostNetwork : ShadowNetwork() {

    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    protected fun getByName(host: String): InetAddress = InetAddress.getByName(host)

    @Implementation
    protected fun openConnection(url: URL): URLConnection = url.openConnection()
}
