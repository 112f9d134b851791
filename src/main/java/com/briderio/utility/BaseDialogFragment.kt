package com.briderio.utility

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.briderio.olmailreader.R

/**
 * A fragment with its own layout that is either shown as a full-screen dialog or added to a
 * container. When it goes, the result data and "ResultCode" are posted as a fragment result under
 * getResultKey(); the code stays RESULT_CANCELED unless setResultCode changed it.
 */
abstract class BaseDialogFragment : DialogFragment() {
    private var resultCode = Activity.RESULT_CANCELED
    private var resultData = Bundle()

    abstract fun getLayoutID(): Int

    abstract fun getResultKey(): String

    fun setResultCode(code: Int) {
        resultCode = code
    }

    fun setResultData(data: Bundle) {
        resultData = data
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FullDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutID(), container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A configuration change recreates the fragment, so it has not gone.
        if (activity?.isChangingConfigurations != true)
            setFragmentResult(getResultKey(), Bundle(resultData).apply { putInt("ResultCode", resultCode) })
    }
}
