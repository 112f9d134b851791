/*
 * Asks a question with positive, negative and an optional neutral button, taking all texts from
 * the argument Bundle under the keys below. A click goes to the hosting activity if it implements
 * DialogButtonListener, with DIALOGID and the arguments. Otherwise a copy of the arguments with
 * BTNKEY set is sent as a fragment result under the key stored at RESULTKEY, or under
 * "QuestionKey" when none is given.
 */
package com.briderio.utility

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult

class QuestionDialog : DialogFragment() {

    companion object {
        const val MSG = "Message"
        const val POSBTN = "PosBtnText"
        const val NEGBTN = "NegBtnText"
        const val NEUBTN = "NeuBtnText"
        const val DIALOGID = "DialogID"
        const val HASNEUTRAL = "HasNeutral"
        /**
         * Positive stores DialogInterface.BUTTON_POSITIVE, negative Activity.RESULT_CANCELED and
         * neutral Activity.RESULT_FIRST_USER, so receivers tell the buttons apart by this value.
         */
        const val BTNKEY = "ResultCode"
        const val RESULTKEY = "QuestionKey"

        fun showDialog( mgr : FragmentManager, args : Bundle ) {
            val dialog = QuestionDialog()
            dialog.arguments = args
            dialog.show( mgr, "dialog" )
        }

        /**
         * Shows on the fragment's parent manager, the same manager the dialog's setFragmentResult
         * posts to, so a listener the fragment registers there receives the result.
         */
        fun showDialog( fragment: Fragment, requestCode : Int, args : Bundle ) {
            val dialog = QuestionDialog()
            dialog.arguments = args
            dialog.show( fragment.parentFragmentManager, "dialog" )

        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder( requireActivity() )
        builder.setMessage( requireArguments().getString(MSG) )
        builder.setPositiveButton( requireArguments().getString(POSBTN) )
        { dialog, _ ->
            if( activity is DialogButtonListener )
                (activity as DialogButtonListener).onPositiveClicked(requireArguments().getInt(DIALOGID), requireArguments())
            else {
                    // A copy is sent so BTNKEY is not written into the dialog's own arguments.
                    val args = Bundle(arguments)
                    args.putInt(BTNKEY, DialogInterface.BUTTON_POSITIVE)
                    setFragmentResult( requireArguments().getString(RESULTKEY, RESULTKEY), args )
            }
            dialog?.dismiss()
        }

        builder.setNegativeButton( requireArguments().getString(NEGBTN) )
        { dialog, _ ->
            dialog?.dismiss()
            if( activity is DialogButtonListener )
                (activity as DialogButtonListener).onNegativeClicked( requireArguments().getInt(DIALOGID), requireArguments())
            else {
                val args = Bundle(arguments)
                args.putInt(BTNKEY, Activity.RESULT_CANCELED)
                setFragmentResult( requireArguments().getString(RESULTKEY, RESULTKEY), args )
            }
        }

        // The neutral button is added only when HASNEUTRAL is true; a missing key gives two
        // buttons.
        if(requireArguments().getBoolean( HASNEUTRAL, false) ) {
            builder.setNeutralButton(requireArguments().getString(NEUBTN))
            { dialog, _ ->
                    dialog?.dismiss()
                    if( activity is DialogButtonListener )
                        (activity as DialogButtonListener).onNeutralClicked( requireArguments().getInt(DIALOGID), requireArguments())
                    else {
                        val args = Bundle(arguments)
                        args.putInt(BTNKEY, Activity.RESULT_FIRST_USER)
                        setFragmentResult( requireArguments().getString(RESULTKEY, RESULTKEY), args )
                    }
                }
        }
        val dialog = builder.create()
        return dialog
    }
}
