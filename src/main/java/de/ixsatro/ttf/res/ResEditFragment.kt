/*
 * Edits one schedule resource chosen in the shared activity view model. Each selectedResource
 * emission fills the text fields, the type spinner and an optional e-mail spinner, and stores the
 * shown values as originals. Every text edit or spinner pick runs checkChanged, which enables the
 * button row only while some field differs from its original. Apply sends only the changed fields
 * to the view model and adopts them as the new originals, while revert writes the originals back.
 * A resource with a contact lookup key is shown read-only and offers the contact actions instead.
 */
package de.ixsatro.ttf.res

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import de.ixsatro.ttf.R
import de.ixsatro.ttf.ScheduleViewModel
import de.ixsatro.ttf.ThemedActivity
import de.ixsatro.ttf.formats.FormatUtils
import de.ixsatro.ttf.util.Utils

class ResEditFragment : Fragment(R.layout.res_edit), TextWatcher, View.OnClickListener {
    private val viewModel: ScheduleViewModel by activityViewModels()

    private lateinit var mNameET: EditText
    private lateinit var mEmailET: EditText
    private lateinit var mInitialsET: EditText
    private lateinit var mGroupET: EditText
    private lateinit var mCodeET: EditText
    private lateinit var mTypeSP: Spinner
    private lateinit var mEmailSP: Spinner
    private lateinit var mButtonsGroup: ViewGroup

    /**
     * Values last loaded or applied; checkChanged and applyChanges compare widget contents against
     * these. Loading stores "" for a missing value, so an empty field counts as unchanged.
     */
    private var mNameOrig: String? = null
    private var mEmailOrig: String? = null
    private var mInitialsOrig: String? = null
    private var mGroupOrig: String? = null
    private var mCodeOrig: String? = null
    private var mTypeOrig: Int = 0
    /**
     * -1 means no resource is selected; checkChanged then keeps the buttons disabled whatever the
     * fields hold.
     */
    private var mResourceId: Long = -1L
    private var mCalendarId: Long = -1L
    /**
     * Key of the linked contact. Non-null makes the fields read-only and is appended to the
     * contact lookup URI by the view-contact button.
     */
    private var mLookupKey: String? = null

    /**
     * When set to false changes to the TextView objects (e.g. setText())
     * has no effect
     */
    private var mIsCheckChangedAllowed = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The spinner position is used directly as the resource's type number, so the order of
        // R.array.resource_types must match those numbers.
        val typeAdapter = ArrayAdapter(
            view.context,
            android.R.layout.simple_spinner_item,
            resources.getStringArray(R.array.resource_types)
        )
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val typeSP = view.findViewById<Spinner>(R.id.type)
        typeSP.adapter = typeAdapter

        view.findViewById<View>(R.id.apply).setOnClickListener(this)
        view.findViewById<View>(R.id.revert).setOnClickListener(this)
        view.findViewById<View>(R.id.view_contact).setOnClickListener(this)
        view.findViewById<View>(R.id.detach_from_contact).setOnClickListener(this)

        mNameET = view.findViewById(R.id.name)
        mNameET.addTextChangedListener(this)
        mEmailET = view.findViewById(R.id.email)
        mEmailET.addTextChangedListener(this)
        mInitialsET = view.findViewById(R.id.initials)
        mInitialsET.addTextChangedListener(this)
        mGroupET = view.findViewById(R.id.group)
        mGroupET.addTextChangedListener(this)
        mCodeET = view.findViewById(R.id.code)
        mCodeET.addTextChangedListener(this)
        // Any selection, including one set while loading, just re-runs checkChanged, which
        // compares the position against mTypeOrig.
        typeSP.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                checkChanged()
            }
        }
        mTypeSP = typeSP

        val emailSP: Spinner = view.findViewById<Spinner>(R.id.email_spinner)
        // A pick only copies the address into mEmailET. That field's text watcher then runs
        // checkChanged, so apply and revert see the e-mail through mEmailET alone.
        emailSP.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val email = parent?.selectedItem as? String
                mEmailET.setText(email ?: "")
            }
        }
        mEmailSP = emailSP

        mButtonsGroup = view.findViewById(R.id.buttons)
        // Buttons stay disabled until a resource arrives and a field is edited.
        setButtonsEnabled(false)

        viewModel.selectedResource.observe(viewLifecycleOwner) { resource ->
            mResourceId = resource?.id ?: -1L
            mCalendarId = resource?.calendarId ?: -1L
            val name = resource?.name
            val email = resource?.eMail
            val emailJson = resource?.emailListJson
            val initials = resource?.initials
            val group = resource?.group
            val code = resource?.code
            val type = resource?.type ?: 0
            val lookupKey = resource?.lookupKey
            // resources linked to a contact can't be edited here
            val readOnly = lookupKey != null

            // Change checks are off while the fields are refilled, so a half-filled form can't
            // enable the buttons. They are switched on again at the end, followed by one check.
            mIsCheckChangedAllowed = false
            view.findViewById<View>(R.id.contact_group).visibility = if (readOnly) View.VISIBLE else View.GONE
            // A null list keeps the plain text field. Otherwise the addresses are offered in the
            // spinner and the text field is hidden.
            val emailList = FormatUtils.getEmailList(emailJson)

            mLookupKey = lookupKey
            // also records each original before setText fires the watcher, which is suppressed
            // here anyway.
            mNameET.setText(name.also { mNameOrig = it ?: "" })
            mEmailET.setText(email.also { mEmailOrig = it ?: "" })
            if (emailList == null) {
                mEmailET.visibility = View.VISIBLE
                mEmailSP.visibility = View.GONE
            } else {
                mEmailET.visibility = View.GONE
                mEmailSP.visibility = View.VISIBLE
                // A stored address missing from the list is shown first, so the spinner's first
                // pick keeps it.
                val index = emailList.indexOf(email)
                if (index < 0) emailList.add(0, email ?: "")
                val emailAdapter = ArrayAdapter(
                    view.context,
                    android.R.layout.simple_spinner_item,
                    emailList
                )
                emailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                mEmailSP.adapter = emailAdapter
                // index was taken before any insertion. Example: list [a, b] with stored c gives
                // index -1 and list [c, a, b], and with no setSelection the spinner shows position
                // 0, i.e. c. With stored b, index is 1 and position 1 is selected.
                if (index >= 0 && index < emailList.size)
                    mEmailSP.setSelection(index)
            }
            mInitialsET.setText(initials.also { mInitialsOrig = it ?: "" })
            mGroupET.setText(group.also { mGroupOrig = it ?: "" })
            mCodeET.setText(code.also { mCodeOrig = it ?: "" })
            // The stored type number doubles as the spinner position.
            mTypeSP.setSelection(type.also { mTypeOrig = it })
            mNameET.isEnabled = !readOnly
            mEmailET.isEnabled = !readOnly
            mInitialsET.isEnabled = !readOnly
            mGroupET.isEnabled = !readOnly
            mCodeET.isEnabled = !readOnly
            mTypeSP.isEnabled = !readOnly
            mIsCheckChangedAllowed = true
            checkChanged()
        }
    }

    private fun hideSoftWindow() {
        // Without an attached view there is no window token, so nothing is hidden.
        val token = view?.windowToken ?: return
        (activity as? ThemedActivity)?.hideSoftInput(token)
    }

    private fun applyChanges() {
        hideSoftWindow()
        val name = mNameET.text.toString()
        val email = mEmailET.text.toString()
        val initials = mInitialsET.text.toString()
        val group = mGroupET.text.toString()
        val code = mCodeET.text.toString()
        val type = mTypeSP.selectedItemPosition
        // Unchanged text fields are passed as null and an unchanged type as -1, so the view model
        // receives only edits. Example: after editing only the initials to "AB", the call is
        // (null, -1, null, "AB", null, null).
        viewModel.changeResource(
            if(name == mNameOrig) null else name,
            if(type == mTypeOrig) -1 else type,
            if(email == mEmailOrig) null else email,
            if(initials == mInitialsOrig) null else initials,
            if(group == mGroupOrig) null else group,
            if(code == mCodeOrig) null else code
        )
        setButtonsEnabled(false)
        // The applied values become the new originals right away, without waiting for the view
        // model, so the form counts as unchanged until the next edit.
        mNameOrig = name
        mEmailOrig = email
        mInitialsOrig = initials
        mGroupOrig = group
        mCodeOrig = code
        mTypeOrig = type
    }

    private fun revertChanges() {
        hideSoftWindow()
        // Checks stay off while the originals are restored, so each setText doesn't run
        // checkChanged. The buttons are then disabled directly.
        mIsCheckChangedAllowed = false
        mNameET.setText(mNameOrig)
        mEmailET.setText(mEmailOrig)
        mInitialsET.setText(mInitialsOrig)
        mGroupET.setText(mGroupOrig)
        mCodeET.setText(mCodeOrig)
        mTypeSP.setSelection(mTypeOrig)
        mIsCheckChangedAllowed = true
        setButtonsEnabled(false)
    }

    private fun checkChanged() {
        if(!mIsCheckChangedAllowed)
            return
        // Needs a selected resource; any single field or type difference then counts as a change.
        val changed =
            mResourceId != -1L && (
                    mNameET.text.toString() != mNameOrig ||
                    mEmailET.text.toString() != mEmailOrig ||
                    mInitialsET.text.toString() != mInitialsOrig ||
                    mGroupET.text.toString() != mGroupOrig ||
                    mCodeET.text.toString() != mCodeOrig ||
                    mTypeSP.selectedItemPosition != mTypeOrig
            )
        setButtonsEnabled(changed)
    }

    private fun setButtonsEnabled(enable: Boolean) {
        // Every child of the button container is toggled together, whatever views it holds.
        for(button in mButtonsGroup.children)
            button.isEnabled = enable
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * All five edit fields share this watcher, so any edit re-evaluates the whole form.
     */
    override fun afterTextChanged(s: Editable?) {
        checkChanged()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.apply -> applyChanges()
            R.id.revert -> revertChanges()
            R.id.view_contact -> {
                // The contact screen is opened only if some activity can handle the intent;
                // otherwise the click does nothing.
                val intent = Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, mLookupKey))
                if(Utils.isIntentAvailable(context, intent))
                    startActivity(intent)
            }
            R.id.detach_from_contact -> {
                // Unlinking from the contact is left entirely to the view model; this fragment
                // changes no state here.
                viewModel.detachResourceFromContact()
            }
        }
    }
}
