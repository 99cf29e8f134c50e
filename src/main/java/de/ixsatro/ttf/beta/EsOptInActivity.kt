/*
 * Shows a screen offering to join the beta, but only when the offer_es_beta boolean resource is
 * true; otherwise the activity closes at once without showing a layout. The toolbar gets a drawer
 * toggle whose drawer icon is turned off, so the toolbar shows an up arrow that acts as Back. The
 * opt-in button opens the app's store page through an ACTION_VIEW intent.
 */
package de.ixsatro.ttf.beta

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ThemedActivity

class EsOptInActivity : ThemedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag comes from resources, so whether the screen shows depends on the resource value
        // for the build and configuration.
        if (resources.getBoolean(R.bool.offer_es_beta)) {
            setContentView(R.layout.activity_es_opt_in)
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            val layout = findViewById<DrawerLayout>(R.id.drawer_layout)
            val toggle = ActionBarDrawerToggle(
                this,
                layout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
            )
            layout.addDrawerListener(toggle)
            // With the drawer indicator disabled, taps on the up arrow reach this listener. It
            // goes through the back dispatcher, so any registered back callbacks run before the
            // activity finishes.
            toggle.setToolbarNavigationClickListener { onBackPressedDispatcher.onBackPressed() }
            toggle.isDrawerIndicatorEnabled = false
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.title = ""
            findViewById<Button>(R.id.beta_opt_in).setOnClickListener {
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=de.ixsatro.ttf"))
                )
            }
        } else {
            // Reached when the beta is not offered, so no layout is ever set.
            finish()
        }
    }
}
