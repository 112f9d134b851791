package com.briderio.olmailreader

import android.content.pm.PackageManager
import android.os.Bundle
import android.text.util.Linkify
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.briderio.utility.DateTime

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.aboutdlg)
        setTitle(R.string.about)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // When the current year is not past FIRSTYEAR, only that year is shown; otherwise the text
        // is "FIRSTYEAR - current year".
        val years = if (DateTime.today().getYear() <= FIRSTYEAR) {
            "$FIRSTYEAR"
        } else {
            "%d - %d".format(
                FIRSTYEAR,
                DateTime.today().getYear()
            )
        }
        val cp = findViewById<TextView>(R.id.cp)
        cp.text = getString(R.string.cpmsg, years)
        Linkify.addLinks(findViewById<TextView>(R.id.WebLink), Linkify.WEB_URLS)

        val v = findViewById<TextView>(R.id.Version)
        // If the package lookup fails, the version view keeps whatever text the layout gave it.
        try {
            val pm = packageManager
            val pi = pm.getPackageInfo("com.briderio.olmailreader", 0)
            v.text = getString(R.string.version, pi.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
