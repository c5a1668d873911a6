package app.alrofen.challenge

import android.os.Bundle
import androidx.fragment.app.Fragment

class StepListFragment : Fragment() {

    var firstAdapter: Challenge? = null
    var secondAdapter: Challenge? = null
    var firstList: ArrayList<Step>? = null
    var secondList: ArrayList<Step>? = null

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for this fragment to receive options-menu callbacks.
        setHasOptionsMenu(true)
        // Kept across configuration changes so the editor's state survives recreation.
        retainInstance = true
    }
}
