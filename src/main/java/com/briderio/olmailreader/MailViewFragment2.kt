/*
 * Shows one stored mail in a dialog or a pane: the header, the HTML body in a WebView, and a link
 * to its attachments. It also exports the plain body text, and it starts reply, reply-all and
 * forward intents. A mail arrives as a Bundle through the fragment arguments or through
 * displayEmail; showEmail fills the views and the recipient lists, which the copy menu, the reply
 * code and the quoting code later reuse. Attachment files opened for viewing are recorded in
 * filesToDel and deleted when another mail is displayed or the fragment is destroyed. Confirmation
 * dialogs report back through fragment results, which setResultListeners routes to the reply and
 * attachment handlers.
 */
package com.briderio.olmailreader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.briderio.utility.BaseDialogFragment
import com.briderio.utility.CreateDirectoryFailedException
import com.briderio.utility.DateTime
import com.briderio.utility.DateUtility
import com.briderio.utility.OptionalMsgDialog
import com.briderio.utility.TextFile
import com.briderio.utility.setTextViewAsLink
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Fragment that renders a stored mail and acts on it; the database is reached through the
 * activity-scoped DataViewModel.
 */
class MailViewFragment2 : BaseDialogFragment(), MailView {
    /**
     * Id of the mail on show. 0 means no mail, and onPrepareOptionsMenu then hides reply,
     * reply-all and forward.
     */
    var mailID: Long = 0L
        private set
    /**
     * Folder of the mail, passed on to the model when attachments are opened or extracted.
     */
    private var parentFolderID: Long = 0
    /**
     * True while the expanded header (date, sender, cc, bcc) is shown; it is saved across
     * recreation.
     */
    private var moreDisplayed = false
    private var fromPerson: Recipient? = null
    /**
     * Recipient lists are filled by showEmail. displayEmailMenu, replyEmail and buildQuotedMessage
     * read these stored lists, so they reflect the last mail shown.
     */
    private var toList = ArrayList<Recipient>()
    private var ccList = ArrayList<Recipient>()
    private var bccList = ArrayList<Recipient>()
    /**
     * Scoped to the activity, so every fragment of that activity shares one instance and one
     * database. It is lazy, so requireActivity runs only on first use, after attachment.
     */
    private val model: DataViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DataViewModel::class.java)
    }
    /**
     * Absolute paths of attachment files written out for viewing. They are kept in saved state, so
     * files opened before a recreation are still deleted later.
     */
    private var filesToDel = ArrayList<String>()
    // The arguments of the mail on show; the pane gets them through displayEmail.
    private var shownMail: Bundle? = null

    //pick a document to export the mail text into
    private val exportMail = registerForActivityResult(object : ActivityResultContract<String, Uri?>() {
        // The input string becomes the suggested file name in the system's create-document screen.
        override fun createIntent(context: Context, input: String): Intent {
            return Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, input)
        }

        // Cancelling or failing the picker yields null, which the callback below treats as
        // "nothing to export".
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return if (resultCode == Activity.RESULT_OK) intent?.data else null
        }
    }) { result ->
        result ?: return@registerForActivityResult
        try {
            // Asks to keep read and write access to the chosen document. A refusal only shows a
            // snackbar, and the export below still runs.
            requireActivity().contentResolver.takePersistableUriPermission(
                    result,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: SecurityException) {
            Snackbar.make(
                    requireView(), e.message
                    ?: "Unable to request permission", Snackbar.LENGTH_LONG
            ).show()
        }

        // Uses the bundle of the mail on show. When no mail has been shown, it falls back to the
        // fragment arguments, which requireArguments demands to exist.
        onExportMail(result, shownMail ?: requireArguments())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // In the two-pane layout the activity's menu items reach this pane.
        setHasOptionsMenu(!showsDialog)
        // A fresh start reads the ids from the arguments, and a missing key gives 0 (no mail). A
        // recreation restores the ids, the header state and the pending files from saved state.
        if (savedInstanceState == null) {
            mailID = arguments?.getLong("MailID") ?: 0L
            parentFolderID = arguments?.getLong("FolderID") ?: 0L
        } else {
            mailID = savedInstanceState.getLong("MailID")
            parentFolderID = savedInstanceState.getLong("FolderID")
            moreDisplayed = savedInstanceState.getBoolean("More")
            filesToDel = savedInstanceState.getStringArrayList("FilesToDel") ?: ArrayList()
        }
    }

    /**
     * Order matters here: the toolbar is wired first, then the database is opened, and only after
     * that are the listeners, the WebView and the mail content set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<MaterialToolbar>(R.id.toolbar)
            .setTitle(R.string.app_name)
        // The navigation button closes the fragment, both as a dialog and as a pane.
        requireView().findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener { dismiss() }
        //single pane: the menu goes on this toolbar
        if (!resources.getBoolean(R.bool.DualPane)) {
            requireView().findViewById<MaterialToolbar>(R.id.toolbar)
                .inflateMenu(R.menu.viewmail)
        }
        //hookup menu item click
        requireView().findViewById<MaterialToolbar>(R.id.toolbar)
            .setOnMenuItemClickListener { item: MenuItem -> onOptionsItemSelected(item) }
        // If the database cannot be opened, the method returns early, so no header, WebView or
        // result listeners are set up for this view.
        try {
            model.db.openDatabase(requireContext())
        } catch (e: CreateDirectoryFailedException) {
            //no database available
            NoDbDialog().show(parentFragmentManager, "nodb")
            // With no database directory, the user sees a dialog and the fragment stays open but
            // empty.
            return
        } catch (e: IOException) {
            //display error and exit
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
            // Any other open failure shows its message and closes the whole activity.
            requireActivity().finish()
            return
        }

        //show header info or not
        requireView().findViewById<RelativeLayout>(R.id.headerlayout)
            .setOnClickListener { toggleHeader(!moreDisplayed) }

        //setup webview
        val webview =
            requireView().findViewById<WebView>(R.id.MailView)
        // JavaScript stays off for mail HTML; pinch zoom is allowed while the on-screen zoom
        // buttons are hidden.
        val websettings = webview.settings
        websettings.javaScriptEnabled = false
        websettings.setSupportZoom(true)
        websettings.builtInZoomControls = true
        websettings.displayZoomControls = false
        // Masks the UI mode down to its night bits. Dark rendering of the mail is forced only when
        // night mode is on and the installed WebView supports the feature.
        val nightModeFlags =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (nightModeFlags ==
            Configuration.UI_MODE_NIGHT_YES
        ) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(
                    websettings,
                    WebSettingsCompat.FORCE_DARK_ON
                )
            }
        }


        //setup result listeners
        setResultListeners()

        // With no arguments (for example an empty pane in the two-pane layout), the views are
        // blanked instead of filled.
        if (arguments == null) {
            clearEmail()
        } else {
            showEmail(requireArguments())
        }

        //restore header state once the mail is shown
        toggleHeader(moreDisplayed)
    }

    override fun getResultKey(): String {
        return MAILVIEWKEY
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("MailID", mailID)
        outState.putLong("FolderID", parentFolderID)
        outState.putBoolean("More", moreDisplayed)
        outState.putStringArrayList("FilesToDel", filesToDel)
    }

    /**
     * Returns true for the items handled here, so the event is not passed further. Other ids go to
     * the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.ExportTxt -> {
                // The picker suggests the name "Mail.txt"; the chosen Uri comes back to the
                // exportMail callback.
                exportMail.launch("Mail.txt")
                true
            }
            R.id.reply -> {
                val prefs = Configs(requireContext())
                // When the warning preference is on, the reply waits for the dialog. Its result
                // under REPLYKEY triggers replyEmail through setResultListeners.
                if (prefs.shouldDisplayEmailWarning()) {
                    OptionalMsgDialog.showDialog(
                            parentFragmentManager, getString(R.string.reply),
                            getString(R.string.askemailcheck), REPLYKEY
                    )
                } else {
                    replyEmail(false)
                }
                true
            }
            R.id.replyall -> {
                // Same flow as reply, but the dialog result arrives under REPLYALLKEY and leads to
                // replyEmail(true).
                val prefs2 = Configs(requireContext())
                if (prefs2.shouldDisplayEmailWarning()) {
                    OptionalMsgDialog.showDialog(
                            parentFragmentManager, getString(R.string.replyall),
                            getString(R.string.askemailcheck), REPLYALLKEY
                    )
                } else {
                    replyEmail(true)
                }
                true
            }
            R.id.forward -> {
                forwardEmail()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Registers the handlers for dialog results. The reply keys carry no data, while the
     * attachment dialog sends back the chosen "AttachID".
     */
    private fun setResultListeners() {
        setFragmentResultListener(REPLYKEY) { _, _ ->
            replyEmail(false)
        }
        setFragmentResultListener(REPLYALLKEY) { _, _ ->
            replyEmail(true)
        }
        setFragmentResultListener(ATTACHDLGKEY) { _, bundle ->
            onOpenAttachment(bundle.getLong("AttachID"))
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // The items are looked up with ?. because a given menu may not contain them. They are
        // shown only while a mail is displayed (mailID not 0).
        menu.findItem(R.id.reply)?.isVisible = mailID != 0L
        menu.findItem(R.id.replyall)?.isVisible = mailID != 0L
        menu.findItem(R.id.forward)?.isVisible = mailID != 0L
    }

    /**
     * Fills every header view and the body from the database and the bundle. It reads mailID, so
     * callers set mailID before calling it.
     */
    private fun showEmail(args: Bundle) {
        // Kept so that a later export writes the body of this same mail.
        shownMail = args
        //load from
        fromPerson = model.db.getEmailFrom(mailID)
        // The sender's click listener is attached only when a sender exists, which is what makes
        // the non-null assertion in displayEmailMenu hold for SENDER.
        if (fromPerson != null) {
            requireView().findViewById<TextView>(R.id.From).text =
                fromPerson!!.displayName
            requireView().findViewById<View>(R.id.From).setOnClickListener { displayEmailMenu(Recipient.SENDER) }
        }
        toList = model.db.getEmailRecipients(mailID, Recipient.TO)
        // An empty To list also drops the click listener, so tapping the empty field opens no copy
        // menu.
        if (toList.size > 0) {
            requireView().findViewById<TextView>(R.id.ToList).text = getRecipientsString(
                    toList
            )
            requireView().findViewById<View>(R.id.ToList).setOnClickListener { displayEmailMenu(Recipient.TO) }
        } else {
            requireView().findViewById<TextView>(R.id.ToList).text = ""
            requireView().findViewById<View>(R.id.ToList).setOnClickListener(null)
        }
        ccList = model.db.getEmailRecipients(mailID, Recipient.CC)
        if (ccList.size > 0) {
            // The cc and bcc prefixes are made visible here, but the toggleHeader call that
            // follows decides whether they stay shown.
            requireView().findViewById<TextView>(R.id.ccPrefix).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.cc).text = getRecipientsString(
                    ccList
            )
            requireView().findViewById<View>(R.id.cc).setOnClickListener { displayEmailMenu(Recipient.CC) }
        } else {
            requireView().findViewById<TextView>(R.id.ccPrefix).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.cc).text = ""
        }
        bccList = model.db.getEmailRecipients(mailID, Recipient.BCC)
        if (bccList.size > 0) {
            requireView().findViewById<TextView>(R.id.bccPrefix).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.bcc).text = getRecipientsString(
                    bccList
            )
            requireView().findViewById<View>(R.id.bcc).setOnClickListener { displayEmailMenu(Recipient.BCC) }
        } else {
            requireView().findViewById<TextView>(R.id.bccPrefix).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.bcc).text = ""
        }
        requireView().findViewById<TextView>(R.id.subject).text =
            args.getString("Subject")
        // The sent date is expected as year-month-day, a space, then hours:minutes:seconds, parsed
        // in Locale.US. A missing value becomes "", which fails to parse.
        val datestr = args.getString("SentDate") ?: ""
        val date = DateTime()
        val tempdtfmt =
            SimpleDateFormat(
                "yyyy-MM-dd' 'HH:mm:ss",
                Locale.US
            )
        // On a ParseException the date text is left as it was and display goes on with the body.
        try {
            tempdtfmt.parse(datestr)?.let {
                date.setTimeInMillis(it.getTime())
            }
            requireView().findViewById<TextView>(R.id.date).text = getString(
                    R.string.fulldatefmt, DateUtility.formatFullDate(
                    requireContext(),
                    date.getTime()
            ), DateUtility.formatTime(requireContext(), date.getTime())
            )
        } catch (dfnf: ParseException) {
        }
        val mailview =
            requireView().findViewById<WebView>(R.id.MailView)
        val body = args.getString("Body") ?: ""
        // The body is rendered as HTML with no base URL, so relative links in it have nothing to
        // resolve against.
        mailview.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null)

        //set attachment control setup and action
        val nattach = model.db.getMailAttachmentCount(mailID)
        // A count of 0 hides the link. Exactly 1 opens that file directly. More than 1 shows a
        // link labelled with the count that opens AttachmentDialog, whose choice comes back under
        // ATTACHDLGKEY.
        if (nattach > 0) {
            requireView().findViewById<TextView>(R.id.attachLink).visibility = View.VISIBLE
            // With exactly one attachment, the link opens it directly. With more, a dialog lists
            // them and reports the choice back through the ATTACHDLGKEY result.
            if (nattach == 1) {
                val attach = model.db.getMailAttachment(mailID)
                val attachSpan: ClickableSpan = object : ClickableSpan() {
                    // The file is extracted next to the database file, whose parent directory
                    // serves as the working folder, and a returned file is queued for deletion.
                    override fun onClick(widget: View) {
                        //open the attachment
                        val file = model.openAttachment(
                                activity!!, attach!!,
                                parentFolderID, File(model.db.dbPath!!).parent!!
                        )
                        //remember the file so it gets deleted later
                        file?.let { filesToDel.add(it.absolutePath) }
                    }
                }
                //display link and handle action on click
                requireView().findViewById<TextView>(R.id.attachLink).setTextViewAsLink(
                        attach!!.filename!!, attachSpan
                )
            } else {
                val attachSpan: ClickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        AttachmentDialog.showDialog(parentFragmentManager, mailID)
                    }
                }
                //display link and handle action on click
                requireView().findViewById<TextView>(R.id.attachLink).setTextViewAsLink(
                        getString(R.string.attachlink, nattach), attachSpan
                )
            }
        } else {
            //hide attachment
            requireView().findViewById<TextView>(R.id.attachLink).visibility = View.GONE
        }
    }

    /**
     * Joins the display names with newlines and then deletes the last newline. For example, A and
     * B give "A\nB". Callers pass only non-empty lists, so a trailing newline is always there to
     * delete.
     */
    private fun getRecipientsString(recipient: ArrayList<Recipient>): String {
        //one name per line
        val recipientstr = StringBuilder()
        for (p: Recipient in recipient) {
            recipientstr.append(p.displayName)
            recipientstr.append('\n')
        }
        //remove extra end \n
        recipientstr.deleteCharAt(
                recipientstr.lastIndexOf("\n")
        )
        return recipientstr.toString()
    }

    /**
     * Builds the strings offered by CopyEmailDialog for one header field. For each person, the
     * display name comes first (when the names preference is on), then the address. Two To
     * recipients with names on give four choices: name A, address A, name B, address B.
     */
    private fun displayEmailMenu(from: Int) {
        val prefs = Configs(requireContext())
        val addresses = mutableListOf<String>()
        when (from) {
            Recipient.SENDER -> {
                if (prefs.shouldDisplayNames()) {
                    addresses.add(fromPerson!!.displayName)
                }
                addresses.add(fromPerson!!.emailAddress)
            }
            Recipient.TO -> {
                for (person: Recipient in toList) {
                    if (prefs.shouldDisplayNames()) {
                        addresses.add(person.displayName)
                    }
                    addresses.add(person.emailAddress)
                }
            }
            Recipient.CC -> {
                for (person: Recipient in ccList) {
                    if (prefs.shouldDisplayNames()) {
                        addresses.add(person.displayName)
                    }
                    addresses.add(person.emailAddress)
                }
            }
            Recipient.BCC -> {
                for (person: Recipient in bccList) {
                    if (prefs.shouldDisplayNames()) {
                        addresses.add(person.displayName)
                    }
                    addresses.add(person.emailAddress)
                }
            }
        }
        // The choices travel to the dialog under the "Choices" key as a string array.
        val args = Bundle()
        args.putStringArray("Choices", addresses.toTypedArray())
        val dlg: CopyEmailDialog = CopyEmailDialog()
        dlg.arguments = args
        dlg.show(parentFragmentManager, "copyemail")
    }

    /**
     * Shows or hides the expandable header rows and swaps the more/less icon, and stores the state
     * in moreDisplayed.
     */
    private fun toggleHeader(show: Boolean) {
        moreDisplayed = show
        requireView().findViewById<TextView>(R.id.datePrefix).setVisibility(if (show) View.VISIBLE else View.GONE)
        requireView().findViewById<TextView>(R.id.date).setVisibility(if (show) View.VISIBLE else View.GONE)
        requireView().findViewById<TextView>(R.id.fromPrefix).setVisibility(if (show) View.VISIBLE else View.GONE)
        requireView().findViewById<TextView>(R.id.From).setVisibility(if (show) View.VISIBLE else View.GONE)
        // A cc row is shown only when the header is expanded and cc has text. Collapsing always
        // hides it. The bcc block below follows the same rule.
        if (!show || requireView().findViewById<TextView>(R.id.cc).text.isEmpty()) {
            requireView().findViewById<TextView>(R.id.ccPrefix).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.cc).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.ccPrefix).visibility =
                if (show) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.cc).visibility =
                if (show) View.VISIBLE else View.GONE
        }
        if (!show || requireView().findViewById<TextView>(R.id.bcc).text.isEmpty()) {
            requireView().findViewById<TextView>(R.id.bccPrefix).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.bcc).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.bccPrefix).visibility =
                if (show) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.bcc).visibility =
                if (show) View.VISIBLE else View.GONE
        }
        requireView().findViewById<ImageView>(R.id.more).setImageResource(
                if (show) R.drawable.ic_less else R.drawable.ic_more
        )
    }

    override fun getLayoutID(): Int {
        return R.layout.emailview2
    }

    /**
     * Opened attachment files are removed when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        deleteOpenedFiles()
    }

    /**
     * Deletes each recorded path. The result of File.delete is not checked, so a file that is
     * already gone is just skipped.
     */
    private fun deleteOpenedFiles() {
        for (file: String in filesToDel) {
            val fl = File(file)
            fl.delete()
        }
    }

    /**
     * Resets to the "no mail" state. The ids are zeroed and the menu is rebuilt before the view
     * check, so the reply items hide even when there is no view to clear yet.
     */
    override fun clearEmail() {
        mailID = 0
        parentFolderID = 0
        activity?.invalidateOptionsMenu()
        if (view == null) return
        requireView().findViewById<TextView>(R.id.date).text = ""
        requireView().findViewById<TextView>(R.id.From).text = ""
        requireView().findViewById<TextView>(R.id.ToList).text = ""
        requireView().findViewById<TextView>(R.id.cc).text = ""
        requireView().findViewById<TextView>(R.id.bcc).text = ""
        requireView().findViewById<TextView>(R.id.subject).text = ""
        requireView().findViewById<TextView>(R.id.attachLink).visibility = View.GONE
        toggleHeader(false)
        // Loading about:blank empties the WebView of the previous body.
        requireView().findViewById<WebView>(R.id.MailView).loadUrl("about:blank")
    }

    /**
     * Switches the pane to another mail. Files opened from the previous mail are deleted first;
     * then the ids are set, which showEmail and the menu rely on; then the content is drawn and
     * the header starts collapsed.
     */
    override fun displayEmail(args: Bundle) {
        deleteOpenedFiles()
        mailID = args.getLong("MailID")
        parentFolderID = args.getLong("FolderID")
        activity?.invalidateOptionsMenu()
        showEmail(args)
        toggleHeader(false)
    }

    /**
     * Writes the plain text body ("BodyText", or "" when absent) to the chosen document. An
     * IOException is only shown as a toast.
     */
    fun onExportMail(file: Uri, params: Bundle) {
        try {
            val mailboady = params.getString("BodyText", "")
            TextFile.writeToFile(mailboady, requireContext(), file)
        } catch (e: IOException) {
            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called with the id returned by AttachmentDialog. It opens that attachment the same way as
     * the single-attachment link and records the written file for deletion.
     */
    fun onOpenAttachment(attachID: Long) {
        val attach = model.db.getAttachment(attachID)
        //open the attachment
        val file = model.openAttachment(
                requireContext(), attach,
                parentFolderID, File(model.db.dbPath!!).parent!!
        )
        //remember the file so it gets deleted later
        file?.let { filesToDel.add(it.absolutePath) }
    }

    /**
     * Builds a send intent for a mail reply. Reply uses only the reply-to addresses. Reply-all
     * puts the reply-to addresses first, then the stored To list, and adds Cc only when the cc
     * list is not empty.
     */
    private fun replyEmail(all: Boolean) {
        val msg = Intent(Intent.ACTION_SEND_MULTIPLE)
        msg.type = "message/rfc822"
        if (all) {
            //get any reply-to recip
            val replyto = model.db.getReplyRecipients(mailID)
            // Sized to both lists together, so two reply-to and three To addresses give a
            // five-slot array filled in that order.
            val to = arrayOfNulls<String>(replyto.size + toList.size)
            var i = 0
            for (p: Recipient in replyto) {
                to[i++] = p.emailAddress
            }
            for (p: Recipient in toList) {
                to[i++] = p.emailAddress
            }
            msg.putExtra(Intent.EXTRA_EMAIL, to)
            if (ccList.size > 0) {
                val cctemp = arrayOfNulls<String>(ccList.size)
                i = 0
                for (p: Recipient in ccList) {
                    cctemp[i++] = p.emailAddress
                }
                msg.putExtra(Intent.EXTRA_CC, cctemp)
            }
        } else {
            //get any reply-to recip
            val replyto = model.db.getReplyRecipients(mailID)
            var i = 0
            // With no reply-to recipients this is an empty array, and the To field of the reply
            // starts empty.
            val to = arrayOfNulls<String>(replyto.size)
            for (p: Recipient in replyto) {
                to[i++] = p.emailAddress
            }
            msg.putExtra(Intent.EXTRA_EMAIL, to)
        }
        // Adds the quoted text, the prefixed subject and any attachments, then lets the user pick
        // the mail app.
        buildQuotedMessage(msg, getString(R.string.re))
        startActivity(Intent.createChooser(msg, getString(R.string.replayvia)))
    }

    /**
     * Forwarding sets no recipients; only the quoted text, the subject with the forward prefix,
     * and the attachments are added.
     */
    private fun forwardEmail() {
        val msg = Intent(Intent.ACTION_SEND_MULTIPLE)
        msg.type = "message/rfc822"
        buildQuotedMessage(msg, getString(R.string.fw))
        startActivity(Intent.createChooser(msg, getString(R.string.replayvia)))
    }

    /**
     * Builds the quoted text and subject from the mail row, then attaches every attachment. Text
     * extras are added only when the cursor has a row, but attachment extraction is attempted
     * either way.
     */
    private fun buildQuotedMessage(args: Intent, subjectprefix: String) {
        val c = model.db.getEmail(mailID)

        // use closes the cursor even when building the text throws.
        c.use { tmpc ->
            if (tmpc.moveToFirst()) {
                val buildmailboady = java.lang.StringBuilder()
                // The quote starts after two blank lines, so the user types above it. Then follow
                // the From, To and Cc lines, the date, the Subject line, a blank line and the body
                // text.
                buildmailboady.append("\n\n")
                //add from
                buildmailboady.append(
                        String.format(
                                "%s %s [mailto:%s]\n",
                                getString(R.string.from), fromPerson!!.displayName,
                                fromPerson!!.emailAddress
                        )
                )
                //add to
                buildmailboady.append(
                        getQuotedRecipentsString(
                                getString(R.string.to),
                                toList
                        )
                )
                //add cc
                buildmailboady.append(
                        getQuotedRecipentsString(
                                getString(R.string.cc),
                                ccList
                        )
                )
                //sent date
                var datestr = tmpc.getString(tmpc.getColumnIndex("SentDate"))
                // A null date becomes "0", which does not match the pattern. The parse then
                // throws, and the date line is left out of the quote.
                datestr = if (datestr == null) "0" else datestr
                val date = DateTime()
                val tempdtfmt = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US)
                try {
                    tempdtfmt.parse(datestr)?.let {
                        date.setTimeInMillis(it.getTime())
                    }
                    buildmailboady.append(
                            getString(
                                    R.string.fulldatefmt,
                                    DateUtility.formatFullDate(
                                            requireContext(),
                                            date.getTime()
                                    ),
                                    DateUtility.formatTime(requireContext(), date.getTime())
                            )
                    )
                } catch (dfnf: ParseException) {
                    //just ignore
                }
                //subject
                buildmailboady.append(
                        String.format(
                                "%s %s\n",
                                getString(R.string.subject), tmpc.getString(tmpc.getColumnIndex("Subject"))
                        )
                )
                buildmailboady.append("\n")

                //add quoted body
                buildmailboady.append(tmpc.getString(tmpc.getColumnIndex("BodyText")))

                //add message
                args.putExtra(
                        Intent.EXTRA_TEXT,
                        buildmailboady.toString()
                )
                //add subject
                args.putExtra(
                        Intent.EXTRA_SUBJECT, String.format(
                        "%s %s",
                        subjectprefix, tmpc.getString(tmpc.getColumnIndex("Subject"))
                )
                )
            }
        }
        //add attachments
        try {
            // Copies all attachments next to the database file and sends their Uris as
            // EXTRA_STREAM. Failures only show a toast, and the intent is still sent without them.
            val uris = model.extractAllAttachments(
                    requireContext(), mailID, parentFolderID,
                    File(model.db.dbPath!!).parent!!
            )
            if (uris != null) {
                args.putParcelableArrayListExtra(
                        Intent.EXTRA_STREAM,
                        uris
                )
            }
        } catch (e: IOException) {
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
        } catch (cdfe: CreateDirectoryFailedException) {
            Toast.makeText(
                    requireContext(), getString(R.string.attachnotfound),
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Formats one header line such as "To: A <a@x>; B <b@y>". An empty list gives "", so the line
     * is left out entirely.
     */
    private fun getQuotedRecipentsString(prefix: String, recipients: ArrayList<Recipient>): String {
        val recipientbuffer = java.lang.StringBuilder()
        if (recipients.size > 0) {
            recipientbuffer.append(prefix).append(" ")
            for (recip: Recipient in recipients) {
                recipientbuffer.append(
                        String.format(
                                "%s <%s>; ",
                                recip.displayName, recip.emailAddress
                        )
                )
            }
            // These two deletions strip the trailing "; " that the loop leaves after the last
            // recipient, before the newline is added.
            recipientbuffer.deleteCharAt(recipientbuffer.length - 1)
            recipientbuffer.deleteCharAt(recipientbuffer.length - 1)
            recipientbuffer.append("\n")
        }
        return recipientbuffer.toString()
    }
}
