/*
 * Hosts a preference fragment built from R.xml.preferences as the activity's whole content, titled
 * with R.string.options.
 */
package com.briderio.olmailreader

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

/**
 * The settings that Configs reads: DisplayNames and EmailWarning.
 */
class OptionsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.options)
        // Only on a first start: after recreation the fragment manager restores the fragment, so
        // adding another would stack a second one.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, OptionsFragment()).commit()
    }

    class OptionsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
