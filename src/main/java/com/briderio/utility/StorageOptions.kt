package com.briderio.utility

import android.os.Build
import android.os.Environment
import android.text.TextUtils
import java.io.File
import java.util.regex.Pattern

object StorageOptions {
	private val DIR_SEPERATOR: Pattern = Pattern.compile("/")
	lateinit var labels: Array<String?>
	   // The procedure for storage, path is the actual directory
	lateinit var paths: Array<String>
	// The number of valid choices
	var count: Int = 0

	// Returns all available SD-Cards in the system (include emulated)
	private fun getStorageDirectories(): Array<String> {
		// Final set of paths
		val rv = LinkedHashSet<String>()
		// Primary physical SD-CARD (not emulated)
		val rawExternalStorage = System.getenv("EXTERNAL_STORAGE") ?: ""
		// All Secondary SD-CARDs (all exclude primary) separated by File.pathSeparator
		val rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE")
		// Primary emulated SD-CARD
		val rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET") ?: ""
		if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
			// Device has physical external storage; use plain paths.
			if (TextUtils.isEmpty(rawExternalStorage)) {
				// EXTERNAL_STORAGE undefined; falling back to default.
				val externalStorage = Environment.getExternalStorageDirectory()
				rv.add(externalStorage.absolutePath)
			} else {
				// Device has EXTERNAL_STORAGE: use this as the primary SD-Card.
				rv.add(rawExternalStorage)
			}
		} else {
			// Device has emulated storage; external storage paths should have
			// userId burned into them.
			var rawUserId = ""
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				val path = Environment.getExternalStorageDirectory().absolutePath
				val folders = DIR_SEPERATOR.split(path)
				val lastFolder = folders[folders.size - 1]
				var isDigit = false
				// The last folder counts as a user id only if it parses as an Int, e.g.
				// "/storage/emulated/0" gives "0".
				try {
					lastFolder.toInt()
					isDigit = true
				} catch (ignored: NumberFormatException) {
				}
				rawUserId = if (isDigit) lastFolder else ""
			}
			// /storage/emulated/0[1,2,...]
			if (TextUtils.isEmpty(rawUserId)) {
				rv.add(rawEmulatedStorageTarget)
			} else {
				// For example, a target of "/storage/emulated" with user id "0" gives
				// "/storage/emulated/0".
				rv.add(rawEmulatedStorageTarget + File.separator + rawUserId)
			}
		}
		// Add all secondary storages
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			// All Secondary SD-CARDs split into array
			val rawSecondaryStorages = rawSecondaryStoragesStr!!.split(
					File.pathSeparator.toRegex()).dropLastWhile{it.isEmpty()}
			rv.addAll(rawSecondaryStorages)
		}
		// Array order is the order paths were added, primary first, and duplicate paths collapse
		// into one.
		return rv.toTypedArray()
	}

	// Storage path selection options available.
	// Mimic order of Environment.getExternalStorageDirectory();  defaults to internal storage
	fun determineStorageOptions() {
		var u=0
		val tempLabels: MutableList<String> = ArrayList()
		paths = getStorageDirectories()
		// The first label describes the primary storage. u counts removable cards already
		// labelled, so a removable primary followed by one more path gives "External SD Card 1"
		// and "External SD Card 2".
		if (paths.isNotEmpty()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (!Environment.isExternalStorageRemovable() || Environment.isExternalStorageEmulated()) {
						tempLabels.add("Internal Storage")
					} else {
						tempLabels.add("External SD Card 1")
						u++
					}
				} else {
					if (!Environment.isExternalStorageRemovable()) {
						tempLabels.add("Internal Storage")
					} else {
						tempLabels.add("External SD Card 1")
						u++
					}
				}
			} else {
				tempLabels.add("Auto")
			}
		}
		if (paths.size > 1) {
			for (i in 1 until paths.size) {
				tempLabels.add("External SD Card " + (u+1))
				u++
			}
		}
		labels = tempLabels.toTypedArray<String?>()
		// Labels stay empty when no paths were found, so count is 0.
		count = Math.min(labels.size, paths.size)
	}
}
