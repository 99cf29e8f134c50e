/*
 * Base screen for exporting data either to a file or by mail, with subclasses supplying the format
 * through the abstract hooks. In onCreate it either refuses unsupported schedule exports, shows a
 * fallback layout when storage is not writable, or resolves the default export directory and hands
 * setup to onOnCreate. The file button opens WriteFileDialog, where the user picks the default or
 * a custom directory, both stored in preferences. On OK it calls toFile, and exportDir later reads
 * those preferences back. The mail button calls toMail directly.
 */
package de.ixsatro.ttf.formats

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted

import com.google.android.material.snackbar.Snackbar

import de.ixsatro.ttf.DB
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ThemedActivity
import de.ixsatro.ttf.util.Utils

import java.io.IOException

import kotlinx.coroutines.launch

abstract class ExportActivity : ThemedActivity(), View.OnClickListener {

	companion object {
		const val PREF_USE_DEFAULT_EXPORT_DIR = "use_default_export_dir"
		const val PREF_CUSTOM_EXPORT_DIR = "custom_export_dir"

		// characters removed from file names
		const val ILLEGAL_CHARS = "[|?*<\":>+\\[\\]/']"

		const val TIME_CALCULATED_ONLY = 0
		const val TIME_PLANNED_AND_CALCULATED = 1
	}

	/**
	 * Backing value for exportButtonsEnabled; the setter keeps it in step with the enabled state
	 * of both buttons.
	 */
	private var mExportButtonsEnabled = true
	private lateinit var mToFileButton: Button
	private lateinit var mToMailButton: Button
	/**
	 * Stays null until onCreate finds storage writable, then holds the export root path, or an
	 * empty string when FileHelper returns null.
	 */
	private var mDefaultExportDir: String? = null

	protected abstract fun getMimeType(): String
	protected abstract fun onOnCreate(savedInstanceState: Bundle?, actionbar: ActionBar?)
	protected abstract fun canHandleSchedules(): Boolean
	protected abstract fun performToFile()
	@Throws(IOException::class)
	protected abstract fun toMail()

	/**
	 * The setter needs onCreate to have assigned both lateinit buttons first, otherwise it throws
	 * UninitializedPropertyAccessException.
	 */
	var exportButtonsEnabled: Boolean
		get() = mExportButtonsEnabled
		set(enabled) {
			mExportButtonsEnabled = enabled
			mToFileButton.isEnabled = enabled
			mToMailButton.isEnabled = enabled
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.export)
		mToFileButton = findViewById<Button>(R.id.to_file).apply {
			setOnClickListener(this@ExportActivity)
		}
		mToMailButton = findViewById<Button>(R.id.to_mail).apply {
			setOnClickListener(this@ExportActivity)
		}
		findViewById<View>(R.id.cancel).setOnClickListener(this)
		setSupportActionBar(findViewById(R.id.toolbar))
		val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
		ActionBarDrawerToggle(
			this, drawer, findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close
		).also { toggle ->
			drawer.addDrawerListener(toggle)
			// With the drawer indicator turned off, the toolbar icon works as an up button that
			// goes back instead of opening the drawer.
			toggle.toolbarNavigationClickListener = View.OnClickListener {
				onBackPressedDispatcher.onBackPressed()
			}
			toggle.isDrawerIndicatorEnabled = false
		}
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		// The refusal dialog appears only when the intent sets "manual" to false (missing means
		// true), the subclass cannot handle schedules, and the schedule start time queried for
		// "_id" (missing means -1) is 0.
		if (!intent.getBooleanExtra("manual", true)
			&& !canHandleSchedules()
			&& 0L == DB.get().queryScheduleStarttime(intent.getLongExtra("_id", -1L))
		) {
			AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.not_supported)
				.setMessage(R.string.msg_export_schedules_not_supported)
				.setPositiveButton(android.R.string.ok) { _, _ -> finish() }
				.show()
		} else {
			// Without writable storage the file button is hidden, the stub shows export_nothing,
			// and onOnCreate is never called, so subclass setup is skipped.
			Utils.canWriteToSd().also { canWriteToSd ->
				mToFileButton.visibility = if (!canWriteToSd) View.GONE else View.VISIBLE
				if (canWriteToSd) {
					mDefaultExportDir = FileHelper.getExportRootDir()?.absolutePath ?: ""
					onOnCreate(savedInstanceState, supportActionBar)
				} else {
					setMainLayout(R.layout.export_nothing)
				}
			}
		}
	}

	override fun onClick(v: View) {
		try {
			val id = v.id
			when (id) {
				R.id.cancel -> finish()
				R.id.to_file -> {
					// withStarted suspends until the lifecycle is at least STARTED, so the
					// fragment transaction is not committed while the activity is stopped.
					lifecycleScope.launch {
						lifecycle.withStarted {
							WriteFileDialog().show(supportFragmentManager, "export_write_file")
						}
					}
				}
				R.id.to_mail -> toMail()
			}
		} catch (e: Throwable) {
			MyApp.logException(e)
		}
	}

	/**
	 * Call at most once per layout, because inflating replaces the ViewStub, so a second
	 * findViewById no longer finds it.
	 */
	protected fun setMainLayout(layoutId: Int): View {
		val stub = findViewById<ViewStub>(R.id.export_stub)
		stub.layoutResource = layoutId
		return stub.inflate()
	}

	/**
	 * Folder picking is limited to paid users and also needs an export root directory; otherwise a
	 * snackbar explains why nothing opens.
	 */
	private fun selectFolder() {
		if (MyApp.getInstance().isPaid) {
			if (null != FileHelper.getExportRootDir()) lifecycleScope.launch {
				lifecycle.withStarted {
					SelectFolderDialog().show(supportFragmentManager, "export_select_folder")
				}
			}
			else Snackbar.make(findViewById(R.id.toolbar), R.string.external_storage_unavailable, Snackbar.LENGTH_LONG).show()
		} else {
			showOnlyForPayingUsersSnackbar(findViewById(R.id.toolbar))
		}
	}

	/**
	 * The flag defaults to true, so the default directory is used until the user chooses custom. A
	 * custom choice with no saved path also falls back to the default.
	 */
	protected val exportDir: String?
		get() {
			return if (prefs.getBoolean(PREF_USE_DEFAULT_EXPORT_DIR, true)) mDefaultExportDir
			else prefs.getString(PREF_CUSTOM_EXPORT_DIR, mDefaultExportDir)
		}

	protected fun showExportView(stringId: Int) {
		findViewById<TextView>(R.id.import_text).setText(stringId)
		findViewById<Group>(R.id.import_group).visibility = View.VISIBLE
	}

	protected fun hideExportView() {
		findViewById<Group>(R.id.import_group).visibility = View.GONE
	}

	protected fun showMsgDialog(title: String, msg: String) {
		AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok) { _, _ -> finish() }
			.show()
	}

	protected fun getScheduleNameFromDB(id: Long): String {
		return DB.get().getScheduleNameAndDescription(id)?.first ?: ""
	}

	/**
	 * Trims characters with code at most 32 from both ends, removes ILLEGAL_CHARS and appends the
	 * extension. For example, "  my:file " gives l=2 and r=8, which trims to "my:file", and with
	 * ".csv" the result is "myfile.csv". Input that is empty or all whitespace ends with an empty
	 * subsequence and becomes the no_name string.
	 */
	protected fun getFilenameFromEditText(et: EditText, extension: String): String {
		var filename = et.text.toString()
		// remove whitespaces:
		var l = 0
		var r = filename.length - 1
		var passedFirstNonWhitespace = false
		for (i in 0..r) {
			val index = if (passedFirstNonWhitespace) r else l
			val isChr = filename[index].code <= 32
			if (passedFirstNonWhitespace) {
				if (isChr) r--
				else break
			} else {
				if (isChr) l++
				else passedFirstNonWhitespace = true
			}
		}
		filename = filename.subSequence(l, r + 1).toString()
		// replace illegal chars:
		filename = filename.replace(ILLEGAL_CHARS.toRegex(), "")
		// The extension is added to the no_name fallback as well.
		return (if (filename.isEmpty()) getString(R.string.no_name) else filename) + extension
	}

	/**
	 * Does nothing when the view is missing. Surrounding whitespace is kept here and only stripped
	 * later by getFilenameFromEditText.
	 */
	protected fun setFilename(editTextId: Int, filename: String) {
		findViewById<EditText>(editTextId)?.also {
			// just replace illegal chars, we don't need to trim:
			val fname = filename.replace(ILLEGAL_CHARS.toRegex(), "")
			it.setText(fname)
		}
	}

	/**
	 * Subject and text are preset to empty strings on the send intent built for the subclass MIME
	 * type.
	 */
	protected val sendIntent: Intent
		get() = Utils.getSendIntent(getMimeType())
			.putExtra(Intent.EXTRA_SUBJECT, "")
			.putExtra(Intent.EXTRA_TEXT, "")

	protected fun toFile() {
		performToFile()
	}

	/**
	 * Directory browser starting at the export root. OK saves the adapter's current directory as
	 * the custom export path. The use-default flag is set separately by the radio button that
	 * WriteFileDialog toggles before opening this dialog.
	 */
	class SelectFolderDialog : DialogFragment() {
		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			val builder = AlertDialog.Builder(context)
			val v = layoutInflater.inflate(R.layout.dialog_select_folder, null)

			val dataObserver = v.findViewById<TextView>(R.id.current_dir)
			val adapter = DirAdapter(FileHelper.getExportRootDir(), dataObserver, false, false, null)
			val lv = v.findViewById<ListView>(R.id.list)
			lv.adapter = adapter
			// The adapter also handles item clicks, and the back button delegates to it, so
			// navigation state lives in the adapter.
			lv.onItemClickListener = adapter
			v.findViewById<View>(R.id.back).setOnClickListener { adapter.back() }
			builder.setTitle(R.string.select_folder)
				.setView(v)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok) { _, _ ->
					MyApp.getDefaultPrefs().edit()
						.putString(PREF_CUSTOM_EXPORT_DIR, adapter.currentDir.absolutePath)
						.apply()
				}
			return builder.create()
		}
	}

	class WriteFileDialog : DialogFragment() {
		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			val builder = AlertDialog.Builder(context)
			// Assumes the hosting activity is an ExportActivity. As a nested class, the dialog can
			// read its private mDefaultExportDir and call selectFolder.
			val exportActivity = activity as ExportActivity
			val v = layoutInflater.inflate(R.layout.dialog_export_dir, null)

			builder.setTitle(R.string.change_export_dir)
				.setView(v)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok) { _, _ -> exportActivity.toFile() }
			v.findViewById<TextView>(R.id.default_export_dir).text = exportActivity.mDefaultExportDir
			val radioExportDir = v.findViewById<RadioGroup>(R.id.radio_export_dir)
			val radioDefault = radioExportDir.findViewById<RadioButton>(R.id.radio_default)
			val radioCustom = radioExportDir.findViewById<RadioButton>(R.id.radio_custom)
			val useDefault = exportActivity.prefs.getBoolean(PREF_USE_DEFAULT_EXPORT_DIR, true)
			(if (useDefault) radioDefault else radioCustom).toggle()
			radioExportDir.setOnCheckedChangeListener { _, checkedId ->
				val isDefault = checkedId == R.id.radio_default
				exportActivity.prefs.edit().putBoolean(PREF_USE_DEFAULT_EXPORT_DIR, isDefault).apply()
			}
			val selectCustom = v.findViewById<Button>(R.id.select_custom)
			selectCustom.text = exportActivity.prefs.getString(PREF_CUSTOM_EXPORT_DIR, exportActivity.mDefaultExportDir)
			selectCustom.setOnClickListener {
				// Toggling the custom radio fires the listener, which stores use-default as false
				// before the folder dialog opens.
				radioCustom.toggle()
				exportActivity.selectFolder()
			}
			return builder.create()
		}
	}
}
