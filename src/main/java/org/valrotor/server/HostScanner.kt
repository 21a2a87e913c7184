/*
 * Probes every address of a subnet for an open TCP port 9100. scanNetwork expands the subnet, runs
 * all probes concurrently via pmap on its own thread pool, and returns the reachable addresses in
 * subnet order.
 */
package org.valrotor.server

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.apache.commons.net.util.SubnetUtils

class HostScanner {
    fun scanNetwork(mask: String): List<String> {
        val info = SubnetUtils(mask).info
        val hosts = info.allAddresses.toList()

        // A /24 with 254 hosts gets 254 / 5 + 1 = 51 threads; the +1 keeps an empty subnet from
        // requesting zero threads.
        val exe = Executors.newFixedThreadPool(hosts.size / 5 + 1)
        val co = exe.asCoroutineDispatcher()

        // Returns the addresses that accept a connection on port 9100
        return hosts.pmap {
            withContext(co) {
                val socketAddress = InetSocketAddress(it, 9100)
                val socket = Socket()
                try {
                    // Timeouts after 5000 ms and refused connections both count as unreachable.
                    socket.connect(socketAddress, 5000)
                    socket.close()
                    it to true
                } catch (_: Exception) {
                    socket.close()
                    it to false
                }
            }
        }.filter {
            it.second
        }.also { co.close() }.map { it.first }
    }
}

// Applies f to every element concurrently and waits for all results, keeping their order
fun <T, R> List<T>.pmap(f : suspend (T) -> R) = runBlocking {
    // Every job starts before the first await, so the calls overlap rather than run one by one.
    map { async { f(it) } }
        .map { it.await() }
}
