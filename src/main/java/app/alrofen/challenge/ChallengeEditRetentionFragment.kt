/*
 * Stores two Challenge references and two Step lists in a retained fragment; other code reads and
 * writes these fields directly, and nothing here fills or compares them.
 */
package app.alrofen.challenge

import android.os.Bundle
import androidx.fragment.app.Fragment

class ChallengeEditRetentionFragment : Fragment() {

    var originalChallenge: Challenge? = null
    var challenge: Challenge? = null
    var savedSteps: ArrayList<Step>? = null
    var steps: ArrayList<Step>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Kept across configuration changes so the editor's state survives recreation.
        retainInstance = true
    }
}
