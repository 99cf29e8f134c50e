/*
 * Shows the screen for leaving the beta, but only while the offer_es_beta resource is true;
 * otherwise the activity finishes at once. It sets up the toolbar like the opt-in screen: a drawer
 * toggle with its indicator disabled, an up arrow routed to the back dispatcher, and an empty
 * title. Its button opens the same store page as the opt-in screen, through an ACTION_VIEW intent.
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

class EsOptOutActivity : ThemedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (resources.getBoolean(R.bool.offer_es_beta)) {
            setContentView(R.layout.activity_es_opt_out)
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
            // Up-arrow taps go through the back dispatcher so registered back callbacks are
            // honoured, which matters because the drawer indicator is switched off on the next
            // line.
            toggle.setToolbarNavigationClickListener { onBackPressedDispatcher.onBackPressed() }
            toggle.isDrawerIndicatorEnabled = false
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.title = ""
            findViewById<Button>(R.id.beta_opt_out).setOnClickListener {
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=de.ixsatro.ttf"))
                )
            }
        } else {
            // The beta is not offered, so the screen closes before any view is created.
            finish()
        }
    }
}
