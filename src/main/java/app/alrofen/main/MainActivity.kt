/*
 * Hosts every screen in the single container view and relays results between fragments, dialogs,
 * background tasks and billing. Each callback looks up a fragment by its tag, casts it and
 * forwards the result, and drops the result silently when no fragment holds that tag. On first
 * creation a stored flag chooses onboarding or the challenge list, and the list may then push a
 * dashboard on top from intent extras or a saved ongoing challenge. Theme and cutout mode are set
 * before super.onCreate, and fields are bound after setContentView, so the callbacks rely on
 * onCreate having run.
 */
package app.alrofen.main

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import app.alrofen.R
import app.alrofen.challenges.ChallengeDashboardFragment
import app.alrofen.challenges.ChallengeDeleteDialogFragment
import app.alrofen.challenges.ChallengeEditFragment
import app.alrofen.challenges.ShareChallengeDialog
import app.alrofen.settings.SettingsBackupFragment
import app.alrofen.settings2.DatabaseBackupTask
import app.alrofen.settings2.RestoreTask
import app.alrofen.challenge.ChallengeNameCheckTask
import app.alrofen.challenge.ChallengeResultFragment
import app.alrofen.challenge.Step
import app.alrofen.challenge.ChallengesFragment
import app.alrofen.challenge.SaveBitmapTask
import app.alrofen.challenge.StepEditFragment
import common.DisplayCutoutUtils
import app.history.ConfirmDeleteDialog
import app.history.HistoryFragment
import app.analytics.localizedContext
import app.alrofen.onboarding.OnboardingListener
import app.alrofen.onboarding.OnboardingWelcomeFragment
import app.premium.BillingInterface
import app.premium.BillingManager
import app.premium.PaywallFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * オンボーディング、チャレンジ一覧、チャレンジダッシュボード等のフラグメントを管理
 * 各コールバックインターフェースを実装済み
 */
class MainActivity : AppCompatActivity(),
    StepEditFragment.StepUpdateListener,
    ChallengeNameCheckTask.NameCheckListener,
    StepEditFragment.StepDeleteListener,
    ChallengeDeleteDialogFragment.DeleteDialogListener,
    SaveBitmapTask.ShareCallback,
    DatabaseBackupTask.BackupResultListener,
    RestoreTask.RestoreCallback,
    ConfirmDeleteDialog.ConfirmDeleteListener, BillingInterface,
    OnboardingListener {

    /**
     * Default shared preferences, read for the onboarding flag and the ongoing challenge; it is
     * assigned in initDependencies, so any use before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var calendar: Calendar
    private lateinit var dateFormat: SimpleDateFormat
    /**
     * Billing helper owned by this activity: it is created in initDependencies, queried on every
     * resume and disconnected in onDestroy.
     */
    private lateinit var billingHelper: BillingManager
    private lateinit var containerView: FrameLayout

    /**
     * 起動開始
     *
     * テーマとカットアウト設定を適用し、初回生成時のみ開始画面を表示
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        applyThemeColor()
        applyDisplayCutoutMode()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alrofen)
        bindContainerView()
        initDependencies()

        // A non-null bundle means the activity is being recreated and the FragmentManager restores
        // its fragments itself, so showing the start screen again would replace the restored
        // screen.
        if (savedInstanceState == null) showStartScreen()
    }

    override fun attachBaseContext(base: Context) {
        // Wraps the base context before any resources are loaded, so strings and layouts resolve
        // through the context returned by localizedContext.
        super.attachBaseContext(base.localizedContext())
    }

    /**
     * 課金接続を終了してから破棄
     */
    override fun onDestroy() {
        // The billing connection is closed while the activity is still valid, before
        // super.onDestroy runs.
        billingHelper.endConnection()

        super.onDestroy()
    }

    /**
     * 対応している OS バージョンでは、カットアウト領域への描画モードを設定
     */
    private fun applyDisplayCutoutMode() {
        // API 30 and later use ALWAYS, API 28 and 29 use DEFAULT, and older versions are left
        // unchanged because cutout modes do not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DisplayCutoutUtils.setCutoutMode(window.attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutoutUtils.setCutoutMode(window.attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT)
        }
    }

    /** SharedPreferences の値に応じて、テーマを設定 */
    private fun applyThemeColor() {
        // A missing key reads as 0 and selects the first theme; any value outside 0 to 4 matches
        // no branch and leaves the theme from the manifest.
        when (PreferenceManager.getDefaultSharedPreferences(this).getInt("PREF_THEME_COLOR", 0)) {
            0 -> setTheme(2132017838)
            1 -> setTheme(2132017955)
            2 -> setTheme(2132017840)
            3 -> setTheme(2132017957)
            4 -> setTheme(2132017839)
        }
    }

    /** 各種依存ロジックの初期化 */
    private fun initDependencies() {
        sharedPrefs   = PreferenceManager.getDefaultSharedPreferences(this)
        calendar      = Calendar.getInstance()
        dateFormat    = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        billingHelper = BillingManager(this)
    }

    /** コンテナビューの紐付け */
    private fun bindContainerView() {
        containerView = findViewById(R.id.container)
    }

    override fun onResume() {
        super.onResume()
        resumeBilling()
    }

    private fun resumeBilling() {
        // Runs on every resume, including the first one right after onCreate, so the purchase
        // query repeats each time the activity returns to the foreground.
        billingHelper.queryAllPurchases()
    }

    override fun onPremium() {
        // Makes the options menu be rebuilt so its items reflect the premium state; both premium
        // outcomes do the same thing.
        invalidateOptionsMenu()
    }

    override fun onNotPremium() {
        invalidateOptionsMenu()
    }

    /**
     * 復元処理の結果を SettingsBackupFragment に通知
     */
    override fun onRestoreFinished(requestCode: Int) {
        // If the backup screen is no longer attached, the result is dropped; a different fragment
        // type under this tag would make the cast throw.
        val fragment = supportFragmentManager.findFragmentByTag("SettingsBackupFragment") ?: return
        (fragment as SettingsBackupFragment).onRestoreFinished(requestCode)
    }

    /**
     * バックアップ処理の結果を SettingsBackupFragment に通知
     */
    override fun onBackupResult(resultCode: Int) {
        val fragment = supportFragmentManager.findFragmentByTag("SettingsBackupFragment") ?: return
        (fragment as SettingsBackupFragment).showBackupCompleteError(resultCode)
    }

    /**
     * アクティビティを遷移アニメーションなしで再起動
     */
    override fun onPremiumUpdated() {
        // Starts a fresh instance and finishes this one with zero-length transitions, so the whole
        // screen, theme and menus included, is rebuilt without a visible animation.
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // API 34 and later use overrideActivityTransition; older versions fall back to
        // overridePendingTransition with the same zero animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
        finish()
    }

    /**
     * 画像保存完了通知
     *
     * タグで指定されたフラグメントに保存先の Uri を渡す
     */
    override fun onImageSaved(uri: Uri?, fragmentTag: String?) {
        val fragment = supportFragmentManager.findFragmentByTag(fragmentTag) ?: return

        // Only these two tags are handled; any other tag is ignored even when a fragment with that
        // tag exists.
        when (fragmentTag) {
            "ShowOffFragment" -> (fragment as ChallengeResultFragment).openUri(uri)
            "ShareMarkDialog" -> (fragment as ShareChallengeDialog).shareImage(uri)
        }
    }

    override fun refreshProducts() {
        billingHelper.refreshProducts()
    }

    override fun purchaseMonthly() {
        billingHelper.purchaseMonthly()
    }

    override fun purchaseYearly() {
        billingHelper.purchaseYearly()
    }

    override fun purchaseInapp() {
        billingHelper.purchaseInapp()
    }

    /** 商品情報を購入画面に渡す */
    override fun onPricesLoaded(inapp: String?, inappMax: String?, monthly: String?, yearly: String?, discountPercent: Int) {
        // The paywall is registered under the tag PurchaseFragment, so prices that arrive while it
        // is closed are discarded.
        val fragment = supportFragmentManager.findFragmentByTag("PurchaseFragment") ?: return
        (fragment as PaywallFragment).showProductDetails(inapp, inappMax, monthly, yearly, discountPercent)
    }

    /**
     * チャレンジ表示名チェックの結果を ChallengeEditFragment に通知
     */
    override fun onNameChecked(isAvailable: Boolean) {
        // The name check result goes only to an attached edit screen; if the user has already
        // left, it is lost.
        val fragment = supportFragmentManager.findFragmentByTag("ChallengeEditFragment") ?: return
        (fragment as ChallengeEditFragment).onNameValidated(isAvailable)
    }

    /**
     * バックスタック全削除
     */
    private fun clearBackStack() {
        // The count is read once; popBackStack only queues a pop, so the loop queues one pop per
        // entry and the entries are removed later, when the manager runs its pending operations.
        val count = supportFragmentManager.backStackEntryCount
        for (i in 0 until count) {
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * ステップの追加・置き換えを ChallengeEditFragment に通知
     */
    override fun onStepUpdated(stepObject: Step) {
        // The edit fragment decides whether the step is added or replaces an existing one.
        val fragment = supportFragmentManager.findFragmentByTag("ChallengeEditFragment") ?: return
        (fragment as ChallengeEditFragment).addOrReplaceStep(stepObject)
    }

    /**
     * タグで指定された履歴フラグメントに削除対象の ID を通知
     */
    override fun onEntryDeleted(tag: String?, challengeLogId: Long) {
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: return
        (fragment as HistoryFragment).deleteEntry(challengeLogId)
    }

    /**
     * タグで指定された履歴フラグメントに位置を通知
     */
    override fun onDismissed(tag: String?, position: Int) {
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: return
        (fragment as HistoryFragment).notifyItemChanged(position)
    }

    /**
     * ダイアログのキャンセルをタグで指定されたフラグメントに通知
     */
    override fun onCancelled(tag: String?, position: Int) {
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: return
        
        // Only these three tags are handled; cancellations for any other tag are ignored.
        when (tag) {
            "ChallengeListFragment" -> (fragment as ChallengesFragment).notifyItemChanged(position)
            "ChallengeEditFragment" -> (fragment as ChallengeEditFragment).cancelDelete()
            "ChallengeDashboardFragment" -> (fragment as ChallengeDashboardFragment).cancelDelete()
        }
    }

    /**
     * チャレンジステップの削除
     *
     * ChallengeEditFragment に対象ステップのインデックスを通知
     */
    override fun onStepDeleted(stepIndex: Int) {
        val fragment = supportFragmentManager.findFragmentByTag("ChallengeEditFragment") ?: return
        (fragment as ChallengeEditFragment).deleteStep(stepIndex)
    }

    /**
     * ダイアログの確定をタグで指定されたフラグメントに ID 付きで通知
     */
    override fun onConfirmed(tag: String?, challengeId: Long) {
        val fragment = supportFragmentManager.findFragmentByTag(tag) ?: return
        
        // Only these three tags are handled; confirmations for any other tag are ignored.
        when (tag) {
            "ChallengeDashboardFragment" -> (fragment as ChallengeDashboardFragment).deleteChallenge(challengeId)
            "ChallengeEditFragment" -> (fragment as ChallengeEditFragment).deleteChallenge(challengeId)
            "ChallengeListFragment" -> (fragment as ChallengesFragment).deleteChallenge(challengeId)
        }
    }

    /**
     * ホーム画面の表示
     *
     * チャレンジ一覧を表示し、Intent で指定されたチャレンジ、
     * または進行中のチャレンジがあればそのダッシュボードを開く
     */
    private fun showChallengeHome() {
        // The list replaces whatever is in the container and is not added to the back stack, so it
        // becomes the root screen beneath any dashboard pushed below.
        supportFragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.container, ChallengesFragment(), "ChallengeListFragment")
            .commit()

        // Intent でダッシュボード表示が指定されている場合
        if (intent.getBooleanExtra("OPEN_CHALLENGE_DASHBOARD", false)) {
            // A missing id reads as 0 and is still passed to the dashboard unchanged.
            val id = intent.getLongExtra("CHALLENGE_ID", 0L)
            val name = intent.getStringExtra("CHALLENGE_NAME")
            val emoji = intent.getStringExtra("CHALLENGE_ICON")

            showChallengeDashboard(id, name, emoji)
            // Returning here lets the dashboard named in the intent take priority over the stored
            // ongoing challenge, and avoids pushing two dashboards.
            return
        }
        
        // A stored id of 0, or no stored id, means there is no ongoing challenge, so only the list
        // is shown.
        if (sharedPrefs.getLong("PREF_ONGOING_CHALLENGE_ID", 0L) != 0L) {
            val id = sharedPrefs.getLong("PREF_ONGOING_CHALLENGE_ID", 0L)
            val name = sharedPrefs.getString("PREF_ONGOING_CHALLENGE_NAME", null)
            val emoji = sharedPrefs.getString("PREF_ONGOING_CHALLENGE_ICON", null)

            showChallengeDashboard(id, name, emoji)
        }
    }

    /**
     * 開始画面の表示
     *
     * オンボーディングが完了済みの場合はホームへ、未完了の場合はオンボーディングへ
     */
    private fun showStartScreen() {
        // A missing flag reads as false, so a fresh install starts with onboarding.
        val isOnboardingCompleted = sharedPrefs.getBoolean("PREF_ONBOARDING_COMPLETED", false)

        if (isOnboardingCompleted) {
            showChallengeHome()
        } else {
            showOnboarding()
        }
    }

    /** オンボーディングの表示 */
    private fun showOnboarding() {
        // The welcome screen has no tag and no back stack entry, so no tag-based callback can
        // reach it.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, OnboardingWelcomeFragment(), null)
            .commit()

    }

    /** オンボーディング完了時の処理 */
    override fun onOnboardingFinished() {
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // later reads in this process already see true.
        sharedPrefs.edit()
            .putBoolean("PREF_ONBOARDING_COMPLETED", true)
            .apply()

        // Pops any back stack entries before the list replaces the container, so Back cannot
        // return to an onboarding screen.
        clearBackStack()
        showChallengeHome()
    }

    /**
     * オンボーディングをスキップしたときの処理
     */
    override fun onOnboardingSkipped() {
        // Same steps as onOnboardingFinished, so skipping also sets the completion flag and later
        // launches go straight to the list.
        sharedPrefs.edit()
            .putBoolean("PREF_ONBOARDING_COMPLETED", true)
            .apply()

        clearBackStack()
        showChallengeHome()
    }

    /**
     * チャレンジダッシュボードの表示
     *
     * チャレンジの ID・名前・アイコンを引数に渡し、バックスタックに追加する
     */
    private fun showChallengeDashboard(challengeId: Long, challengeName: String?, challengeEmoji: String?) {
        val fragment = ChallengeDashboardFragment()

        // The keys match the intent extras read in showChallengeHome, so values pass through
        // unchanged; null name or icon values are stored as null.
        val args = bundleOf(
            "CHALLENGE_ID" to challengeId,
            "CHALLENGE_NAME" to challengeName,
            "CHALLENGE_ICON" to challengeEmoji,
        )

        fragment.arguments = args

        // Added to the back stack, so Back pops the dashboard and shows the challenge list beneath
        // it.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, "ChallengeDashboardFragment")
            .addToBackStack(null)
            .commit()
    }
}
