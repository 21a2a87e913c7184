/*
 * Static helpers built on java.net that resolve hostnames and list this machine's non-loopback
 * addresses, exposed as static methods for Java callers.
 */
package org.valrotor.server

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.util.Collections

class IpTools {
    companion object {
        @JvmStatic
        @Throws(UnknownHostException::class)
        fun getHostnameForAddress(address: String): String {
            // getByName accepts either a literal IP or a name, and canonicalHostName then attempts
            // a reverse lookup, falling back to the address text.
            return InetAddress.getByName(address).canonicalHostName
        }

        @JvmStatic
        fun getOwnAddresses(v4Only: Boolean = true): List<String> {
            val addressList: MutableList<String> = ArrayList()
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (inetAddress in Collections.list(networkInterface.inetAddresses)) {
                    val ipText: String = inetAddress.hostAddress
                    // Skip addresses without a dot when only IPv4 is wanted, and always skip loopback addresses
                    if (!(v4Only && !ipText.contains('.')) && !ipText.contains("127.0.0") && !inetAddress.isLoopbackAddress) {
                        addressList.add(ipText)
                    }
                }
            }
            // The list follows interface enumeration order and is empty when only loopback
            // addresses exist.
            return addressList
        }

        @JvmStatic
        fun getOwnHostname(): String {
            // This uses hostName rather than canonicalHostName, so it may return the local name
            // without a full lookup.
            return InetAddress.getLocalHost().hostName
        }
    }
}
