/*
 * Asks network printers on TCP port 9100 for their firmware version, maker name, model name and
 * serial number, and returns each printer's answers as a JSON object. The single-address
 * getDeviceDetails opens one socket and sends the four query commands in turn through
 * getInformationFromPrinter. It closes the socket whatever happens. The list overload runs the
 * same lookup for every address concurrently on its own thread pool. Socket failures become an
 * "error" key instead of being thrown.
 */
package org.valrotor.server

import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.simple.JSONObject

class ESCPOS {

    fun getDeviceDetails(ip: String): JSONObject {
        val deviceDetailsObject = JSONObject()
        deviceDetailsObject["ip"] = ip
        val socket = Socket()
        try {
            // Gives up after 5000 ms; a refusal raises ConnectException, and a timeout raises
            // SocketTimeoutException.
            socket.connect(
                InetSocketAddress(ip, 9100),
                5000
            )
            socket.setTcpNoDelay(true)
            deviceDetailsObject["firmware_version"] = getInformationFromPrinter(socket, firmwareVersionCommand)
            deviceDetailsObject["maker_name"] = getInformationFromPrinter(socket, makerNameCommand)
            deviceDetailsObject["model_name"] = getInformationFromPrinter(socket, modelNameCommand)
            deviceDetailsObject["serial_number"] = getInformationFromPrinter(socket, serialNumberCommand)

        } catch (e: ConnectException) {
            // Keys filled before a failure stay in the result beside "error".
            deviceDetailsObject["error"] = "connect"
        } catch (e: SocketTimeoutException) {
            deviceDetailsObject["error"] = "timeout"
        } catch (e: IOException) {
            // Any other failure, such as no route to the host or a reset connection
            deviceDetailsObject["error"] = "io"
        } finally {
            socket.close()
        }
        return deviceDetailsObject
    }

    fun getDeviceDetails(ips: List<String>): List<*> {
        // Allocates one thread per address plus one, so every lookup can block on its socket at
        // once; an empty list still gets one thread.
        val dp = Executors.newFixedThreadPool(ips.size + 1)
            .asCoroutineDispatcher()
        val resultList = ips.pmap { ip -> withContext(dp) {
            return@withContext getDeviceDetails(ip)
        } }

        // Shuts down the pool's threads, and runs only after every lookup has returned.
        dp.close()
        return resultList
    }

    private fun sendCommandToPrinter(socket: Socket, command: ByteArray) {
        val commandStream = socket.getOutputStream()
        commandStream.write(command)
        commandStream.flush()
    }

    private fun getInformationFromPrinter(socket: Socket, command: ByteArray): String {
        sendCommandToPrinter(socket, command)
        var stringResponse = ""

        // Each read blocks at most 5000 ms; a timeout throws SocketTimeoutException, which
        // getDeviceDetails records as "timeout".
        socket.setSoTimeout(5000)
        val responseStream = socket.getInputStream()
        var char: Int?
        while(responseStream.read().also { char = it } > 0){ // -1 is end of stream
            stringResponse += char?.toChar()
        }
        // Strips leading underscores, turning "_ABC" into "ABC".
        return stringResponse.trimStart(0x5F.toChar())
    }

    companion object {

        private const val GS = 0x1D.toByte()
        private const val ESC = 0x1B.toByte()

        /**
         * The four commands share their first two bytes and differ only in the last.
         */
        val firmwareVersionCommand = byteArrayOf(GS, (0x49).toByte(), (0x41).toByte())
        val makerNameCommand = byteArrayOf(GS, (0x49).toByte(), (0x42).toByte())
        val modelNameCommand = byteArrayOf(GS, (0x49).toByte(), (0x43).toByte())
        val serialNumberCommand = byteArrayOf(GS, (0x49).toByte(), (0x44).toByte())
    }
}
