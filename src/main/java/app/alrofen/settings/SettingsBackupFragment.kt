/*
 * Settings screen for backing up and restoring data, either by hand through the system document
 * picker or automatically through Google Drive for premium users. Preference clicks in
 * onPreferenceTreeClick start every flow. A manual backup or restore launches a document intent
 * through the DriveBackup helper and gives the chosen URI back to it. Choosing an account runs a
 * Credential Manager sign-in, stores the Google ID in shared preferences, then asks for the
 * drive.appdata scope, which either schedules auto backup or resets the account. Auto restore
 * shows a progress indicator, lists Drive backups into a selection dialog, and downloads then
 * restores the picked entry. Launchers are registered and fields set in onCreate before
 * super.onCreate, and the preference listener is active only between onResume and onPause.
 */
package app.alrofen.settings

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import app.analytics.DialogHelper
import app.analytics.canPostNotifications
import app.analytics.formatDateTime
import app.analytics.getCurrentLocale
import app.analytics.getTintedDrawable
import app.analytics.isFragmentUnavailable
import app.analytics.parseDate
import app.analytics.resolveThemeColor
import android.Manifest
import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.api.services.drive.model.FileList
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import app.premium.BillingManager
import app.premium.PurchasePromptDialog
import app.alrofen.R

/**
 * Listens for shared preference changes only while resumed, so summaries and the auto backup
 * schedule follow changes made elsewhere during that time.
 */
class SettingsBackupFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
	private lateinit var activityContext: FragmentActivity
	/**
	 * Last Drive listing passed to showDriveBackupList; the index chosen in the restore dialog
	 * points into its files. While it is null, a selection is ignored.
	 */
	private var backupFileList: FileList? = null
	private lateinit var mainLayout: View
	private lateinit var appBarLayout: AppBarLayout
	private lateinit var toolbar: MaterialToolbar
	private lateinit var recyclerView: RecyclerView
	private lateinit var sharedPrefs: SharedPreferences
	private lateinit var calendar: Calendar
	private lateinit var formatDateDisplay: SimpleDateFormat
	/**
	 * Parses 12-character stamps made of 4 year digits, then 2 each for month, day, hour and
	 * minute; used both for stored last-backup values and for the start of Drive file names.
	 */
	private lateinit var formatYmdHm: SimpleDateFormat
	private lateinit var backupHelper: DriveBackup
	private lateinit var safInitForManualBackupLauncher: ActivityResultLauncher<Intent>
	private lateinit var safInitForManualRestoreLauncher: ActivityResultLauncher<Intent>
	private lateinit var driveAuthorizationLauncher: ActivityResultLauncher<IntentSenderRequest>
	private lateinit var requestNotificationPermissionLauncher: ActivityResultLauncher<String>
	/**
	 * A key missing from the inflated preference screen is skipped without error.
	 */
	private fun setPreferenceIcon(key: String, iconRes: Int, tint: Int) {
		val drawable = activityContext.getTintedDrawable(iconRes, tint)
		findPreference<Preference>(key)?.setIcon(drawable)
	}

	private fun setPreferenceIcons() {
		// One theme colour is resolved once and used to tint every icon.
		val color = activityContext.resolveThemeColor(R.attr.iconColor)
		setPreferenceIcon("PREF_BACKUP_DATABASE", R.drawable.database_backup_icon, color)
		setPreferenceIcon("PREF_RESTORE_DATABASE", R.drawable.database_restore_icon, color)
		setPreferenceIcon("PREF_BACKUP_AUTO_ACCOUNT", R.drawable.account_user_icon, color)
		setPreferenceIcon("PREF_BACKUP_AUTO_WIFI", R.drawable.network_wifi_icon, color)
		setPreferenceIcon("PREF_BACKUP_AUTO_RESTORE", R.drawable.database_restore_icon, color)
		setPreferenceIcon("PREF_BACKUP_AUTO_INFO", R.drawable.about_info_icon, color)
	}

	/**
	 * String.uppercase() uses the invariant locale, so the case mapping is the same on every
	 * device.
	 */
	private fun setUppercaseCategoryTitles() {
		findPreference<Preference>("PREF_BACKUP_MANUAL_CATEGORY")?.setTitle(getString(R.string.large_files_section_label).uppercase())
		findPreference<Preference>("PREF_BACKUP_DATABASE")?.setTitle(getString(R.string.backup_database_pref_title).uppercase())
		findPreference<Preference>("PREF_RESTORE_DATABASE")?.setTitle(getString(R.string.restore_database_pref_title).uppercase())
		findPreference<Preference>("PREF_BACKUP_AUTO_CATEGORY")?.setTitle(getString(R.string.backup_converted_files_category).uppercase())
		findPreference<Preference>("PREF_BACKUP_AUTO_ACCOUNT")?.setTitle(getString(R.string.account).uppercase())
		findPreference<Preference>("PREF_BACKUP_AUTO_WIFI")?.setTitle(getString(R.string.wifi_only_pref_title).uppercase())
		findPreference<Preference>("PREF_BACKUP_AUTO_RESTORE")?.setTitle(getString(R.string.restore_database_pref_title).uppercase())
		// For this key the summary is set, not the title.
		findPreference<Preference>("PREF_BACKUP_AUTO_INFO")?.setSummary(getString(R.string.auto_backup_info_category).uppercase())
	}

	private fun setPreferenceEnabled(key: String, enabled: Boolean) {
		findPreference<Preference>(key)?.setEnabled(enabled)
	}

	/**
	 * Does nothing if the custom restore preference is not on the screen.
	 */
	private fun setAutoRestoreProgressVisible(visible: Boolean) {
		findPreference<SettingsRestoreAutoBackupPreference>("PREF_BACKUP_AUTO_RESTORE")?.setAutoBackupVisible(visible)
	}

	/**
	 * Called from onCreate, because activity result launchers have to be registered before the
	 * fragment reaches STARTED. The fragment result listener takes the index picked in the restore
	 * selection dialog.
	 */
	private fun registerLaunchers() {
		parentFragmentManager.setFragmentResultListener("SettingsRestoreAutoBackupDialog", this) { _, bundle -> onRestoreSelected(bundle) }
		safInitForManualBackupLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onBackupFileSelected(result) }
		safInitForManualRestoreLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onRestoreFileSelected(result) }
		driveAuthorizationLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result -> onDriveAuthResult(result) }
		requestNotificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
			onNotificationPermissionResult(isGranted)
		}
	}

	/**
	 * Every summary is uppercased, account names included.
	 */
	private fun setPreferenceSummary(key: String, value: String) {
		findPreference<Preference>(key)?.setSummary(value.uppercase())
	}

	private fun setupToolbar() {
		val currentActivity = activityContext as AppCompatActivity
		currentActivity.setSupportActionBar(toolbar)
		val actionBar = currentActivity.supportActionBar
		actionBar?.let {
			with(it) {
				setTitle(R.string.backup_title)
				setDisplayHomeAsUpEnabled(true)
				// A value of 0 leaves the up indicator at the theme default.
				setHomeAsUpIndicator(0)
				setDisplayShowHomeEnabled(true)
			}
		}
	}

	/**
	 * The provider is bound to the view lifecycle and works only while RESUMED, so it is removed
	 * with the view; the home button pops this fragment off the activity back stack.
	 */
	private fun setupMenu() {
		activityContext.addMenuProvider(object : MenuProvider {
			override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
				// No menu to inflate
			}

			override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
				return when (menuItem.itemId) {
					android.R.id.home -> {
						activityContext.supportFragmentManager.popBackStack()
						true
					}

					else -> false
				}
			}
		}, viewLifecycleOwner, Lifecycle.State.RESUMED)
	}

	/**
	 * Writing null to a SharedPreferences key acts as a remove. The change listener does not react
	 * to this key, so the screen is refreshed and auto backup cancelled here directly.
	 */
	private fun resetAccount() {
		sharedPrefs.edit().putString("PREF_BACKUP_AUTO_ACCOUNT", null).apply()
		updateAutoBackupPrefs(null)
		backupHelper.cancelAutoBackup()
	}

	/**
	 * Adds the numeric code after the resource text; a code of 3 gives the text, then ": 3", all
	 * uppercased.
	 */
	private fun showBackupError(errorCode: Int) {
		if (isFragmentUnavailable(this)) return
		val message = getString(R.string.backup_error_row_format) +
				": " + errorCode
		Snackbar.make(
			appBarLayout,
			message.uppercase(),
			Snackbar.LENGTH_SHORT,
		).show()
	}

	/**
	 * Unlike showBackupError, this does not check that the fragment is still attached.
	 */
	private fun showSnackbar(@StringRes resId: Int) {
		Snackbar.make(
			appBarLayout,
			getString(resId).uppercase(),
			Snackbar.LENGTH_LONG,
		).show()
	}

	private fun showNotificationPermissionDialog() {
		DialogHelper.newInstance(
			android.R.string.dialog_alert_title,
			R.string.notification_permission_message,
			R.string.notification_permission_details,
		).show(activityContext.supportFragmentManager, null)
	}

	private fun showPremiumFeatureDialog() {
		PurchasePromptDialog.newInstance(
			R.drawable.premium_feature_icon,
			R.string.file_hash,
		).show(activityContext.supportFragmentManager, "PremiumFeatureDialog")
	}

	/**
	 * Builds a request for the Drive app-data scope tied to the signed-in account. A success goes
	 * to DriveAuthCallback, and a failed call resets the account.
	 */
	private fun requestDriveAuthorization(accountName: String) {
		val request = AuthorizationRequest.builder()
			.setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/drive.appdata")))
			.setAccount(Account(accountName, "com.google"))
			.build()
		Identity.getAuthorizationClient(activityContext)
			.authorize(request)
			.addOnSuccessListener(DriveAuthCallback())
			.addOnFailureListener { resetAccount() }
	}

	/**
	 * Handles the consent screen launched by DriveAuthCallback. Backup is scheduled only when the
	 * result is OK and the granted scopes include drive.appdata; a cancel or a missing scope both
	 * reset the account and show the same dialog.
	 */
	private fun onDriveAuthResult(result: ActivityResult) {
		if (result.resultCode != Activity.RESULT_OK) {
			resetAccount()
			DialogHelper
				.newInstance(
					android.R.string.dialog_alert_title,
					R.string.auto_restore_pref_title,
					0,
				).show(activityContext.supportFragmentManager, null)
			return
		}
		val auth = Identity.getAuthorizationClient(activityContext).getAuthorizationResultFromIntent(result.data)
		if (auth.grantedScopes.contains("https://www.googleapis.com/auth/drive.appdata")) {
			backupHelper.scheduleAutoBackup()
		} else {
			resetAccount()
			DialogHelper.newInstance(
				android.R.string.dialog_alert_title,
				R.string.auto_restore_pref_title,
				0,
			).show(activityContext.supportFragmentManager, null)
		}
	}

	/**
	 * Result of the permission request made in onRestoreFinished: granted gives the same snackbar
	 * as an already allowed app, denied gives an explanation dialog.
	 */
	private fun onNotificationPermissionResult(isGranted: Boolean) {
		if (isGranted) {
			showSnackbar(R.string.backup_begin_message)
		} else {
			showNotificationPermissionDialog()
		}
	}

	/**
	 * -1 is the fallback when the bundle has no index, and restoreBackupAt ignores it.
	 */
	private fun onRestoreSelected(bundle: Bundle) {
		restoreBackupAt(
			bundle.getInt("SELECTED_INDEX", -1),
		)
	}

	/**
	 * A cancelled picker or a result without an intent does nothing; the URI inside the intent can
	 * still be null when it is passed on.
	 */
	private fun onBackupFileSelected(result: ActivityResult) {
		if (result.resultCode != Activity.RESULT_OK) return
		val intent = result.data ?: return
		backupHelper.saveBackup(intent.data)
	}

	private fun onRestoreFileSelected(result: ActivityResult) {
		if (result.resultCode != Activity.RESULT_OK) return
		val intent = result.data ?: return
		backupHelper.restoreBackup(intent.data)
	}

	private fun handleSignInError(e: Exception) {
		// Every failure clears the account before the exception type picks the message. A cancelled
		// sign-in shows no message at all.
		resetAccount()
		if (e is GetCredentialCancellationException) {
			return
		}
		if (e is NoCredentialException) {
			// Uses the preference list as the snackbar anchor, where the other messages use the
			// app bar.
			val view = listView
			val message = getString(
				R.string.restore_pref_title,
			)
			Snackbar.make(
				view,
				message.uppercase(),
				Snackbar.LENGTH_LONG,
			).show()
			return
		}
		val view = listView
		val message = getString(
			R.string.backup_error_row_format,
		)
		Snackbar.make(
			view,
			message.uppercase(),
			Snackbar.LENGTH_LONG,
		).show()
	}

	/**
	 * The list is stored and the restore indicator cleared before the attachment check, so the
	 * state is updated even when nothing can be shown. A null list and an empty list both show the
	 * same message.
	 */
	fun showDriveBackupList(fileList: FileList?) {
		setAutoRestoreProgressVisible(false)
		backupFileList = fileList
		if (isFragmentUnavailable(this)) return
		if (backupFileList == null) {
			showSnackbar(R.string.restore_pref_title)
			return
		}
		val files = backupFileList?.files
		if (files.isNullOrEmpty()) {
			showSnackbar(R.string.restore_pref_title)
			return
		}
		val formattedList = files.map { file ->
			val date = parseDate(file.name.substring(0, 12), formatYmdHm)
			if (date == null) {
				file.name
			} else {
				calendar.setTime(date)
				val formattedDate = activityContext.formatDateTime(
					date = date,
					dfDate = null,
					dfDateYearOpt = formatDateDisplay,
					activeYear = 0,
					calendar = calendar,
				)
				"$formattedDate (${file.name.substring(12)})"
			}
		}
		// Rows keep the order of files, so the index the dialog returns maps straight back to
		// backupFileList.files in restoreBackupAt.
		RestoreSelectDialog.newInstance(ArrayList<CharSequence>(formattedList))
			.show(activityContext.supportFragmentManager, null)
	}

	/**
	 * Reads the last auto backup stamp; a missing or unparseable value gives the fallback text
	 * instead of a date. It writes to the PREF_BACKUP_AUTO_COMMENT summary.
	 */
	private fun updateAutoBackupComment() {
		val backupDate = sharedPrefs
			.getString("PREF_BACKUP_AUTO_LAST", null)
			?.let { parseDate(it, formatYmdHm) }
		if (backupDate == null) {
			val comment = buildString {
				append(getString(R.string.database_backup_comment))
				append(": ")
				append(getString(R.string.credentials_never_found))
			}
			setPreferenceSummary("PREF_BACKUP_AUTO_COMMENT", comment)
			return
		}
		val dateString = activityContext.formatDateTime(
			date = backupDate,
			dfDate = null,
			dfDateYearOpt = formatDateDisplay,
			activeYear = 0,
			calendar = calendar,
		)
		val comment = buildString {
			append(getString(R.string.database_backup_comment))
			append(": ")
			append(dateString)
		}
		setPreferenceSummary("PREF_BACKUP_AUTO_COMMENT", comment)
	}

	/**
	 * With no account the summary shows a placeholder and the Wi-Fi and auto-restore preferences
	 * are disabled; with an account both are enabled and the account is shown.
	 */
	private fun updateAutoBackupPrefs(account: String?) {
		if (account == null) {
			setPreferenceSummary("PREF_BACKUP_AUTO_ACCOUNT", getString(R.string.selection_state_label))
			setPreferenceEnabled("PREF_BACKUP_AUTO_WIFI", false)
			setPreferenceEnabled("PREF_BACKUP_AUTO_RESTORE", false)
			return
		}
		setPreferenceSummary("PREF_BACKUP_AUTO_ACCOUNT", account)
		setPreferenceEnabled("PREF_BACKUP_AUTO_WIFI", true)
		setPreferenceEnabled("PREF_BACKUP_AUTO_RESTORE", true)
	}

	/**
	 * Accepts only a custom credential of the Google ID token type that parses; every other case
	 * resets the account. The account is saved before authorization is requested, so a later
	 * authorization failure clears it again through resetAccount.
	 */
	private fun handleCredentialResponse(response: GetCredentialResponse) {
		val credential = response.credential
		if (credential !is CustomCredential) {
			resetAccount()
			return
		}
		if (credential.type != "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
			resetAccount()
			return
		}
		val googleIdToken = try {
			GoogleIdTokenCredential.createFrom(credential.data)
		} catch (e: Exception) {
			resetAccount()
			return
		}
		val account = googleIdToken.id
		sharedPrefs.edit().putString("PREF_BACKUP_AUTO_ACCOUNT", account).apply()
		updateAutoBackupPrefs(account)
		requestDriveAuthorization(account)
	}

	/**
	 * Code 0 is success and shows nothing.
	 */
	fun showBackupCompleteError(errorCode: Int) {
		if (isFragmentUnavailable(this)) return
		if (errorCode != 0) showBackupError(errorCode)
	}

	/**
	 * A stored account is hidden and its preferences disabled while the user is not premium,
	 * though the stored value itself is kept.
	 */
	private fun refreshAutoBackupState() {
		if (!BillingManager.isPremium(activityContext)) {
			updateAutoBackupPrefs(null)
			return
		}
		val account = sharedPrefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null)
		updateAutoBackupPrefs(account)
	}

	private fun updateBackupComment() {
		val backupDate = sharedPrefs
			.getString("PREF_BACKUP_DATABASE", null)
			?.let { parseDate(it, formatYmdHm) }
		if (backupDate == null) {
			val comment = buildString {
				append(getString(R.string.database_backup_comment))
				append(": ")
				append(getString(R.string.credentials_never_found))
			}
			setPreferenceSummary("PREF_BACKUP_COMMENT", comment)
			return
		}
		val dateString = activityContext.formatDateTime(
			date = backupDate,
			dfDate = null,
			dfDateYearOpt = formatDateDisplay,
			activeYear = 0,
			calendar = calendar,
		)
		val comment = buildString {
			append(getString(R.string.database_backup_comment))
			append(": ")
			append(dateString)
		}
		setPreferenceSummary("PREF_BACKUP_COMMENT", comment)
	}

	/**
	 * On success the app needs notification permission; if it is missing, the request result is
	 * handled in onNotificationPermissionResult.
	 */
	fun onRestoreFinished(errorCode: Int) {
		if (isFragmentUnavailable(this)) return
		if (errorCode != 0) {
			showBackupError(errorCode)
			return
		}
		if (canPostNotifications(activityContext)) {
			showSnackbar(R.string.backup_begin_message)
			return
		}
		requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
	}

	/**
	 * Non-premium users get the purchase prompt. Otherwise the progress indicator stays on until a
	 * list, an error or a download arrives.
	 */
	private fun startAutoRestore() {
		if (!BillingManager.isPremium(activityContext)) {
			showPremiumFeatureDialog()
			return
		}
		setAutoRestoreProgressVisible(true)
		backupHelper.listDriveBackups(this)
	}

	fun onRestoreError(errorCode: Int) {
		setAutoRestoreProgressVisible(false)
		// Code 6 alone shows the selection_state_label text instead of the numbered error message.
		if (errorCode == 6) showSnackbar(R.string.selection_state_label) else showBackupError(errorCode)
	}

	/**
	 * Clears the restore indicator that startAutoRestore or restoreBackupAt turned on.
	 */
	fun onDriveRestoreError(errorCode: Int) {
		setAutoRestoreProgressVisible(false)
		showBackupError(errorCode)
	}

	fun onDriveBackupDownloaded(uri: Uri?) {
		backupHelper.restoreBackup(uri)
		// The download is handed off for restore before the restore indicator is turned off.
		setAutoRestoreProgressVisible(false)
	}

	/**
	 * The helper returns a non-zero code when it cannot launch the open-document picker; the
	 * picked file arrives in onRestoreFileSelected.
	 */
	private fun startManualRestore() {
		val errorCode = backupHelper.launchOpenDocument(safInitForManualRestoreLauncher)
		if (errorCode != 0) showBackupError(errorCode)
	}

	/**
	 * Premium only. Stored credential state is cleared before each request, and the sign-in runs
	 * in lifecycleScope so it is cancelled with the fragment. Any exception, cancellation
	 * included, goes to handleSignInError.
	 */
	private fun chooseBackupAccount() {
		if (!BillingManager.isPremium(activityContext)) {
			showPremiumFeatureDialog()
			return
		}
		val googleIdOption =
			GetSignInWithGoogleOption.Builder(getString(R.string.restore_database_dialog_message))
				.build()
		val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
		lifecycleScope.launch {
			try {
				val credentialManager = CredentialManager.create(activityContext)
				credentialManager.clearCredentialState(ClearCredentialStateRequest())
				val response = credentialManager.getCredential(
					context = activityContext,
					request = request,
				)
				handleCredentialResponse(response)
			} catch (e: Exception) {
				handleSignInError(e)
			}
		}
	}

	/**
	 * Same pattern as startManualRestore, but with the create-document picker; the target URI
	 * arrives in onBackupFileSelected.
	 */
	private fun startBackupToFile() {
		val errorCode = backupHelper.launchCreateDocument(safInitForManualBackupLauncher)
		if (errorCode != 0) showBackupError(errorCode)
	}

	/**
	 * Returns at once for the -1 fallback or when no listing has been stored.
	 */
	private fun restoreBackupAt(index: Int) {
		if (index == -1) return
		val fileList = backupFileList ?: return
		setAutoRestoreProgressVisible(true)
		backupHelper.downloadFromDrive(this, fileList.files[index].id)
	}

	/**
	 * The stamp format uses a fixed English locale so parsing does not depend on the device. The
	 * display format takes the locale's best pattern for month, day and year, so field order
	 * follows the user's locale.
	 */
	private fun initFields() {
		backupHelper = DriveBackup(activityContext)
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
		val currentLocale = activityContext.getCurrentLocale()
		calendar = Calendar.getInstance()
		formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
		val pattern = DateFormat.getBestDateTimePattern(currentLocale, "MMM d, yyyy")
		formatDateDisplay = SimpleDateFormat(pattern, currentLocale)
	}

	private fun initActivity() {
		activityContext = requireActivity()
	}

	private fun bindViews(view: View) {
		mainLayout = view.findViewById(R.id.mainLayout)
		appBarLayout = view.findViewById(R.id.appBarLayout)
		toolbar = view.findViewById(R.id.toolbar)
		recyclerView = listView
	}

	/**
	 * Top, left and right insets become margins on the main layout. The bottom inset becomes list
	 * padding, so the last rows can scroll clear of the navigation bar or keyboard. Returning
	 * CONSUMED stops the child views from applying the insets again.
	 */
	private fun setupWindowInsets() {
		ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
			val insets = windowInsets.getInsets(
				WindowInsetsCompat.Type.systemBars() or
						WindowInsetsCompat.Type.displayCutout() or
						WindowInsetsCompat.Type.ime(),
			)
			mainLayout.updateLayoutParams<ViewGroup.MarginLayoutParams> {
				topMargin = insets.top
				leftMargin = insets.left
				rightMargin = insets.right
				bottomMargin = 0
			}
			recyclerView.setPadding(
				recyclerView.paddingLeft,
				recyclerView.paddingTop,
				recyclerView.paddingRight,
				insets.bottom
			)
			WindowInsetsCompat.CONSUMED
		}
	}

	/**
	 * Used as the success listener of the authorization call. When the result needs a resolution,
	 * the consent screen is launched and its answer handled in onDriveAuthResult; otherwise access
	 * is already granted and backup is scheduled at once.
	 */
	private inner class DriveAuthCallback : (AuthorizationResult) -> Unit {
		override fun invoke(result: AuthorizationResult) {
			if (result.hasResolution()) {
				try {
					val pendingIntent = result.pendingIntent!!
					val intentSender = pendingIntent.intentSender
					driveAuthorizationLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
				} catch (e: Exception) {
					resetAccount()
				}
			} else {
				backupHelper.scheduleAutoBackup()
			}
		}
	}

	/**
	 * The activity, the fields and the launchers are set up before super.onCreate, which builds
	 * the preference screen, so later callbacks find the lateinit fields ready.
	 */
	override fun onCreate(bundle: Bundle?) {
		initActivity()
		initFields()
		registerLaunchers()
		super.onCreate(bundle)
	}

	/**
	 * Pairs with the registration in onResume, so changes are not handled while the fragment is
	 * paused.
	 */
	override fun onPause() {
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this)
		super.onPause()
	}

	/**
	 * The preference view built by super is given to inflateSettingsScreen, whose result becomes
	 * the fragment view that bindViews searches.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View =
		inflateSettingsScreen(inflater, container, super.onCreateView(inflater, container, bundle))

	/**
	 * bindViews has to run first, because the insets, toolbar and icon setup all use the views it
	 * binds.
	 */
	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)
		bindViews(view)
		setupWindowInsets()
		setupToolbar()
		setupMenu()
		setPreferenceIcons()
	}

	/**
	 * Titles are uppercased right after the XML preferences are inflated, before the first
	 * display.
	 */
	override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
		setPreferencesFromResource(R.xml.backup_preferences, rootKey)
		setUppercaseCategoryTitles()
	}

	/**
	 * Summaries and account state are recomputed on every resume, since backups or purchases may
	 * have changed while the screen was hidden.
	 */
	override fun onResume() {
		super.onResume()
		appBarLayout.setLiftOnScrollTargetViewId(recyclerView.id)
		sharedPrefs.registerOnSharedPreferenceChangeListener(this)
		// This fn ensures that each settings is correct to the current state
		updateBackupComment()
		updateAutoBackupComment()
		refreshAutoBackupState()
	}

	/**
	 * A preference without a key, and any key not listed here, is still reported as handled.
	 */
	override fun onPreferenceTreeClick(preference: Preference): Boolean {
		when (preference.key ?: return true) {
			"PREF_BACKUP_DATABASE" -> startBackupToFile()

			"PREF_RESTORE_DATABASE" -> startManualRestore()

			"PREF_BACKUP_AUTO_ACCOUNT" -> chooseBackupAccount()

			"PREF_BACKUP_AUTO_RESTORE" -> startAutoRestore()
		}
		return true
	}

	/**
	 * The manual backup stamp refreshes its summary, and changing the Wi-Fi-only option
	 * reschedules auto backup with the new setting.
	 */
	override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
		if ("PREF_BACKUP_DATABASE" == key) updateBackupComment()
		if ("PREF_BACKUP_AUTO_WIFI" == key) BackupWorker.rescheduleAutoBackup(activityContext)
	}
}
