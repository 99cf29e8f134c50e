/*
 * Shows a PDF file one page at a time, with toolbar items to step between pages or to hand the
 * file back to the caller. On first creation the "filename" extra goes to PDFPreviewViewModel,
 * which renders the pages. The activity only observes the view model's LiveData: each bitmap
 * updates the image and the page text, and each isMenuEnabled change rebuilds the menu so
 * onPrepareOptionsMenu can enable prev and next.
 */
package de.ixsatro.ttf.formats.pdf

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.IntentCompat
import androidx.drawerlayout.widget.DrawerLayout
import de.ixsatro.ttf.R
import java.io.File

class PDFPreviewActivity : AppCompatActivity() {

    private val viewModel: PDFPreviewViewModel by viewModels()

    private lateinit var photoView: ImageView
    private lateinit var pageCountView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pdfpreview)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        // With the drawer indicator turned off, the toggle shows an up arrow, and this listener
        // makes that arrow act as back.
        toggle.setToolbarNavigationClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        toggle.isDrawerIndicatorEnabled = false

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = ""
        }

        photoView = findViewById(R.id.image)

        // Load params
        pageCountView = findViewById(R.id.pdf_page_count)
        // After a configuration change the retained ViewModel already holds the open renderer.
        // Calling init again would reopen the file and add two more buffers.
        @Suppress("DEPRECATION")
        if (lastCustomNonConfigurationInstance == null) {
            IntentCompat.getSerializableExtra(intent, "filename", File::class.java)?.also {
                viewModel.init(it)
                viewModel.loadPage()
            }
        }

        viewModel.pdfPage.observe(this) {
            // currentPage is zero-based, so showing page 0 of 5 reads as 1 of 5.
            pageCountView.text = getString(R.string.page_count, viewModel.currentPage + 1, viewModel.pages)
            photoView.setImageBitmap(it)
        }

        viewModel.isMenuEnabled.observe(this) { invalidateOptionsMenu() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.external -> {
                // Returns the unchanged launch intent, so the caller gets back the same file extra
                // it sent.
                setResult(RESULT_OK, intent)
                onBackPressedDispatcher.onBackPressed()
            }
            // Out-of-range indices are handled in loadPage: past the end they are clamped, and a
            // negative one reloads the current page.
            R.id.next -> viewModel.loadPage(viewModel.currentPage + 1)
            R.id.prev -> viewModel.loadPage(viewModel.currentPage - 1)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Items stay disabled until the view model has opened the file, and again while a page
        // renders; with 5 pages and page 4 shown, only prev is enabled.
        val enabled: Boolean = viewModel.isMenuEnabled.value ?: false
        val page = viewModel.currentPage
        menu.findItem(R.id.prev).isEnabled = enabled && page > 0
        menu.findItem(R.id.next).isEnabled = enabled && page < viewModel.pages - 1
        return true
    }

    @Deprecated("Marks a configuration change, where the ViewModel is retained")
    override fun onRetainCustomNonConfigurationInstance(): Any = true

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.pdf_preview_options, menu)
        return true
    }
}
