/*
 * Runs a UDP client that finds servers by broadcast, performs a connect handshake and then streams
 * data to the chosen server. Two sockets split the work. A send socket on a system-chosen port
 * carries outgoing datagrams and the one-byte replies read by the confirmed-send methods. A socket
 * bound to the shared port receives broadcast answers, handshake replies and incoming data. When
 * connect or queryServer gets reply 6 it sets connectedServer, and from then on the background
 * SendThread drains the queue that write and enqueue fill under lock.
 */
package com.zenrimex.network

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.zenrimex.util.AppUtils
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Binds the receive socket to port and starts the send thread, so construction throws
 * SocketException if the port cannot be bound. The same port is also the destination of every
 * datagram sent to a server.
 */
class UdpConnection @Throws(SocketException::class) constructor(context: Context, port: Int) : NetworkConnection {

	/**
	 * Set only when a handshake or query reply byte is 6, and nothing in this class clears it. The
	 * send thread, isConnected and the server-address helpers all read it.
	 */
	var connectedServer: ServerInfo? = null
	private val port: Int
	private val sendSocket: DatagramSocket
	private val receiveSocket: DatagramSocket
	/**
	 * Monitor guarding sendQueue; each producer calls notify on it after adding so the waiting
	 * send thread wakes.
	 */
	private val lock = java.lang.Object()
	/**
	 * Pending datagrams added by write and enqueue, emptied as a whole by the send thread after
	 * each pass.
	 */
	private val sendQueue : ArrayList<ByteArray>
	/**
	 * Eight bytes built in init from ANDROID_ID and sent at offsets 2 to 9 of the connect and
	 * search packets.
	 */
	private val clientId = ByteArray(8)
	/**
	 * Set by stopSearch from another thread and reset at the start of each findServer call.
	 */
	private var searchStopped = false
	/**
	 * Set by cancelSend and reset at the start of each connect or queryServer call.
	 */
	private var sendCancelled = false

	init {
		sendSocket = DatagramSocket()
		// Created unbound so that reuseAddress can be set before bind, which is when the option
		// must be applied.
		receiveSocket = DatagramSocket(null)
		this.port = port
		sendQueue = ArrayList()

		sendSocket.soTimeout = TIME_OUT.toInt()
		receiveSocket.reuseAddress = true
		receiveSocket.bind(InetSocketAddress(port))
		receiveSocket.soTimeout = TIME_OUT.toInt()

		val androidId = StringBuilder(Settings.Secure.getString(
			context.contentResolver, Settings.Secure.ANDROID_ID))
		// Left-pads the hex id with zeros to 16 characters. For a 13-character id the range is
		// 0..2 and three zeros are inserted; for 16 or more characters the range is empty.
		for (i in 0..15 - androidId.length) {
			androidId.insert(0, "0")
		}
		var idHigh : Long = 0
		var idLow : Long = 0
		// The first and second 8 of the 16 characters are parsed as hex. If the first half fails,
		// both stay 0; if only the second fails, idHigh keeps its value and idLow stays 0.
		try {
			val androidIdHighStr = androidId.substring(0, 8)
			idHigh = java.lang.Long.parseLong(androidIdHighStr, 16)
			val androidIdLowStr = androidId.substring(8, 16)
			idLow = java.lang.Long.parseLong(androidIdLowStr, 16)
		} catch (e: NumberFormatException) {
			e.printStackTrace()
		}

		val idHighBytes = AppUtils.longToBytes(idHigh)
		val idLowBytes = AppUtils.longToBytes(idLow)
		// Takes bytes 4 to 7 of each longToBytes result, so clientId is four bytes from idHigh
		// followed by four from idLow.
		for (i in 0..3) {
			clientId[i] = idHighBytes[i + 4]
			clientId[i + 4] = idLowBytes[i + 4]
		}

		// Starts at once but blocks until a datagram is queued and a server is connected.
		val sendThread = SendThread()
		sendThread.start()
	}

	/**
	 * The only consumer of sendQueue. It holds lock for a whole pass, so write and enqueue block
	 * until the pass ends; each packet goes to the connected server's address at port.
	 */
	private inner class SendThread : Thread() {

		override fun run() {
			try {
				while (true) {
					synchronized(lock) {
						while (sendQueue.isEmpty() || connectedServer == null) lock.wait()
						try {
							val sendToServerInfo = connectedServer
							if (sendToServerInfo != null) {
								for (i in sendQueue.indices){
									try {
										val packet = DatagramPacket(sendQueue[i], sendQueue[i].size, sendToServerInfo.inetAddress, port)
										sendSocket.send(packet)
									} catch (e: IOException) {
										e.printStackTrace()
										if (sendSocket.isClosed) return
									}
								}
								// Cleared after the loop, so packets whose send failed are dropped
								// along with the sent ones.
								sendQueue.clear()
							}
						} catch (e: IOException) {
							e.printStackTrace()
							return
						}

					}
				}
			} catch (e: InterruptedException) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Accepts reply bytes 6 through 14 inclusive; connect and queryServer keep retrying while the
	 * reply lies outside this range.
	 */
	private fun isResponseOk(responseStatus: Byte) : Boolean {
		return (responseStatus.toInt() == 0x06 || responseStatus.toInt() == 0x07 || responseStatus.toInt() == 0x08 || responseStatus.toInt() == 0x09
				|| responseStatus.toInt() == 0x0a || responseStatus.toInt() == 0x0b || responseStatus.toInt() == 0x0c || responseStatus.toInt() == 0x0d
				|| responseStatus.toInt() == 0x0e)
	}

	/**
	 * Sends data unchanged and waits on sendSocket for a one-byte reply within its 1000 ms timeout
	 * set in init. Reply 0x7e returns false and 0x7f returns true. Any other byte resends without
	 * using a try, while each timeout uses one of MAX_TRY_TIME tries. Any other IOException
	 * returns false at once.
	 */
	private fun sendAndAwaitReply(data: ByteArray, address: InetAddress, targetPort: Int): Boolean {
		val dp = DatagramPacket(data, data.size, address, targetPort)
		setTimeout(TIME_OUT.toInt())
		var i = 0
		while (i < MAX_TRY_TIME) {
			try {
				sendSocket.send(dp)

				val replyBuffer = ByteArray(1)
				val replyDp = DatagramPacket(replyBuffer, replyBuffer.size)
				sendSocket.receive(replyDp)
				if (replyBuffer[0] == 0x7e.toByte()) {
					return false
				} else if (replyBuffer[0] == 0x7f.toByte()) {
					return true
				}
				// other replies resend without counting a try
				continue
			} catch (e: IOException) {
				e.printStackTrace()
				if (e is SocketTimeoutException) {
					i++
					continue
				}
			}
			break
		}

		return false
	}

	@Throws(IOException::class)
	override fun readAvailable(buffer: ByteArray): Int {
		val dp = DatagramPacket(buffer, buffer.size)
		receiveSocket.receive(dp)
		return dp.length
	}

	override fun readFully(buffer: ByteArray, byteCount: Int) {
	}

	override fun readPartial(buffer: ByteArray, offset: Int, byteCount: Int): Int {
		return 0
	}

	override fun readInt(): Int {
		return 0
	}

	override fun readString(): String {
		return ""
	}

	/**
	 * Copies the caller's bytes, so the buffer may be reused after return, and splits large
	 * buffers in order: 3000 bytes become 1464, 1464 and 72. It returns true even with no server
	 * connected; the data then waits in the queue.
	 */
	override fun write(buffer: ByteArray): Boolean {
		synchronized(lock) {
			if (buffer.size <= MAX_DATAGRAM_SIZE) {
				val data = buffer.copyOf()
				sendQueue.add(data)
				lock.notify()
			} else {
				var leaveSize = buffer.size
				var totalWriteByteCount = 0
				while (leaveSize > 0) {
					val thisFrameSize = if (leaveSize > MAX_DATAGRAM_SIZE) MAX_DATAGRAM_SIZE else leaveSize
					val data = ByteArray(thisFrameSize)
					System.arraycopy(buffer, totalWriteByteCount, data, 0, data.size)
					leaveSize -= data.size
					totalWriteByteCount += data.size
					sendQueue.add(data)
					lock.notify()
				}
			}
		}
		return true
	}

	@Throws(IOException::class)
	fun receiveResponse(data: ByteArray): Int {
		val dp = DatagramPacket(data, data.size)
		sendSocket.receive(dp)
		return dp.length
	}

	/**
	 * Prefixes data with 0x7f, so 3 bytes become a 4-byte datagram. Only a 0x7f reply returns
	 * true; other replies resend without counting, timeouts count toward MAX_TRY_TIME, and other
	 * IOExceptions return false.
	 */
	fun sendWithConfirm(data: ByteArray, address: InetAddress, targetPort: Int): Boolean {
		val sendBuffer = ByteArray(data.size + 1)
		sendBuffer[0] = 0x7f.toByte()
		System.arraycopy(data, 0, sendBuffer, 1, data.size)
		val dp = DatagramPacket(sendBuffer, sendBuffer.size, address, targetPort)
		setTimeout(TIME_OUT.toInt())
		var i = 0
		while (i < MAX_TRY_TIME) {
			try {
				sendSocket.send(dp)
				val receiveBuffer = ByteArray(1)
				val replyDp = DatagramPacket(receiveBuffer, receiveBuffer.size)
				sendSocket.receive(replyDp)
				if (receiveBuffer[0] == 0x7f.toByte()) {
					return true
				}
				// other replies resend without counting a try
				continue
			} catch (e: IOException) {
				e.printStackTrace()
				if (e is SocketTimeoutException) {
					i++
					continue
				}
			}
			break
		}
		return false
	}

	/**
	 * Closing sendSocket makes the send thread's next send fail, and the thread then returns
	 * because isClosed is true.
	 */
	override fun close(): Boolean {
		sendSocket.close()
		receiveSocket.close()

		return true
	}

	override fun isConnected(): Boolean {
		return connectedServer != null
	}

	/**
	 * Changes only the receive socket's timeout, which readAvailable, connect, queryServer and
	 * findServer wait on; on SocketException the old timeout stays.
	 */
	fun setTimeout(timeout: Int) {
		try {
			receiveSocket.soTimeout = timeout
		} catch (e: SocketException) {
			e.printStackTrace()
		}

	}

	/**
	 * Copies exactly length bytes, padding with zeros if length exceeds data.size. A negative
	 * length returns false and queues nothing.
	 */
	fun enqueue(data: ByteArray, length: Int): Boolean? {
		if (length < 0) return false // an error read: nothing to send
		synchronized(lock) {
			sendQueue.add(data.copyOf(length))
			lock.notify()
		}
		return true
	}

	/**
	 * Returns false when no server is connected. Otherwise it returns sendAndAwaitReply's result
	 * for the server at the shared port; an UnknownHostException while resolving is logged and
	 * also yields false.
	 */
	fun sendToServer(data: ByteArray): Boolean {
		val sendToServerInfo = connectedServer
		if (sendToServerInfo != null) {
			try {
				return sendAndAwaitReply(data, sendToServerInfo.inetAddress!!, port)
			} catch (e: UnknownHostException) {
				e.printStackTrace()
			}

		}
		return false
	}

	/**
	 * Same as sendToServer, but through sendWithConfirm with its 0x7f prefix.
	 */
	fun sendConfirmedToServer(data: ByteArray): Boolean {
		val sendToServerInfo = connectedServer
		if (sendToServerInfo != null) {
			try {
				return sendWithConfirm(data, sendToServerInfo.inetAddress!!, port)
			} catch (e: UnknownHostException) {
				e.printStackTrace()
			}

		}
		return false
	}

	/**
	 * Builds one handshake datagram and resends it until a final reply. A timeout counts as a
	 * retry, and replies 9 and 10 go to listener and keep looping. Any other byte in 6..14 ends
	 * the loop. Returns the last reply byte.
	 */
	fun connect(context:Context, serverInfo: ServerInfo, clientName: String, serverPassword: String?, listener: NetworkConnection.ServerConfirmListener?): Byte {
		try {
			receiveSocket.soTimeout = TIME_OUT.toInt()
		} catch (e: SocketException) {
			e.printStackTrace()
			Log.e("ds",e.toString())
		}

		var phoneNameUtf16Le: ByteArray? = null
		try {
			phoneNameUtf16Le = clientName.toByteArray(Charsets.UTF_16LE)
		} catch (e: UnsupportedEncodingException) {
			e.printStackTrace()
			return 0
		}

		val phoneNameLength = phoneNameUtf16Le!!.size

		// Defaults to one zero byte, so the version field holds a byte even when package info
		// cannot be read.
		var clientAppVersionName: ByteArray? = byteArrayOf(0x00)
		val pm = context.packageManager
		try {
			val pi = pm.getPackageInfo(context.packageName, 0)
			clientAppVersionName = pi.versionName!!.toByteArray(charset("US-ASCII"))
		} catch (e: PackageManager.NameNotFoundException) {
			e.printStackTrace()
		} catch (e: UnsupportedEncodingException) {
			e.printStackTrace()
		}

		val clientAppVersionNameLength = clientAppVersionName!!.size

		// Holds "Android_" followed by the release string's bytes; release "10" gives
		// "Android_10", 10 bytes.
		val androidName = ByteArray(8 + Build.VERSION.RELEASE.toByteArray().size)
		androidName[0] = 'A'.toByte()
		androidName[1] = 'n'.toByte()
		androidName[2] = 'd'.toByte()
		androidName[3] = 'r'.toByte()
		androidName[4] = 'o'.toByte()
		androidName[5] = 'i'.toByte()
		androidName[6] = 'd'.toByte()
		androidName[7] = '_'.toByte()
		for (i in 8..7 + Build.VERSION.RELEASE.toByteArray().size) {
			androidName[i] = Build.VERSION.RELEASE.toByteArray()[i - 8]
		}

		val androidNameLength = androidName.size

		// message type 18 connects without password, 17 with password
		var sendData: ByteArray
		// Layout: byte 0 type, byte 1 = 1, bytes 2–9 clientId, byte 10 name length n and then the
		// name. Then come a length byte and bytes for the version (v) and for the Android name
		// (a). With n=4, v=3 and a=10 the packet is 30 bytes, and a 4-character password adds 5.
		if (serverPassword == null) {
			sendData = ByteArray(phoneNameLength + 5 + 1 + 5 + clientAppVersionNameLength + 1 + androidNameLength + 1)
			sendData[0] = 18.toByte()


		} else {
			sendData = ByteArray(phoneNameLength + 5 + 1 + 5 + clientAppVersionNameLength + 1 + androidNameLength + 1 + serverPassword.length + 1)
			sendData[0] = 17.toByte()

			// The password length byte sits right after the Android name at n+v+a+13, and its
			// characters follow from n+v+a+14. Each length field is a single byte.
			sendData[phoneNameLength + 5 + 1 + 5 + clientAppVersionNameLength + 1 + androidNameLength + 1] = serverPassword.length.toByte()
			try {
				val passwordAscii = serverPassword.toByteArray(charset("US-ASCII"))
				for (i in 0 until serverPassword.length) {
					sendData[5 + 5 + phoneNameLength + 2 + clientAppVersionNameLength + androidNameLength + i + 2] = passwordAscii[i]
				}
			} catch (e1: UnsupportedEncodingException) {
				e1.printStackTrace()
			}

		}

		sendData[1] = 1.toByte()

		sendData[2] = clientId[0]
		sendData[3] = clientId[1]
		sendData[4] = clientId[2]
		sendData[5] = clientId[3]
		sendData[6] = clientId[4]
		sendData[7] = clientId[5]
		sendData[8] = clientId[6]
		sendData[9] = clientId[7]

		sendData[10] = phoneNameLength.toByte()

		System.arraycopy(phoneNameUtf16Le, 0, sendData, 11, phoneNameLength)

		// The version length goes at 11+n with its bytes from 12+n; the Android name length goes
		// at 12+n+v with its bytes from 13+n+v.
		sendData[5 + 5 + phoneNameLength + 1] = clientAppVersionNameLength.toByte()
		for (i in 0 until clientAppVersionNameLength) {
			sendData[5 + 5 + phoneNameLength + 2 + i] = clientAppVersionName[i]
		}

		sendData[5 + 5 + phoneNameLength + 2 + clientAppVersionNameLength] = androidNameLength.toByte()
		for (i in 0 until androidNameLength) {
			sendData[5 + 5 + phoneNameLength + 2 + clientAppVersionNameLength + i + 1] = androidName[i]
		}


		// Lives across passes. After a timeout it keeps the previous reply, starting at 0, which
		// is outside 6..14 and keeps the loop going. A receive IOException forces 14, which ends
		// the loop.
		val receiveBuffer = ByteArray(1)
		var retry = 0
		// Reset here, so a cancelSend before this call is ignored; one made during the loop stops
		// it after the current pass.
		sendCancelled = false
		do {
			val confirmPacket = DatagramPacket(receiveBuffer, receiveBuffer.size)
			val sendPacket: DatagramPacket
			try {
				// Resolved on every pass; an unresolvable address leaves the loop at once,
				// returning the current byte.
				sendPacket = DatagramPacket(sendData, sendData.size,
						InetAddress.getByName(serverInfo.address), port)
			} catch (e: UnknownHostException) {
				e.printStackTrace()
				Log.e("UnknownHostException",e.toString())
				break
			}

			try {
				sendSocket.send(sendPacket)
			} catch (e: IOException) {
				e.printStackTrace()
				receiveBuffer[0] = 14.toByte()
			}

			// only timeouts count as a retry
			try {
				receiveSocket.receive(confirmPacket)
			} catch (ste: SocketTimeoutException) {
				ste.printStackTrace()
				retry++
			} catch (e: IOException) {
				e.printStackTrace()
				receiveBuffer[0] = 14.toByte()
			}

			// reply 6 marks the server as connected
			if (receiveBuffer[0] == 6.toByte()) {
				connectedServer = serverInfo
			}

			val responseValid = isResponseOk(receiveBuffer[0])
			// replies 9 and 10 go to the listener and keep the loop running
			if ((receiveBuffer[0] == 10.toByte() ||  receiveBuffer[0] == 9.toByte()) && listener != null)
				listener.onConfirm(receiveBuffer[0])
			Log.e("connecting", retry.toString() + ", " + receiveBuffer[0] + ", " + confirmPacket.address)
		} while (((receiveBuffer[0] == 10.toByte() || receiveBuffer[0] == 9.toByte()) || !responseValid) && retry < MAX_TRY_TIME && sendCancelled == false)


		return receiveBuffer[0]
	}

	/**
	 * Sends the two-byte query 37, 1 and applies the same reply rules as connect, including
	 * setting connectedServer on 6. Here every pass counts toward MAX_TRY_TIME, so replies 9 and
	 * 10 also stop after five passes.
	 */
	fun queryServer(serverInfo: ServerInfo, listener: NetworkConnection.ServerConfirmListener?): Byte {
		try {
			receiveSocket.soTimeout = TIME_OUT.toInt()
		} catch (e: SocketException) {
			e.printStackTrace()
		}

		val sendData:ByteArray = byteArrayOf(37.toByte(), 1.toByte())

		val receiveBuffer = ByteArray(1)
		var retry = 0
		sendCancelled = false
		do {
			val confirmPacket = DatagramPacket(receiveBuffer, receiveBuffer.size)
			val sendPacket: DatagramPacket
			try {
				sendPacket = DatagramPacket(sendData, sendData.size,
						InetAddress.getByName(serverInfo.address), port)
			} catch (e: UnknownHostException) {
				e.printStackTrace()
				break
			}

			try {
				sendSocket.send(sendPacket)
			} catch (e: IOException) {
				e.printStackTrace()
				receiveBuffer[0] = 14.toByte()
			}

			try {
				receiveSocket.receive(confirmPacket)
			} catch (ste: SocketTimeoutException) {
				// A timeout leaves the previous reply byte in place; retry is counted below on
				// every pass.
				ste.printStackTrace()
			} catch (e: IOException) {
				e.printStackTrace()
				receiveBuffer[0] = 14.toByte()
			}

			if (receiveBuffer[0] == 6.toByte()) {
				connectedServer = serverInfo
			}

			val responseValid = isResponseOk(receiveBuffer[0])
			if ((receiveBuffer[0] == 10.toByte() || receiveBuffer[0] == 9.toByte()) && listener != null)
				listener.onConfirm(receiveBuffer[0])

			retry++
		} while (((receiveBuffer[0] == 10.toByte() || receiveBuffer[0] == 9.toByte()) || !responseValid) && retry < MAX_TRY_TIME && sendCancelled == false)

		return receiveBuffer[0]
	}

	fun getServerDescription(): String {
		val sendToServer = connectedServer
		if (sendToServer != null) {
			val serverDescription = sendToServer.toString()
			if(serverDescription!=null)
				return serverDescription
		}
		return "unknown"
	}

	fun getServerAddress(): String {
		val sendToServer = connectedServer
		if (sendToServer != null) {
			val serverAddress = sendToServer.address
			if(serverAddress != null)
				return serverAddress
		}
		return "unknown"
	}

	/**
	 * get a ip string according to connected server address
	 * @return  a local ip address with maximum similarity to the server
	 */
	fun getValidLocalIpAddress(): String? {
		// Collects non-loopback IPv4 addresses on interfaces whose name contains wlan0, eth0,
		// rndis0 or ap0, then compares them with the connected server's address.
		if(isConnected()) {
			val addresses = ArrayList<InetAddress>()
			try {
				val enNetI = NetworkInterface
						.getNetworkInterfaces()
				while (enNetI.hasMoreElements()) {
					val netI = enNetI
							.nextElement()
					val enumIpAddr = netI
							.inetAddresses
					while (enumIpAddr.hasMoreElements()) {
						val inetAddress: InetAddress = enumIpAddr.nextElement()
						if (!inetAddress.isLoopbackAddress &&
								(netI.displayName.contains("wlan0") ||
										netI.displayName.contains("eth0") ||
										netI.displayName.contains("rndis0") ||
										netI.displayName.contains("ap0")) ) {
							Log.e("ds", "getLocalIpAddress: " + netI.displayName + ", " + inetAddress.hostAddress + ",  " + inetAddress.address.size)
							if (inetAddress.address.size == 4)
								addresses.add(inetAddress)
						}
					}
				}
			} catch (ex: SocketException) {
				ex.printStackTrace()
			}

			if (addresses.size > 0) {
				var ipAddr: InetAddress = addresses[0]
				val targetIpAddr: ByteArray
				val sendToServerInfo : InetAddress
				try {
					// Returns null if the server or its address is absent; resolving inetAddress
					// may throw UnknownHostException.
					sendToServerInfo = connectedServer?.inetAddress ?: return null
					targetIpAddr = sendToServerInfo.address ?: return null
				} catch (e: UnknownHostException) {
					e.printStackTrace()
					return null
				}

				var maxSimilarityIndex = 0
				for (inetAddress in addresses) {
					val thisIpAddr = inetAddress.address
					var similarityCount = 0
					for (j in 0..2) {
						if (thisIpAddr[j] == targetIpAddr[j])
							similarityCount++
					}
					if (similarityCount > maxSimilarityIndex) {
						maxSimilarityIndex = similarityCount
						ipAddr = inetAddress
					}
				}
				Log.e("ds", "getValidLocalIpAddress: $ipAddr")

				return ipAddr.hostAddress
			}
			return null
		}
		else {
			return null
		}
	}

	/**
	 * Broadcasts a 10-byte search packet (16, 1, clientId) to port, then passes every parsed
	 * answer to listener until a receive times out, and broadcasts again. Returns 0 after
	 * stopSearch, or 3 if a receive fails other than by timeout; a failed broadcast is only
	 * logged.
	 */
	fun findServer(localAddress: InetAddress, broadCastAddress: InetAddress, listener: NetworkConnection.ServerInfoListener?): Int {
		val buffer = ByteArray(10)

		buffer[0] = 16.toByte()
		buffer[1] = 1.toByte()
		buffer[2] = clientId[0]
		buffer[3] = clientId[1]
		buffer[4] = clientId[2]
		buffer[5] = clientId[3]
		buffer[6] = clientId[4]
		buffer[7] = clientId[5]
		buffer[8] = clientId[6]
		buffer[9] = clientId[7]

		// broadcast again after every receive timeout until stopSearch() is called
		searchStopped = false
		// The flag is checked only after the inner loop times out, so answers arriving within one
		// TIME_OUT of each other delay the stop.
		while (!searchStopped) {
			try {
				val sp = DatagramPacket(buffer, buffer.size, broadCastAddress, port)
				sendSocket.send(sp)
			} catch (e: IOException) {
				e.printStackTrace()
			}

			try {
				while (true) {
					// Holds 259 bytes; a longer answer is cut to that size before parsing.
					val receivedBuffer = ByteArray(1 + 256 + 1 + 1)
					val dp = DatagramPacket(receivedBuffer, receivedBuffer.size)
					receiveSocket.receive(dp)

					val fromAddress = dp.address
					// Skips datagrams whose source matches localAddress, such as this device's own
					// broadcast arriving on the bound socket.
					if (fromAddress.hostAddress.compareTo(localAddress.hostAddress) != 0) {
						val replyServerInfo = ServerInfo.Companion.parseFromBytes(receivedBuffer, dp.address.hostAddress)
						if (replyServerInfo != null && listener != null)
							listener.onServerInfo(replyServerInfo)
					}
				}
			} catch (e: SocketTimeoutException) {
				e.printStackTrace()
				Log.e("ds", "findServer: SocketTimeoutException ")
			} catch (e: IOException) {
				e.printStackTrace()
				return 3
			}
		}

		return 0
	}


	fun stopSearch() {
		searchStopped = true
	}

	fun cancelSend() {
		sendCancelled = true
	}

	/**
	 * get a local IPv4 address; in ad hoc mode only the rndis0 interface is used
	 * @param isInAdHocMode
	 */
	fun getLocalAddress(isInAdHocMode: Boolean): InetAddress? {
		var resultAddr: InetAddress? = null
		try {
			val enNetI = NetworkInterface
					.getNetworkInterfaces()
			while (enNetI.hasMoreElements()) {
				val netI = enNetI
						.nextElement()
				val enumIpAddr = netI
						.inetAddresses
				while (enumIpAddr.hasMoreElements()) {
					val inetAddress: InetAddress = enumIpAddr.nextElement()
					if(isInAdHocMode){
						if (!inetAddress.isLoopbackAddress && netI.displayName.contains("rndis0") && inetAddress.address.size == 4) {
							resultAddr = inetAddress
						}
					}
					else {
						if (!inetAddress.isLoopbackAddress &&
								(netI.displayName.contains("wlan0") ||
										netI.displayName.contains("eth0") ||
										netI.displayName.contains("rndis0") ||
										netI.displayName.contains("ap0"))) {
							Log.e("ds", "getLocalIpAddress: " + netI.displayName + ", " + inetAddress.hostAddress + ",  " + inetAddress.address.size)
							if (inetAddress.address.size == 4)		//	包括IPv4和IPv6，IPv6形如 rndis0, FE80:3389:8E54:4773%15
								resultAddr = inetAddress
						}
					}
				}
			}
		} catch (ex: SocketException) {
			ex.printStackTrace()
		}

		return resultAddr
	}

	/**
	 * get a broadcast address for the given address
	 */
	fun getBroadcastAddress(inetAddress: InetAddress): InetAddress? {
		var broadCast: InetAddress? = null
		try {
			val networkInterface = NetworkInterface.getByInetAddress(inetAddress)
			val interfaceAddresses = networkInterface.interfaceAddresses
			for (add in interfaceAddresses) {
				broadCast = add.broadcast
				Log.e("ds", "broadCastAddress =" + inetAddress.toString() + ", " + broadCast)
				if (broadCast != null) {
					break
				}
			}
		} catch (e1: SocketException) {
			e1.printStackTrace()
			return null
		}

		return broadCast
	}

	companion object {

		/**
		 * Milliseconds; used as the timeout of both sockets.
		 */
		private const val TIME_OUT = 1000L
		/**
		 * Timeouts or passes allowed before the retry loops give up.
		 */
		private const val MAX_TRY_TIME = 5
		/**
		 * Largest chunk that write puts into one datagram.
		 */
		private const val MAX_DATAGRAM_SIZE = 1464
	}
}
