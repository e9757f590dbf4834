/*
 * Drives the authorization screen and decides how leaving it ends the flow. onCreate injects and
 * mounts the view, starts the presenter, then reads intent extras for the start mode and whether
 * to return to the profile. Both back paths, the system button and the top bar action, branch on
 * the view's displayState: the code and mail states only resume or stop the presenter and keep the
 * screen open, while other states may reach finishFlow. finishFlow opens MainActivity unless
 * returning to the profile and runs a callback held in a companion field that every startInternal
 * call replaces. onActivityResult routes four request codes to image, profile photo, URI and SMS
 * handling.
 */
package ru.zenrenix.taxophone.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.auth.AuthPresenter
import app.auth.AuthView2
import app.base.Action
import app.base.BaseScreenActivity
import com.google.android.gms.auth.api.phone.SmsRetriever
import app.di.AuthModule
import app.ui.injection.AuthActivityFactory
import screens.ScreenIds
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Activity для реализации процесса авторизации.
 */
class AuthActivity : BaseScreenActivity(), Action, AuthPresenter.AuthPresenterListener {

    /**
     * Set only by injectDependencies, which must run before any use.
     */
    lateinit var presenter: AuthPresenter
    lateinit var view: AuthView2

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    /**
     * Stays false unless the launch intent sets it; false makes finishFlow also open MainActivity.
     */
    private var backToUserInfo: Boolean = false

    /**
     * Nullable, unlike the other views, and passed to showSnackbar as is.
     */
    var screenRoot: ConstraintLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)
        initViews()
        injectDependencies()
        attachView(container.id, view as View)
        presenter.attachView(view)
        presenter.setListener(this)
        // The presenter is started and its top bar set up before readArguments, so
        // setLoading(startMode) arrives after start.
        presenter.start()
        presenter.setupTopBar(topBarView, this)
        // An intent without extras leaves backToUserInfo false and skips setLoading entirely.
        readArguments(intent.extras)
    }

    private fun readArguments(args: Bundle?) {
        args?.also {
            // getBoolean returns false when the key is absent.
            backToUserInfo = it.getBoolean(KEY_EXTRA_BACK_TO_USER_INFO)
            val startMode = args.getBoolean(KEY_EXTRA_START_MODE, false)
            presenter.setLoading(startMode)
        }
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        screenRoot = findViewById(R.id.screen_root)
    }

    override fun onDestroy() {
        // Buttons are disabled and the view detached before the activity is torn down.
        presenter.setButtonsEnabled(false)
        presenter.detachView()
        super.onDestroy()
    }

    override fun onPause() {
        // The shown image is cleared on every pause, not only when the activity finishes.
        presenter.clearImage()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Each resume marks the code as sent, hides code input and tracks the screen again.
        presenter.onCodeSent()
        presenter.hideCodeInput()
        openAuthScreen()
    }

    override fun call() {
        // Example: in INPUT_INFO with a valid code, progress is hidden and the screen stays; with
        // neither a valid code nor an updated profile, code input is shown, auth restarted and the
        // flow finished.
        when (view.displayState) {
            AuthView.DisplayState.INPUT_INFO -> {
                if (presenter.isCodeValid) {
                    presenter.hideProgress()
                    return
                }
                if (presenter.isProfileUpdated) {
                    return
                }
                presenter.showCodeInput()
                presenter.onStartAuth()
            }
            AuthView.DisplayState.CHECK_CODE,
            AuthView.DisplayState.MAIL_CONFIRMED,
            AuthView.DisplayState.CHECK_MAIL -> {
                // These states never leave the screen; they only resume or stop the presenter.
                if (presenter.isNextRequestAllowed) {
                    presenter.onResumeView()
                } else {
                    presenter.onStopView()
                }
                return
            }
            else -> {
                if (presenter.isProfileUpdated) {
                    return
                }
                presenter.showCodeInput()
            }
        }

        finishFlow()

        // Calls the superclass directly, so the overridden onBackPressed logic is not run a second
        // time.
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, including a cancelled one, is ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                845 -> {
                    data?.data?.also { presenter.showImage(it) }
                }
                // as? drops an extra that is missing or not a Bitmap instead of throwing.
                846 -> {
                    (data?.extras?.get("data") as? Bitmap)
                        ?.also { presenter.showProfileImage(it) }
                }
                847 -> {
                    // Если строка пустая делаем попытку получить данные из строки с помащью parse,
                    // в случае если ссылка не нулл, и не содержит изображение пускаем в presenter Uri
                    // который находится в памяти.
                    if (data?.data != null) {
                        presenter.setImageUri(data.data!!)
                    } else {
                        val uri = (if (data?.action != null) Uri.parse(data.action) else presenter.imageUri)
                        uri?.also { presenter.setImageUri(it) }
                    }
                }
                848 -> {
                    data?.also {
                        // Only a non-null, non-empty SMS message is passed to showError.
                        val extra = it.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                        extra?.also { if (extra.isNotEmpty()) presenter.showError(extra) }
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        when (view.displayState) {
            AuthView.DisplayState.INPUT_INFO -> {
                // Unlike call, INPUT_INFO here re-enables the buttons and then falls through to
                // the shared finishing steps below.
                if (presenter.isCodeValid || presenter.isProfileUpdated) {
                    return
                }
                presenter.setButtonsEnabled(true)
            }
            AuthView.DisplayState.CHECK_CODE,
            AuthView.DisplayState.MAIL_CONFIRMED,
            AuthView.DisplayState.CHECK_MAIL -> {
                // Example: CHECK_CODE with next request not allowed calls onStopView and the
                // activity stays open.
                if (presenter.isNextRequestAllowed) {
                    presenter.onResumeView()
                } else {
                    presenter.onStopView()
                }
                return
            }
            else -> {
                // Any other state leaves the screen unless the profile is already updated.
                if (presenter.isProfileUpdated) {
                    return
                }
            }
        }

        presenter.showCodeInput()
        presenter.onStartAuth()

        finishFlow()

        super.onBackPressed()
    }

    private fun openAuthScreen() {
        presenter.analytics().trackScreen(
            this,
            ScreenIds.AUTH,
            AuthActivity::class.java,
            Bundle()
        )
    }

    private fun finishFlow() {
        if (!backToUserInfo) {
            MainActivity.startMainActivity(this)
        }
        // The callback is cleared after running so a later finish cannot fire it twice.
        pendingCallback?.run()
        pendingCallback = null
    }

    fun injectDependencies() {
        AuthActivityFactory.builder()
            .authModule(AuthModule(this))
            .build()
            .inject(this)
    }

    override fun onAuthFinished() {
        // Only delegates to the superclass.
        super.onAuthFinished()
    }

    override fun onAuthCancelled() {
        presenter.showDialog(this)
    }

    override fun onAuthStepChanged(step: Int) {
        // step is a string resource id, resolved here before showing the snackbar.
        showSnackbar(screenRoot, getString(step), false)
    }

    companion object {

        /**
         * Константа-ключ для extra, которая задаёт режим запуска.
         * - value: [Boolean].
         */
        const val KEY_EXTRA_START_MODE = "start_mode"

        /**
         * Константа-ключ для extra, которые указывает возвращатся ли в профиль при окончании авторизации.
         * - value: [Boolean].
         */
        const val KEY_EXTRA_BACK_TO_USER_INFO = "backToUserInfo"

        /**
         * Lives in the companion, so it outlives a single activity instance and is shared by all
         * of them.
         */
        private var pendingCallback: BaseActivity.ActionCallback? = null

        @JvmStatic
        fun start(context: Context?) {
            // Passes no callback, so any pending callback is discarded.
            startInternal(context)
        }

        @JvmStatic
        fun startWithStartMode(context: Context?, startMode: Boolean) {
            startInternal(context, startMode)
        }

        @JvmStatic
        fun startWithBackToUserInfo(context: Context?, backToUserInfo: Boolean) {
            startInternal(context, backToUserInfo = backToUserInfo)
        }

        fun startInternal(
            context: Context?,
            startMode: Boolean = false,
            backToUserInfo: Boolean = false,
            resumeResult: BaseActivity.ActionCallback? = null
        ) {
            // Assigned before the context check, so even a call with a null context replaces the
            // pending callback.
            pendingCallback = resumeResult
            val intent = Intent(context ?: return, AuthActivity::class.java)
            intent.putExtra(KEY_EXTRA_START_MODE, startMode)
            intent.putExtra(KEY_EXTRA_BACK_TO_USER_INFO, backToUserInfo)
            context?.startActivity(intent)
        }
    }
}
