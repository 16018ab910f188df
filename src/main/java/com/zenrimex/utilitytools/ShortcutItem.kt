/*
 * Keeps a list of shortcuts, each a file path with an optional name and arguments, in default
 * shared preferences. Each item is flattened by toString() into one '*'-separated string, and
 * parse() turns such a string back into an item. saveShortcuts() writes all of them as a JSON
 * array of these strings under "key_shortcuts". ShortcutLoadTask reads that key on a background
 * thread and hands the parsed list to a ShortcutLoadListener on the main thread.
 */
package com.zenrimex.utilitytools

import android.content.Context
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.util.Log
import org.json.JSONArray
import java.lang.ref.WeakReference

class ShortcutItem(val filePath: String) {
    var name: String = ""
        get() {
            // An empty name falls back to the text after the last backslash, so "C:\Apps\tool.exe"
            // reads as "tool.exe"; a path without a backslash keeps the empty name.
            if (field.isEmpty()) {
                val lastSplash = filePath.lastIndexOf('\\')
                if (lastSplash != -1)
                    return filePath.substring(lastSplash + 1)
            }
            return field
        }
    var arguments: String = ""

    /**
     * Uses the getter, so a derived name is written out and stored as an explicit name.
     */
    override fun toString(): String {
        return "$filePath*$name*$arguments"
    }

    class ShortcutLoadTask(context: Context, private val shortcutLoadListener: ShortcutLoadListener) : AsyncTask<Void, Void, List<ShortcutItem>>() {
        private val contextRef = WeakReference(context)

        override fun doInBackground(vararg params: Void?): List<ShortcutItem> {
            val shortcuts = mutableListOf<ShortcutItem>()
            // If the context has been collected, or the key is missing, the result is an empty
            // list.
            val context = contextRef.get() ?: return shortcuts
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            if (sharedPreferences != null) {
                val string = sharedPreferences.getString("key_shortcuts", null)
                if (string != null) {
                    // Malformed JSON stops the loop, but items parsed before the failure are still
                    // returned; entries that are not strings are skipped.
                    try {
                        val shortcutsJsonArray = JSONArray(string)
                        val length = shortcutsJsonArray.length()
                        for (i in 0..length - 1) {
                            val shortcutStr = shortcutsJsonArray.get(i) as? String
                            if (shortcutStr != null) {
                                val shortcut = ShortcutItem.parse(shortcutStr)
                                if (shortcut != null) {
                                    shortcuts.add(shortcut)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return shortcuts
        }

        override fun onPostExecute(result: List<ShortcutItem>) {
            super.onPostExecute(result)
            shortcutLoadListener.onShortcutsLoaded(result)
        }
    }

    interface ShortcutLoadListener {
        fun onShortcutsLoaded(shortcutList: List<ShortcutItem>)
    }

    companion object {
        fun parse(source: String): ShortcutItem? {
            // Trailing empty fields are dropped, so "a*b*" gives ["a","b"], and "" gives an empty
            // list and a null result.
            val shortcutArray = source.split("\\*".toRegex()).dropLastWhile { it.isEmpty() }
            if (shortcutArray.size > 0) {
                val shortcut = ShortcutItem(shortcutArray[0])
                if (shortcutArray.size > 1) {
                    shortcut.name = shortcutArray[1]
                }
                if (shortcutArray.size > 2) {
                    shortcut.arguments = shortcutArray[2]
                }
                return shortcut
            } else {
                return null
            }
        }

        fun saveShortcuts(context: Context, shortcutList: List<ShortcutItem>) {
            Log.e("ds", "updateShortcuts: $shortcutList")
            val shortListStr = mutableListOf<String>()
            shortcutList.forEach { shortListStr.add(it.toString()) }

            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            // apply() commits to memory at once and writes to disk in the background.
            editor.putString("key_shortcuts", JSONArray(shortListStr).toString())
            editor.apply()
        }
    }
}
