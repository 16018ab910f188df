/*
 * Wraps an RFCOMM Bluetooth socket as a NetworkConnection. connectDevice opens the socket and
 * stores its streams, and then connect, handshake or reconnect send framed byte packets and wait
 * for a reply. Writes never touch the stream directly: write copies each packet into sendQueue
 * under lock, and a SenderThread started in the constructor drains the queue once outputStream is
 * set. Reads run on the caller's thread against inputStream, and readFully, readInt and readString
 * are built on readPartial. The constructor also builds an eight-byte id from ANDROID_ID, which
 * handshake places in its packet.
 */
package com.zenrimex.network

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import com.zenrimex.util.AppUtils
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.UUID

class BluetoothConnection(context: Context) : NetworkConnection {
    private var socket: BluetoothSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    private var device: BluetoothDevice? = null
    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Filled once in init and copied verbatim into bytes 2 to 9 of the handshake packet.
     */
    private val idBytes = ByteArray(8)
    /**
     * Monitor shared by write and SenderThread; it guards sendQueue, and write's notify wakes the
     * waiting sender.
     */
    private val lock = Object()
    /**
     * Packet copies kept in queue order; it is cleared after a full flush, or at the first
     * IOException, which drops any packets not yet sent.
     */
    private val sendQueue = ArrayList<ByteArray>()

    init {
        val androidId = StringBuilder(
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        )
        // Pads the id on the left with zeros up to 16 characters, so a 15-character id gets one
        // leading "0". When the id is 16 characters or longer the count is zero or negative, the
        // loop does nothing, and the substring keeps only the first 16.
        val insetZeroCount = 16 - androidId.length
        for (i in 0 until insetZeroCount) {
            androidId.insert(0, "0")
        }
        val androidId8 = androidId.substring(0, 16)
        val f16_8 = androidId8.substring(0, 8)
        val l8_16 = androidId8.substring(8, 16)
        var l_f16_8 = 0.toLong()
        var l_l8_16 = 0.toLong()
        // Each eight-hex-digit half fits in 32 bits. If the first parse throws, both halves stay
        // 0; if only the second throws, the first keeps its parsed value.
        try {
            l_f16_8 = f16_8.toLong(16)
            l_l8_16 = l8_16.toLong(16)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        val bytes_f16_8 = AppUtils.longToBytes(l_f16_8)
        val bytes_l8_16 = AppUtils.longToBytes(l_l8_16)
        // Copies bytes 4 to 7 of each long's byte array, so idBytes holds four bytes from the
        // first half followed by four from the second.
        for (i in 0..3) {
            idBytes[i] = bytes_f16_8[4 + i]
            idBytes[4 + i] = bytes_l8_16[4 + i]
        }
        // Starts before any socket exists; the thread waits until connectDevice sets outputStream
        // and a packet is queued.
        SenderThread().start()
    }

    /**
     * Makes up to five attempts, sleeping one second after each failure, closing the failed socket
     * and creating a new one each time. Discovery is cancelled before each connect attempt. The
     * streams and device are stored only after a successful connect.
     */
    private fun connectDevice(device: BluetoothDevice): Boolean {
        var success = false
        var try_counter = 0
        while (!success && try_counter < 5) {
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("1A223C81-4605-4C88-886B-C2A74671EF8F"))
                socket?.let {
                    adapter.cancelDiscovery()
                    it.connect()
                    success = true
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Log.e("ds", "bluetooth connect error: " + e.localizedMessage)
                try_counter++
                try {
                    socket?.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
                try {
                    Thread.sleep(1000)
                } catch (interruptedException: InterruptedException) {
                    interruptedException.printStackTrace()
                }

            }
        }
        Log.e("ds", "bluetooth connect " + success)
        if (!success) return false
        try {
            inputStream = socket?.inputStream
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        try {
            outputStream = socket?.outputStream
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        // Stored device lets reconnect rebuild the link without the caller passing a device again.
        this.device = device
        return true
    }

    /**
     * Sends three records: model (type 0), manufacturer (type 1), and OS release (type 7 plus
     * eight fixed bytes). Each record sits in a 1024-byte packet whose last byte is 2 and is
     * resent up to five times until the first reply byte is 127. Returns 3 as soon as one record
     * gets no such reply, or 0 after all three succeed.
     */
    private fun sendDeviceInfo(): Int {
        val received = ByteArray(4)

        received[0] = 0
        var strMessage: String
        var strMessageUTF8: ByteArray
        //send model
        strMessage = android.os.Build.MODEL
        strMessageUTF8 = strMessage.toByteArray(Charsets.UTF_8)
        val msgModel = ByteArray(strMessageUTF8.size + 1)
        msgModel[0] = 0
        for (i in 1..strMessageUTF8.size) {
            msgModel[i] = strMessageUTF8[i - 1]
        }

        // every attempt counts as a retry
        var sendRetry = 0
        // received[0] starts at 0, so the loop runs at least once; write only queues the packet,
        // and readAvailable then blocks until the peer sends something.
        while (received[0] != 127.toByte() && sendRetry < 5) {
            val packetToSend = ByteArray(1024)
            packetToSend[packetToSend.size - 1] = 2
            // Payloads longer than 1023 bytes are cut so the trailer at index 1023 is kept. For
            // example, a 20-byte model gives payload bytes 0 to 20, zeros up to 1022, then 2.
            if (msgModel.size > packetToSend.size - 1) {
                System.arraycopy(msgModel, 0, packetToSend, 0, packetToSend.size - 1)
            } else {
                System.arraycopy(msgModel, 0, packetToSend, 0, msgModel.size)
            }
            write(packetToSend)
            try {
                readAvailable(received)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            sendRetry++

        }
        if (received[0] != 127.toByte()) return 3

        // Reset so the previous record's 127 does not end the next loop before anything is sent.
        received[0] = 0
        strMessage = android.os.Build.MANUFACTURER
        strMessageUTF8 = strMessage.toByteArray(Charsets.UTF_8)
        val msgManufacturer = ByteArray(strMessageUTF8.size + 1)
        msgManufacturer[0] = 1
        for (i in 1..strMessageUTF8.size) {
            msgManufacturer[i] = strMessageUTF8[i - 1]
        }

        sendRetry = 0
        while (received[0] != 127.toByte() && sendRetry < 5) {
            val packetToSend = ByteArray(1024)
            packetToSend[packetToSend.size - 1] = 2
            if (msgManufacturer.size > packetToSend.size - 1) {
                System.arraycopy(msgManufacturer, 0, packetToSend, 0, packetToSend.size - 1)
            } else {
                System.arraycopy(msgManufacturer, 0, packetToSend, 0, msgManufacturer.size)
            }

            write(packetToSend)

            try {
                readAvailable(received)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            sendRetry++

        }
        if (received[0] != 127.toByte()) return 3
        received[0] = 0

        strMessage = android.os.Build.VERSION.RELEASE
        strMessageUTF8 = strMessage.toByteArray(Charsets.UTF_8)
        // Nine header bytes (type 7 plus eight fixed bytes) come before the release string.
        val msgOS = ByteArray(strMessageUTF8.size + 9)
        msgOS[0] = 7
        msgOS[1] = 65
        msgOS[2] = 110
        msgOS[3] = 100
        msgOS[4] = 114
        msgOS[5] = 111
        msgOS[6] = 105
        msgOS[7] = 100
        msgOS[8] = 95

        for (i in 9..msgOS.size - 1) {
            msgOS[i] = strMessageUTF8[i - 9]
        }

        sendRetry = 0
        while (received[0] != 127.toByte() && sendRetry < 5) {
            val packetToSend = ByteArray(1024)
            packetToSend[packetToSend.size - 1] = 2
            if (msgOS.size > packetToSend.size - 1) {
                System.arraycopy(msgOS, 0, packetToSend, 0, packetToSend.size - 1)
            } else {
                System.arraycopy(msgOS, 0, packetToSend, 0, msgOS.size)
            }
            write(packetToSend)

            try {
                readAvailable(received)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            sendRetry++

        }
        if (received[0] != 127.toByte()) return 3

        return 0
    }

    @Throws(IOException::class)
    override fun readPartial(data: ByteArray, offset: Int, length: Int): Int {
        // Returns 0 when no stream exists, which readFully treats as a closed stream.
        return inputStream?.read(data, offset, length) ?: 0
    }

    /**
     * Always returns true because the packet is only queued, and a later send failure is never
     * reported here. The clone lets the caller reuse its array at once.
     */
    override fun write(data: ByteArray): Boolean {
        synchronized(lock) {
            sendQueue.add(data.clone())
            lock.notify()
        }
        return true
    }

    @Throws(IOException::class)
    override fun readString(): String {
        // Reads a four-byte length prefix and then that many bytes, decoded as UTF-16LE, so a
        // prefix of 6 yields three characters.
        val length = readInt()
        val bytes = ByteArray(length)
        readFully(bytes, length)
        return String(bytes, Charset.forName("UTF-16LE"))
    }

    @Throws(IOException::class)
    override fun readFully(data: ByteArray, length: Int) {
        var offset = 0
        // A single read may return fewer bytes than asked for, so this loops; a result of 0 or -1
        // throws instead of spinning.
        while (offset < length) {
            val bytesRead = readPartial(data, offset, length - offset)
            if (bytesRead <= 0) throw IOException("Stream closed")
            offset += bytesRead
        }
    }

    /**
     * Refuses when a socket already exists. After connecting, it queues a two-byte connect-type
     * packet and blocks for one reply byte, whose value is not checked.
     */
    fun connect(bluetoothDevice: BluetoothDevice): Boolean {
        if (socket != null) return false
        if(!connectDevice(bluetoothDevice))
            return false
        //send connect type
        try {
            write(byteArrayOf(0x25, 0x2))
            val received = ByteArray(1)
            readAvailable(received)
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Layout: byte 0 is 18 without a password or 17 with one, byte 1 is 2, and bytes 2 to 9 are
     * idBytes. Then come the name, version and OS fields, each after a one-byte length, and, for
     * 17, a length-prefixed password at the end. Example without a password: a 4-byte name, 5-byte
     * version and 12-byte OS field give 1+1+8+1+4+1+5+1+12 = 34 bytes.
     */
    fun handshake(context: Context, bluetoothDevice: BluetoothDevice, clientName: String, password: String?): Boolean {
        if (socket != null) return false
        if(!connectDevice(bluetoothDevice))
            return false

        try {
            val msgName = AppUtils.toUtf16WithBom(clientName)

            val clientVersion = try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // If the package lookup fails, the version field becomes the single byte 0.
                pInfo.versionName!!.toByteArray(Charset.forName("US-ASCII"))
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                byteArrayOf(0)
            }
            val msgOS = ByteArray(8 + android.os.Build.VERSION.RELEASE.toByteArray(Charsets.UTF_8).size)
            msgOS[0] = 65
            msgOS[1] = 110
            msgOS[2] = 100
            msgOS[3] = 114
            msgOS[4] = 111
            msgOS[5] = 105
            msgOS[6] = 100
            msgOS[7] = 95
            for (i in 8..7 + android.os.Build.VERSION.RELEASE.toByteArray(Charsets.UTF_8).size) {
                msgOS[i] = android.os.Build.VERSION.RELEASE.toByteArray(Charsets.UTF_8)[i - 8]
            }

            val packetToSend =
                if (password == null) {
                    ByteArray(1 + 1 + 8 + 1 + msgName.size + 1 + clientVersion.size + 1 + msgOS.size)
                } else {
                    ByteArray(1 + 1 + 8 + 1 + msgName.size + 1 + clientVersion.size + 1 + msgOS.size + 1 + password.length)
                }


            if (password == null) {
                packetToSend[0] = (18).toByte()
            } else {
                packetToSend[0] = 17
                // The password's length byte sits just before its last password.length bytes at
                // the tail of the packet.
                packetToSend[packetToSend.size - password.length - 1] = password.length.toByte()
                val pwdBytes = password.toByteArray(Charset.forName("US-ASCII"))
                for (i in 0..password.length - 1) {
                    packetToSend[packetToSend.size - password.length + i] = pwdBytes[i]
                }
            }
            packetToSend[1] = 2
            packetToSend[2] = idBytes[0]
            packetToSend[3] = idBytes[1]
            packetToSend[4] = idBytes[2]
            packetToSend[5] = idBytes[3]

            packetToSend[6] = idBytes[4]
            packetToSend[7] = idBytes[5]
            packetToSend[8] = idBytes[6]
            packetToSend[9] = idBytes[7]

            // Each length is written with toByte, so a field over 127 bytes is stored as a
            // negative byte value.
            packetToSend[10] = msgName.size.toByte()
            System.arraycopy(msgName, 0, packetToSend, 11, msgName.size)

            packetToSend[11 + msgName.size] = clientVersion.size.toByte()
            for (i in 0..clientVersion.size - 1) {
                packetToSend[12 + msgName.size + i] = clientVersion[i]
            }
            packetToSend[12 + msgName.size + clientVersion.size] = msgOS.size.toByte()
            for (i in 0..msgOS.size - 1) {
                packetToSend[13 + msgName.size + clientVersion.size + i] = msgOS[i]
            }

            write(packetToSend)

            val received = ByteArray(1)
            // Any single reply byte counts as success; its value is not inspected.
            readAvailable(received)
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        return true
    }


    @Throws(IOException::class)
    override fun readInt(): Int {
        val data = ByteArray(4)
        readFully(data, 4)
        return AppUtils.readInt(data, 0)
    }

    @Throws(IOException::class)
    override fun readAvailable(data: ByteArray): Int {
        // Reads up to data.size bytes that arrive in a single read and returns the count, or 0
        // when no stream exists.
        return inputStream?.read(data) ?: 0
    }

    /**
     * Closes the output stream, input stream and socket in that order, each in its own try so one
     * failure does not skip the others; a field is nulled only if its close did not throw. Nulling
     * socket lets connect or handshake run again. The sender thread keeps waiting for a new
     * stream.
     */
    override fun close(): Boolean {
        try {
            outputStream?.close()
            outputStream = null
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            inputStream?.close()
            inputStream = null
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            socket?.close()
            socket = null
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return true
    }

    override fun isConnected(): Boolean {
        return socket?.isConnected ?: false
    }

    fun getDeviceName(): String? {
        return device?.name
    }

    fun getDeviceAddress(): String? {
        return device?.address
    }

    /**
     * Requests enabling when the adapter is off, then returns 1 if discovery started or 2 if
     * startDiscovery reported failure.
     */
    fun startDiscovery(): Int {
        if (!adapter.isEnabled) adapter.enable()
        return if(!adapter.startDiscovery()) 2 else 1//bluetooth discovery failed
    }

    /**
     * Holds lock while it writes and flushes every queued packet in order, so write calls block
     * until the flush ends. Runs until the thread is interrupted.
     */
    private inner class SenderThread : Thread() {
        override fun run() {
            try {
                while (true) {
                    synchronized(lock) {
                        while (sendQueue.isEmpty() || outputStream == null) lock.wait()

                        try {
                            val stream = outputStream
                            if (stream != null) {
                                for (i in 0..sendQueue.size - 1) {
                                    val current = sendQueue[i]
                                    stream.write(current)
                                    stream.flush()
                                }
                                sendQueue.clear()
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            sendQueue.clear()
                        }

                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Returns 3 when no device has ever connected; otherwise reconnects to the stored device and
     * returns sendDeviceInfo's code, 0 or 3.
     */
    fun reconnect(): Int {
        return if (device != null) {
            connectDevice(device!!)
            sendDeviceInfo()
        } else 3 //connect fail
    }

    fun cancelDiscovery() {
        adapter.cancelDiscovery()
    }
}
