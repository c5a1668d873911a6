/*
 * Shows a bottom sheet where the user picks a duration with an hours slider and a minutes slider,
 * then returns the total in seconds as a fragment result. onCreateDialog reads the arguments and
 * derives the starting slider values, either from the preselected seconds or from saved state. The
 * view callbacks then bind and configure the sliders and labels from those fields. Listeners that
 * keep the fields and labels in sync are attached only between onStart and onStop. OK sends the
 * result to the parent fragment manager and dismisses the sheet.
 */
package app.analytics

import androidx.core.os.bundleOf
import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.slider.Slider
import app.alrofen.R

class DurationPickerSheet : BottomSheetDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var resources: Resources
    private lateinit var hoursSlider: Slider
    private lateinit var hoursTextView: TextView
    private lateinit var minutesSlider: Slider
    private lateinit var minutesTextView: TextView
    private lateinit var okButton: Button

    /**
     * Seconds passed in through newInstance; read only when there is no saved state, to seed both
     * sliders.
     */
    private var preselectedDurationInSeconds = 0
    private var minMinutes = 0
    private var maxMinutes = 0
    private var minHours = 0
    private var maxHours = 0
    /**
     * Whole-number slider positions that the change listeners keep current; onSaveInstanceState
     * persists them so a recreated sheet keeps the user's choice.
     */
    private var hoursSliderValue = 0
    private var minutesSliderValue = 0

    /**
     * Kept as fields so the same listener instances that onStart adds can be removed again in
     * onStop.
     */
    private lateinit var hoursSliderChangeListener: Slider.OnChangeListener
    private lateinit var minutesSliderChangeListener: Slider.OnChangeListener

    companion object {

        fun newInstance(preselectedDurationInSeconds: Int, minHours: Int, maxHours: Int, minMinutes: Int, maxMinutes: Int): DurationPickerSheet {
            val arguments = bundleOf(
                            "preselectedDurationInSeconds" to preselectedDurationInSeconds,
                            "minHours" to minHours,
                            "maxHours" to maxHours,
                            "minMinutes" to minMinutes,
                            "maxMinutes" to maxMinutes)
            val sheet = DurationPickerSheet()
            sheet.arguments = arguments
            return sheet
        }

        private fun onHoursSliderChanged(sheet: DurationPickerSheet, slider: Slider, value: Float, fromUser: Boolean) {
            sheet.hoursSliderValue = value.toInt()
            sheet.updateHoursText()
        }

        private fun onMinutesSliderChanged(sheet: DurationPickerSheet, slider: Slider, value: Float, fromUser: Boolean) {
            sheet.minutesSliderValue = value.toInt()
            sheet.updateMinutesText()
        }

        private fun onOkClicked(sheet: DurationPickerSheet, v: View) {
            // Hands the picked duration in seconds back to the caller
            val seconds = sheet.hoursSlider.value.toInt() * 3_600 + sheet.minutesSlider.value.toInt() * 60
            val result = bundleOf(
                            "SECONDS" to seconds)
            // The caller only receives this if it listens for the "DurationPickerSheet" key on
            // this sheet's parent fragment manager, and it should read the int under "SECONDS".
            sheet.parentFragmentManager.setFragmentResult("DurationPickerSheet", result)
            sheet.dismiss()
        }
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun setupViews() {
        setupHoursSlider()
        setupMinutesSlider()
        setupOkButton()
    }

    private fun bindViews(view: View) {
        hoursTextView = view.findViewById(R.id.tvwHours)
        hoursSlider = view.findViewById(R.id.sHours)
        minutesSlider = view.findViewById(R.id.sMinutes)
        minutesTextView = view.findViewById(R.id.tvwMinutes)
        okButton = view.findViewById(R.id.bnOk)
    }

    private fun setupHoursSlider() {
        // The range and step are set before the value, so the starting hours are expected to lie
        // within minHours..maxHours.
        hoursSlider.setValueFrom(minHours.toFloat())
        hoursSlider.setValueTo(maxHours.toFloat())
        hoursSlider.setStepSize(1.0f)
        hoursSlider.setValue(hoursSliderValue.toFloat())
        updateHoursText()
        // The listener is only created here and attached later in onStart, so the setValue call
        // above does not trigger it.
        hoursSliderChangeListener = Slider.OnChangeListener { slider, value, fromUser -> onHoursSliderChanged(this, slider, value, fromUser) }
    }

    private fun setupMinutesSlider() {
        minutesSlider.setValueFrom(minMinutes.toFloat())
        minutesSlider.setValueTo(maxMinutes.toFloat())
        minutesSlider.setStepSize(1.0f)
        minutesSlider.setValue(minutesSliderValue.toFloat())
        updateMinutesText()
        minutesSliderChangeListener = Slider.OnChangeListener { slider, value, fromUser -> onMinutesSliderChanged(this, slider, value, fromUser) }
    }

    private fun setupOkButton() {
        this.okButton.setOnClickListener { v -> onOkClicked(this, v) }
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        // The resources field is assigned here, and updateHoursText and updateMinutesText depend
        // on it, so this must run before setupViews.
        resources = activityContext.resources
        if (savedInstanceState == null) {
            // Splits the preselected duration into whole hours and remaining minutes
            hoursSliderValue = preselectedDurationInSeconds / 3_600
            // For example, 5430 seconds gives 1 hour, then (5430 - 3600) / 60 = 30 minutes; the
            // leftover 30 seconds are dropped by integer division.
            minutesSliderValue = (preselectedDurationInSeconds - hoursSliderValue * 3_600) / 60
        } else {
            hoursSliderValue = savedInstanceState.getInt("hoursSliderValue")
            minutesSliderValue = savedInstanceState.getInt("minutesSliderValue")
        }
    }

    private fun readArguments() {
        val arguments = requireArguments()
        preselectedDurationInSeconds = arguments.getInt("preselectedDurationInSeconds")
        minMinutes = arguments.getInt("minMinutes")
        maxMinutes = arguments.getInt("maxMinutes")
        minHours = arguments.getInt("minHours")
        maxHours = arguments.getInt("maxHours")
    }

    private fun addSliderListeners() {
        hoursSlider.addOnChangeListener(hoursSliderChangeListener)
        minutesSlider.addOnChangeListener(minutesSliderChangeListener)
    }

    private fun removeSliderListeners() {
        hoursSlider.removeOnChangeListener(hoursSliderChangeListener)
        minutesSlider.removeOnChangeListener(minutesSliderChangeListener)
    }

    private fun updateHoursText() {
        // The count chooses the plural form and is also substituted into the string.
        hoursTextView.setText(resources.getQuantityString(R.plurals.hoursplural, hoursSliderValue, hoursSliderValue))
    }

    private fun updateMinutesText() {
        minutesTextView.setText(resources.getQuantityString(R.plurals.minutesplural, minutesSliderValue, minutesSliderValue))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.viw_duration_picker_sheet, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupViews()
    }

    /**
     * A DialogFragment builds its dialog before onCreateView runs, so the arguments, resources and
     * slider values prepared here are ready when onViewCreated configures the sliders.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        initActivity()
        readArguments()
        restoreState(savedInstanceState)
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("hoursSliderValue", hoursSliderValue)
        outState.putInt("minutesSliderValue", minutesSliderValue)
    }

    override fun onStart() {
        super.onStart()
        addSliderListeners()
    }

    override fun onStop() {
        // Listeners are removed before super.onStop, mirroring how onStart adds them after
        // super.onStart.
        removeSliderListeners()
        super.onStop()
    }
}
