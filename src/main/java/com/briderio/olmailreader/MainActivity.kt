/*
 * Sets up the toolbar and navigation drawer, then reaches an open database by one of two paths.
 * Below Android Q it asks for storage permission through EasyPermissions and calls initialize once
 * it is granted. From Q on, it checks for the current database file and, if it is missing, shows a
 * migration dialog when an older file exists or the no-database dialog otherwise. When
 * migrateState turns to 2 the observer runs initialize, which opens the database, fills the drawer
 * menu with root folders and, on a first run only, adds MainListFragment. Search intents and back
 * presses go to that fragment, and the database is closed only when the activity is finishing.
 */
package com.briderio.olmailreader

import android.Manifest
import android.app.SearchManager
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import com.briderio.utility.CreateDirectoryFailedException
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import java.io.IOException
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Obtained through ViewModelProvider, so the same instance and its db survive configuration
     * changes such as rotation.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(this)[DataViewModel::class.java]
    }
    private var isFirstRun = true
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mainbase)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        // True only when there is no saved state; after a recreation the FragmentManager restores
        // the list fragment itself, so initialize must not add a second one.
        isFirstRun = savedInstanceState == null
        findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.app_name)
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            findViewById<MaterialToolbar>(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        // On this path onCreate returns without a database; initialize runs later from
        // checkStoragePermission once permission is held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            checkStoragePermission()
        } else {
            try {
                // An IllegalStateException from either path lookup or from initialize ends at the
                // outer catch, which shows its message and finishes.
                if (!model.db.getLatestDbPath(this).exists()) {
                    // No current database: offer migration if an older one exists
                    var msdialog = false
                    try {
                        if (model.db.getLatestDbPath8(this).exists()) {
                            try {
                                DataMigrationFragment()
                                    .show(supportFragmentManager, "migrate")
                            } catch (ignored: CreateDirectoryFailedException) {
                            }
                            msdialog = true
                        }
                    } catch (ignored: CreateDirectoryFailedException) {
                    }
                    // Reached when no older database file was found, or when looking for it threw
                    // CreateDirectoryFailedException.
                    if (!msdialog) {
                        try {
                            // Posting shows the dialog after the current onCreate returns; the
                            // catch covers only the post call.
                            Handler(mainLooper).post {
                                NoDbDialog().show(
                                    supportFragmentManager,
                                    "nodb"
                                )
                            }
                        } catch (e: IllegalStateException) {
                            Toast.makeText(this, R.string.nodb, Toast.LENGTH_LONG)
                                .show()
                            finish()
                        }
                    }
                } else initialize()
            } catch (e: IllegalStateException) {
                Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        // LiveData hands its last value to a new observer, so resetting to 0 keeps a recreated
        // activity from running initialize again.
        model.migrateState.observe(this) { state: Int? ->
            if (state != null && state == 2) {
                initialize()
                model.migrateState.value = 0
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // The query goes to the current list fragment, with an empty string when the extra is
        // absent; other intents take the default handling.
        if (intent?.action == Intent.ACTION_SEARCH) {
            val f =
                supportFragmentManager.findFragmentById(R.id.MainFragment) as MainListFragment?
            if (f != null) f.onNewSearch(intent?.getStringExtra(SearchManager.QUERY) ?: "")
        } else super.onNewIntent(intent)
    }

    /**
     * EasyPermissions calls this method again once request STORAGEPREQ is granted. The code must
     * match the one in requestPermissions and in the denial callbacks.
     */
    @AfterPermissionGranted(STORAGEPREQ)
    private fun checkStoragePermission() {
        // When permission is already held, initialize runs at once; otherwise the request is made
        // and the annotation runs this method again after a grant.
        if (EasyPermissions.hasPermissions(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            initialize()
        } else {
            EasyPermissions.requestPermissions(
                this, getString(R.string.needstoragep), STORAGEPREQ, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    public override fun onDestroy() {
        super.onDestroy()
        // The check skips configuration changes, where the ViewModel and its db outlive the
        // activity.
        if (isFinishing) model.db.close()
    }

    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        // An open drawer takes the back press before the list fragment does.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            val f =
                supportFragmentManager.findFragmentById(R.id.MainFragment) as MainListFragment?
            if (f != null) if (!f.onBackPressed()) return;
            super.onBackPressed()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // If storage permission is denied, point to the app settings or exit
        if (requestCode == STORAGEPREQ) {
            // A permanent denial opens the app settings dialog; any other denial of storage
            // permission finishes the activity.
            if (perms.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) != -1) {
                // This will display a dialog directing them to enable the permission in app settings
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                    AppSettingsDialog.Builder(this).setRationale(R.string.needstoragep)
                        .build().show()
                } else finish();
            }
        }
    }

    override fun onRationaleAccepted(requestCode: Int) {
    }

    override fun onRationaleDenied(requestCode: Int) {
        // Declining the rationale leaves no storage access, so the activity closes.
        if (requestCode == STORAGEPREQ) finish();
    }

    private fun initialize() {
        try {
            // A directory that cannot be created leads to the no-database dialog, and an
            // IOException to a toast and finish; both return before the menu is built.
            model.db.openDatabase(this)
        } catch (e: CreateDirectoryFailedException) {
            try {
                Handler(mainLooper).post {
                    NoDbDialog().show(
                        supportFragmentManager,
                        "nodb"
                    )
                }
            } catch (e: IllegalStateException) {
                Toast.makeText(this, R.string.nodb, Toast.LENGTH_LONG).show()
                finish()
            }
            return
        } catch (e: IOException) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val menu = navigationView.menu
        // Each root folder row adds an item in group 1, with column 0 (a long cut to Int) as its
        // id and column 1 as its title.
        model.processRootFolders { c: Cursor ->
            menu.add(
                1,
                c.getLong(0).toInt(),
                0,
                c.getString(1)
            ).setIcon(R.drawable.ic_outlookfile)
        }
        // Makes group 1 exclusively checkable, so at most one folder is shown as checked.
        menu.setGroupCheckable(1, true, true)
        // Posted to the main looper, so the transaction is committed after the current call
        // finishes.
        if (isFirstRun) Handler(mainLooper).post {
            supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.MainFragment, MainListFragment(), "main").commit()
        }
    }
}
