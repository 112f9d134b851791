/*
 * Runs in native graphics mode, so drawing the decor view into a bitmap produces real pixels. The
 * store files are copied into TestStore.dir before the activity is built. Each printed line comes
 * straight from the views: toolbar title, drawer menu titles, fragment class names, folder name,
 * and one line per list row.
 */
package com.briderio.olmailreader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (build/start.sh), not a test: puts the store from -Dstore where the app looks,
 * starts MainActivity, prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val store = File(System.getProperty("store") ?: "target/store")
        val dest = TestStore.dir(RuntimeEnvironment.getApplication())
        dest.mkdirs()
        // listFiles is null when the store folder is missing, and then nothing is copied. copyTo
        // with true overwrites an earlier copy.
        store.listFiles()?.forEach { it.copyTo(File(dest, it.name), true) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An empty or refused store shows no rows; what the screen shows is printed all the same.
        runCatching { TestStore.waitUntil { (activity.findViewById<ListView?>(R.id.maillist)?.adapter?.count ?: 0) > 0 } }
        println("Title: " + activity.findViewById<MaterialToolbar>(R.id.toolbar).title)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        println("Drawer: " + (0 until menu.size()).joinToString { menu.getItem(it).title.toString() })
        // One line per fragment the activity's manager holds.
        activity.supportFragmentManager.fragments.forEach { println("Showing: " + it.javaClass.simpleName) }
        activity.findViewById<TextView?>(R.id.foldername)?.let { println("Folder: " + it.text) }
        activity.findViewById<ListView?>(R.id.maillist)?.let { lv ->
            for (i in 0 until (lv.adapter?.count ?: 0)) {
                val row = lv.adapter.getView(i, null, lv)
                // A visible clip icon adds (attachments) to the row's line.
                val clip = row.findViewById<View>(R.id.IndLink).visibility == View.VISIBLE
                println("  " + listOf(R.id.Name, R.id.SentDate, R.id.Subject)
                    .joinToString(" | ") { row.findViewById<TextView>(it).text } + if (clip) " | (attachments)" else "")
            }
        }
        val decor = activity.window.decorView
        // The bitmap takes the decor view's size. PNG is lossless, so the quality value 100 has no
        // effect.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/start.png")
    }
}
