/*
 * Builds a fixed-size controller report in one byte array and writes the whole array to the
 * current connection each time an input changes it. handleInput is the single entry point: it
 * routes a GamePadInput by key type to the mode, button, trigger or stick setters, then sends.
 * runScript turns a comma-separated text script into a series of handleInput calls on a new
 * thread. Every setter only patches bytes in place, so values persist across sends until reset
 * clears them.
 */
package com.zenrimex.input

import android.util.Log
import com.zenrimex.network.ConnectionMaintainService
import java.io.IOException
import java.util.Locale

/**
 * Holds a 14-byte gamepad report (mode, button bits, triggers and stick axes)
 * and sends it over the current connection.
 */
class GamepadReport {

    /**
     * When true, handleInput sleeps 80 ms after each input, which spaces out the push and pull
     * reports a script "click" produces.
     */
    private var delayEnabled = false

    /**
     * Shared state for every method; send writes this same array, so each report carries all
     * earlier settings, not just the latest change.
     */
    private val report: ByteArray = ByteArray(14)

    companion object {

    }

    init {
        reset()
    }

    // buttons 0-7 live in report[2], buttons 8-15 in report[3]
    private fun setButton(idx: Int, down: Boolean) {
        // Example: idx 10 is not below 8, so bit 10 - 8 = 2 (mask 0x04) is set or cleared in
        // report[3]; other bits are kept by the or/and-not masks.
        if (down) {
            if (idx < 8) report[2] =
                (report[2].toInt() or (1 shl idx)).toByte() else report[3] =
                (report[3].toInt() or (1 shl (idx - 8))).toByte()
        } else {
            if (idx < 8) report[2] =
                (report[2].toInt() and (1 shl idx).inv()).toByte() else report[3] =
                (report[3].toInt() and (1 shl (idx - 8)).inv()).toByte()
        }
    }

    private fun setMode(mode: Byte) {
        report[1] = mode
    }

    /**
     * Also run from init, so a new instance starts with report[0] at 0x05 and both trigger bytes
     * at -128 rather than all zeros.
     */
    fun reset() {
        for (i in 0 until 14) {
            report[i] = 0
        }
        report[0] = 0x05
        report[4] = -128
        report[5] = -128
    }

    /**
     * The byte is stored as given, with no range check.
     */
    fun setLeftTrigger(value: Byte) {
        report[4] = value
    }

    fun setRightTrigger(value: Byte) {
        report[5] = value
    }

    fun handleInput(input: GamePadInput) {
        // Key types 2-7 and 8-13 share branches, so both ranges drive the same trigger and stick
        // fields; any other key type changes nothing but still reaches the send below.
        when (input.keyType) {
            0 -> {
                val modeInt = input.value
                setMode(modeInt.toByte())
            }
            1 -> {
                if (input.action == DeviceInput.ACTION_DOWN) {
                    setButton(input.value, true)
                } else if (input.action == DeviceInput.ACTION_UP) {
                    setButton(input.value, false)
                }

            }
            // Int to byte keeps only the low 8 bits, e.g. 200 becomes -56.
            2, 8 -> {
                val value = input.value
                setLeftTrigger(value.toByte())
            }
            3, 9 -> {
                val value = input.value
                setRightTrigger(value.toByte())
            }
            // Int to Short keeps only the low 16 bits before the stick setter splits it into two
            // bytes.
            4, 10 -> {
                val leftStickX = input.value
                setLeftStickX(leftStickX.toShort())
            }
            5, 11 -> {
                val leftStickY = input.value
                setLeftStickY(leftStickY.toShort())
            }
            6, 12 -> {
                val rightStickX = input.value
                setRightStickX(rightStickX.toShort())
            }
            7, 13 -> {
                val rightStickY = input.value
                setRightStickY(rightStickY.toShort())
            }
        }

        // Only ACTION_PAUSE suppresses the write, so button inputs with other actions still resend
        // the unchanged report.
        if (input.action != DeviceInput.ACTION_PAUSE) send()

        if (delayEnabled) try {
            Thread.sleep(80)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Each call starts its own thread and returns at once; commands run in order on that thread,
     * each through handleInput and so each paced by the optional delay.
     */
    fun runScript(scriptOrigin: String) {
        val thread = Thread {
            var script = scriptOrigin.lowercase(Locale.getDefault())
            // Empty pieces are dropped only at the end, so a trailing comma adds no command.
            val commands: List<String> =
                script.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            for (line in commands) {
                //line e.g. "down(lt)": action is down, value is lt
                val start = line.indexOf("(")
                val end = line.lastIndexOf(")")
                // Items with no "(" or ")" are skipped silently.
                if (start == -1 || end == -1) continue
                val valueStr: String = line.substring(start + 1, end)
                var action: String = line.substring(0, start)
                val idx: Int = line.lastIndexOf(" ")
                // idx is an index into the full line but is applied to the action prefix, e.g. "
                // down(lt)" keeps "down" after the leading space.
                if (idx != -1) action = action.substring(idx + 1) //action is down, up or click

                Log.e("dsa", "action:" + action + ",value: " + valueStr)

                // "click" sets both flags, so it sends a push input and then a pull input.
                val inputPush = action.equals("down", ignoreCase = true)
                        || action.equals("click", ignoreCase = true)
                val inputPull = action.equals("up", ignoreCase = true)
                        || action.equals("click", ignoreCase = true)

                // Direction names set the mode byte to a fixed value on push and back to 0 on
                // pull.
                if (valueStr.equals("right", ignoreCase = true)) {
                    if (inputPush) {
                        val keyCodePush = 0
                        val keyValuePush = 65
                        handleInput(GamePadInput(keyCodePush, keyValuePush))

                    }
                    if (inputPull) {
                        val keyCodePull = 0
                        val keyValuePull = 0
                        handleInput(GamePadInput(keyCodePull, keyValuePull))
                    }
                } else if (valueStr.equals("left", ignoreCase = true)) {
                    if (inputPush) {
                        val keyCodePush = 0
                        val keyValuePush = 193
                        handleInput(GamePadInput(keyCodePush, keyValuePush))

                    }
                    if (inputPull) {
                        val keyCodePull = 0
                        val keyValuePull = 0
                        handleInput(GamePadInput(keyCodePull, keyValuePull))
                    }
                } else if (valueStr.equals("up", ignoreCase = true)) {
                    if (inputPush) {
                        val keyCodePush = 0
                        val keyValuePush = 1
                        handleInput(GamePadInput(keyCodePush, keyValuePush))

                    }
                    if (inputPull) {
                        val keyCodePull = 0
                        val keyValuePull = 0
                        handleInput(GamePadInput(keyCodePull, keyValuePull))
                    }
                } else if (valueStr.equals("down", ignoreCase = true)) {
                    if (inputPush) {
                        val keyCodePush = 0
                        val keyValuePush = 129
                        handleInput(GamePadInput(keyCodePush, keyValuePush))

                    }
                    if (inputPull) {
                        val keyCodePull = 0
                        val keyValuePull = 0
                        handleInput(GamePadInput(keyCodePull, keyValuePull))
                    }
                } else if (valueStr.equals("lt", ignoreCase = true)) {
                    if (inputPush) {
                        val keyCodePush = 2
                        val keyValuePush = 1
                        handleInput(GamePadInput(keyCodePush, keyValuePush))

                    }
                    if (inputPull) {
                        val keyCodePull = 2
                        // Releasing a trigger stores -128, the same value reset puts in the
                        // trigger bytes.
                        val keyValuePull = -128
                        handleInput(GamePadInput(keyCodePull, keyValuePull))
                    }
                } else if (valueStr.equals("rt", ignoreCase = true)) {
                    if (inputPush) {
                        val keyCodePush = 3
                        val keyValuePush = 1
                        handleInput(GamePadInput(keyCodePush, keyValuePush))

                    }
                    if (inputPull) {
                        val keyCodePull = 3
                        val keyValuePull = -128
                        handleInput(GamePadInput(keyCodePull, keyValuePull))
                    }
                } else {
                    // Names not matched above are passed through as text, so a plain number or a
                    // hex form such as "0x10" also works.
                    var value: String = valueStr
                    if (value.equals("a", ignoreCase = true)) value = "3"
                    if (value.equals("b", ignoreCase = true)) value = "2"
                    if (value.equals("x", ignoreCase = true)) value = "4"
                    if (value.equals("y", ignoreCase = true)) value = "1"
                    if (value.equals("lb", ignoreCase = true)) value = "5"
                    if (value.equals("rb", ignoreCase = true)) value = "6"
                    if (value.equals("back", ignoreCase = true)) value = "9"
                    if (value.equals("start", ignoreCase = true)) value = "10"

                    // Script button numbers count from 1: "a" maps to "3", so num is 2 and bit 2
                    // of report[2] is toggled. Text that Integer.decode cannot parse makes it
                    // throw, and nothing catches it on this thread.
                    val num = Integer.decode(value) - 1
                    if (inputPush) {
                        // Push and pull differ only in the second argument, 0 versus 1.
                        handleInput(GamePadInput(1, 0, num))
                    }
                    if (inputPull) {
                        handleInput(GamePadInput(1, 1, num))
                    }
                }
            }
        }
        thread.start()
    }

    /**
     * Little-endian split: -300 is 0xFED4, so report[6] gets 0xD4 (-44) and report[7] gets 0xFE
     * (-2).
     */
    fun setLeftStickX(value: Short) {
        report[6] = (value.toInt() and 0xff).toByte()
        report[7] = (value.toInt() shr 8).toByte()
    }

    fun setDelayEnabled(enabled: Boolean) {
        delayEnabled = enabled
    }

    fun setLeftStickY(value: Short) {
        report[8] = (value.toInt() and 0xff).toByte()
        report[9] = (value.toInt() shr 8).toByte()
    }

    /**
     * Nothing is written while currentConnection is null; an IOException is printed and dropped,
     * so the caller never sees a failed send.
     */
    fun send() {
        try {
            ConnectionMaintainService.Companion.currentConnection?.write(report)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Same low-byte-then-high-byte layout as the left stick, in bytes 10 and 11.
     */
    fun setRightStickX(value: Short) {
        report[10] = (value.toInt() and 0xff).toByte()
        report[11] = (value.toInt() shr 8).toByte()
    }

    /**
     * Same low-byte-then-high-byte layout as the left stick, in the final two bytes, 12 and 13.
     */
    fun setRightStickY(value: Short) {
        report[12] = (value.toInt() and 0xff).toByte()
        report[13] = (value.toInt() shr 8).toByte()
    }
}
