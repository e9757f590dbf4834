package app.auth

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import analytics.AnalyticsManager
import app.base.Action
import app.language2.LanguageManager
import app.logging.Logger2
import app.orders2.PaymentController
import app.promotion.PromotionFacade
import auth.AuthManager
import authdata.AuthStorage
import bradadex.cache.BradaDexProvider
import clientinfo.ClientInfoManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import app.format.PhoneUtils
import app.format.UrlOpener
import dialogs.ConfirmDialog
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import push.PushProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthCodeTimer
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo
import ru.zenrenix.taxophone.ui.auth.AuthView
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import startup.InitialDataLoader
import tellato.VtmSelector
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * The log-in presenter: the phone (with the company's mask), name and privacy acceptance, the code
 * request through AuthManager, the four-digit code with its resend timer and SMS autofill, and the
 * profile step (name and e-mail) once the code is accepted.
 */
class AuthPresenter2(private val context: Context) : AuthPresenter {

  @Inject
  lateinit var analyticsProvider: AnalyticsManager

  @Inject
  lateinit var applicationProvider: InitialDataLoader

  @Inject
  lateinit var authProvider: AuthManager

  @Inject
  lateinit var clientInfoProvider: ClientInfoManager

  @Inject
  lateinit var localeProvider: LanguageManager

  @Inject
  lateinit var loggingProvider: Logger2

  @Inject
  lateinit var paymentProvider: PaymentController

  @Inject
  lateinit var settingsProvider: PromotionFacade

  @Inject
  lateinit var pushProvider: PushProvider

  @Inject
  lateinit var bradaDexProvider: BradaDexProvider

  @Inject
  lateinit var garlaVexProvider: VtmSelector

  // A standalone four-digit number
  private val smsCodeRegex by lazy { Regex("(?<=\\s|^)\\d{4}(?=\\s|$)") }

  // A content:// URI that is not at the start of the text
  private val contentUriRegex by lazy { Regex("(?<!^)(content://\\D+\\d+/)") }

  private lateinit var view: AuthView2
  private var listener: AuthPresenter.AuthPresenterListener? = null
  private var topBarView: TopBarView? = null
  private var backAction: Action? = null

  private val disposables = CompositeDisposable()
  private var request: Disposable? = null
  private var profileUpdate: Disposable? = null
  private var ticker: Disposable? = null
  private var smsReceiver: SmsReceiver? = null

  private var phone: String = ""
  private var name: String = ""
  private var mail: String = ""
  private var privacyAccepted = false
  private var startMode = false
  private var inputShown = false
  private var imageUri: Uri? = null

  init {
    inject()
  }

  fun inject() {
    TaxophoneApplication.instance.appComponent.injectAuthPresenter(this)
  }

  /**
   * Any failure while the stored data is read clears the stored user data before the phone error
   * is shown, so no partial profile is kept.
   */
  private fun onPermissionProcessSuccess(permission: Permission) {
    try {
      // The grant result for READ_PHONE_STATE is not needed: the fields come from the stored
      // sign-in whether or not the permission was granted.
      showInputInfo()
    } catch (e: Throwable) {
      authProvider.clearUserData()
      loggingProvider.logException(e)
      loggingProvider.debug(AuthPresenter2::class.java, "Auth", "Reset stored user data")
      view.showInfo(context.getString(R.string.activity_start_auth_error))
    }
  }

  /**
   * A failed permission request is only logged, and the fields are filled all the same.
   */
  private fun onPermissionProcessFailure(throwable: Throwable) {
    loggingProvider.logException(throwable)
    showInputInfo()
  }

  private fun checkVtmCompanyValid() =
    bradaDexProvider.getEmailFor(garlaVexProvider.getSelectedVtm()).isNullOrEmpty().not()

  // Writes to the company by e-mail when it has one, otherwise opens its link
  private fun onContactClick() {
    // A company with a non-empty e-mail is always mailed. The website is used only otherwise, and
    // a null website makes the click do nothing.
    if (checkVtmCompanyValid()) {
      val email = bradaDexProvider.getEmailFor(garlaVexProvider.getSelectedVtm())
      PhoneUtils.openUri(context, "mailto:$email")
    } else {
      val info: VtmInfo = garlaVexProvider.getSelectedVtm()
      val url = bradaDexProvider.getWebsiteFor(info)
      if (url != null) {
        UrlOpener.openUrl(context, url, loggingProvider)
      }
    }
  }

  override fun attachView(view: AuthView2) {
    this.view = view
    view.displayState = AuthView.DisplayState.INPUT_INFO
  }

  override fun setListener(listener: AuthPresenter.AuthPresenterListener) {
    this.listener = listener
  }

  override fun start() {
    view.setupStartAuthButton(R.string.auth_view_start_auth_button) { requestCode() }
    view.setupPrivacyCheckBox { accepted ->
      privacyAccepted = accepted
      validate()
    }
    view.showPrivacyPolicy()
    view.setupEnterButton({ code -> checkCode(code) }, BitmapUtils.getDrawable(R.drawable.ic_arrow))
    view.setupNextRequestButton(R.string.auth_view_next_code_request_button, false) { requestCode() }
    disposables.add(view.getCodeSubject().subscribe { code -> checkCode(code) })

    showInputInfo()
    val activity = context
    if (activity is FragmentActivity) {
      disposables.add(RxPermissions(activity)
        .requestEach(Manifest.permission.READ_PHONE_STATE)
        .subscribe(this::onPermissionProcessSuccess, this::onPermissionProcessFailure))
    }
  }

  /**
   * The first step: name, phone in the company's mask, and the privacy policy. The fields are set
   * up once; the permission answer that follows finds them ready.
   */
  private fun showInputInfo() {
    if (inputShown) return
    inputShown = true
    name = authProvider.savedName.orEmpty()
    phone = authProvider.storedLogin.orEmpty()
    view.showNameInput(name, true) {
      name = it
      validate()
    }
    view.showPhoneInput(phone, EditorInfo.IME_ACTION_DONE, authProvider.deviceId.orEmpty(), {
      phone = it
      validate()
    }, authProvider.phonePrefix.orEmpty())
    view.showMailInput(null, false) { mail = it }
    showState(AuthView.DisplayState.INPUT_INFO)
    validate()
  }

  private fun validate() {
    view.setStartAuthButtonEnabled(privacyAccepted && authProvider.isAllowed(authProvider.getStoredString(phone)))
  }

  private fun showState(state: AuthView.DisplayState) {
    view.displayState = state
    view.showStateViews()
    val title = when (state) {
      AuthView.DisplayState.INPUT_INFO -> R.string.activity_auth_title_before
      AuthView.DisplayState.PROFILE -> R.string.activity_auth_title_after
      else -> R.string.activity_auth_title_before_check
    }
    view.setTopBarTitle(context.getString(title))
  }

  /** Asks the server to send a code to the phone; while the resend timer runs, the last code stands. */
  private fun requestCode() {
    request?.dispose()
    // "get the code" belongs to the first step: a new code asked for on the code step leaves it hidden
    val firstStep = view.displayState != AuthView.DisplayState.CHECK_CODE
    if (firstStep) view.setStartAuthProgressState(true)
    view.setCommonLoadProgress(true, AuthView.ProgressBarMode.START_AUTH)
    @Suppress("UNCHECKED_CAST")
    request = (authProvider.loginFirebase(null, phone) as Single<Boolean>)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      // back before the answer is handled, so that the code step it opens hides it
      .doOnEvent { _, _ -> if (firstStep) view.setStartAuthProgressState(false) }
      .doFinally {
        view.setCommonLoadProgress(false)
      }
      .subscribe({ sent ->
        if (sent) openCodeStep() else view.showInfo(context.getString(R.string.activity_start_auth_error))
      }, { error ->
        when (error) {
          is AuthCodeTimer.AuthCodeErrorException -> openCodeStep()
          is AuthCodeTimer.AuthCode159Exception, is AuthCodeTimer.AuthCode160Exception -> listener?.onAuthCancelled()
          else -> {
            loggingProvider.logException(error)
            view.showInfo(context.getString(R.string.activity_start_auth_error))
          }
        }
      })
  }

  /** The code step: the pad, the countdown to the next request, and the SMS consent. */
  private fun openCodeStep() {
    view.setConfirmationCode(null)
    if (view.displayState == AuthView.DisplayState.CHECK_CODE) {
      onCodeSent()
      return
    }
    view.setCodeInputButtonsState(true)
    view.setCodeSendMessage(context.getString(R.string.auth_view_code_sent, phone))
    showState(AuthView.DisplayState.CHECK_CODE)
    onCodeSent()
    listenForSms()
  }

  /** Starts the countdown to the next code request, which runs while the code step is shown. */
  override fun onCodeSent() {
    ticker?.dispose()
    if (view.displayState != AuthView.DisplayState.CHECK_CODE) return
    ticker = Observable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
      .subscribe {
        val waiting = authProvider.isStored
        view.setTimeToNextRequest(if (waiting) context.getString(R.string.auth_view_next_code_request_time, authProvider.storedSession) else null)
        view.setNextRequestProgressState(!waiting)
        if (!waiting) ticker?.dispose()
      }
  }

  private fun listenForSms() {
    if (smsReceiver != null) return
    val receiver = SmsReceiver()
    receiver.smsBroadcastReceiverListener = object : SmsReceiver.SmsReceiverCallback {
      override fun onConsentIntent(data: Intent?) {
        val activity = context
        if (data != null && activity is Activity) activity.startActivityForResult(data, SMS_CONSENT_REQUEST)
      }

      override fun onTimeout() = Unit
    }
    val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
    if (Build.VERSION.SDK_INT >= 33) {
      context.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
    }
    smsReceiver = receiver
    SmsRetriever.getClient(context).startSmsUserConsent(null)
  }

  private fun stopListeningForSms() {
    smsReceiver?.let { context.unregisterReceiver(it) }
    smsReceiver = null
  }

  /** The text of the SMS the user let the app read: its four-digit code is typed and checked. */
  override fun showError(message: String) {
    val code = smsCodeRegex.find(message)?.value ?: return
    view.setConfirmationCode(code)
    checkCode(code)
  }

  /** Logs in with the code; a wrong code blinks the error and offers a new request. */
  private fun checkCode(code: String) {
    if (code.length != 4 || isCodeValid) return
    view.setCodeInputButtonsState(false)
    view.setCommonLoadProgress(true, AuthView.ProgressBarMode.NEXT_REQUEST)
    @Suppress("UNCHECKED_CAST")
    request = (authProvider.loginRemote(phone, code, null, null, false) as Single<Boolean>)
      // the session with the stored login: the push token reaches the server
      .flatMap { authProvider.loadSession() as Single<*> }
      .flatMap { clientInfoProvider.loadClientInfo() }
      // the session's payment gate owner, which the start's profile load (run before the token) could not store
      .doOnSuccess { applicationProvider.savePaymentGateOwner(clientInfoProvider.getClientInfo()?.paymentGateOwnerId) }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { view.setCommonLoadProgress(false) }
      .subscribe({ showProfileInput() }, { error ->
        view.setCodeInputButtonsState(true)
        view.setConfirmationCode(null)
        when (error) {
          is AuthCodeTimer.AuthCode117Exception -> view.setCodeErrorState(true, !authProvider.isStored)
          is AuthCodeTimer.AuthCode121Exception -> view.showInfo(context.getString(R.string.activity_end_auth_error))
          else -> {
            loggingProvider.logException(error)
            view.showInfo(context.getString(R.string.dialog_network_error_msg))
          }
        }
      })
  }

  /** The profile step, once signed in: the name and e-mail the user's own client keeps, whichever account is chosen. */
  private fun showProfileInput() {
    ticker?.dispose()
    stopListeningForSms()
    val client = clientInfoProvider.getDefaultClient()
    name = client?.name?.takeIf { it.isNotEmpty() } ?: name
    mail = client?.email.orEmpty()
    view.showProfileNameInput(name, true) { name = it }
    view.showProfilePhoneInput(phone, EditorInfo.IME_ACTION_NEXT, authProvider.deviceId.orEmpty()) { }
    view.showProfileMailInput(mail, true) { mail = it }
    view.showBirthdayInput(null, false) { }
    view.setRatingText(null)
    view.showDefaultProfileImage()
    view.showProfileDrawable(BitmapUtils.getDrawable(R.drawable.ic_profile_default), true) { pickImage() }
    view.setupUpdateProfileButton(R.string.auth_view_update_profile_button, true) { updateProfile() }
    showState(AuthView.DisplayState.PROFILE)
  }

  private fun updateProfile() {
    view.setProfileUpdateProgressState(true)
    profileUpdate = clientInfoProvider.updateClientInfo(name, mail, null, null, null, null)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally {
        profileUpdate = null
        view.setProfileUpdateProgressState(false)
      }
      .subscribe({ profileUpdate = null; AuthStorage.saveName(name); backAction?.call() }, { error ->
        loggingProvider.logException(error)
        view.showInfo(context.getString(R.string.dialog_network_error_msg))
      })
  }

  private fun pickImage() {
    val activity = context
    if (activity is Activity) {
      activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST)
    }
  }

  override fun detachView() {
    request?.dispose()
    profileUpdate?.dispose()
    ticker?.dispose()
    disposables.clear()
    stopListeningForSms()
  }

  override fun analytics(): AnalyticsManager = analyticsProvider

  override fun getImageUri(): Uri? = imageUri

  /** A request (code or log-in) is running. */
  override fun isCodeValid(): Boolean = request?.isDisposed == false

  /** The profile is being saved. */
  override fun isProfileUpdated(): Boolean = profileUpdate != null

  override fun isNextRequestAllowed(): Boolean = !authProvider.isStored

  override fun showProfileImage(bitmap: Bitmap) {
    view.showBitmap(bitmap) { pickImage() }
  }

  override fun showImage(uri: Uri) {
    try {
      context.contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream)?.let { showProfileImage(it) }
      }
    } catch (e: Exception) {
      loggingProvider.logException(e)
    }
  }

  override fun setImageUri(uri: Uri) {
    val found = contentUriRegex.find(uri.toString())?.value
    imageUri = if (found != null) Uri.parse(found) else uri
    showImage(imageUri!!)
  }

  /** The screen goes to the background: the countdown stops until onCodeSent runs it again. */
  override fun clearImage() {
    ticker?.dispose()
  }

  override fun hideCodeInput() {
    view.hideInputKeyboard()
  }

  override fun setButtonsEnabled(enabled: Boolean) {
    view.setCodeInputButtonsState(enabled)
  }

  override fun setupTopBar(topBarView: TopBarView, backAction: Action) {
    this.topBarView = topBarView
    this.backAction = backAction
    view.showTopBar(topBarView, R.string.activity_auth_title_before, !startMode, backAction)
  }

  /** The start mode (the app opened on log-in) has no back arrow. */
  override fun setLoading(enable: Boolean) {
    startMode = enable
    topBarView?.let { view.showTopBar(it, 0, !enable, backAction) }
  }

  /** Cancels the running request. */
  override fun hideProgress() {
    request?.dispose()
    view.setStartAuthProgressState(false)
    view.setCommonLoadProgress(false)
  }

  /** Back from the code step, once a new code may be asked for: the phone can be changed. */
  override fun onResumeView() {
    ticker?.dispose()
    stopListeningForSms()
    showState(AuthView.DisplayState.INPUT_INFO)
  }

  /** Back from the code step while the timer runs: the step stays, with the time left. */
  override fun onStopView() {
    view.showInfo(context.getString(R.string.auth_view_next_code_request_time, authProvider.storedSession))
  }

  /** Leaving the screen: the countdown and the SMS listening stop. */
  override fun showCodeInput() {
    ticker?.dispose()
    stopListeningForSms()
  }

  /** Leaving the screen: the running request is dropped. */
  override fun onStartAuth() {
    request?.dispose()
  }

  /** The server refuses to send more codes for now: the user may write to the company. */
  override fun showDialog(activity: AppCompatActivity) {
    ConfirmDialog.AlertDialogBuilder(activity)
      .setMessage(R.string.activity_auth_too_frequent_sms_error)
      .setPositiveButton(R.string.auth_view_contact_company_button) { onContactClick() }
      .setNegativeButton(R.string.validate_close)
      .show(ConfirmDialog.AlertDialogBuilder.getDefaultTag())
  }

  override fun showLoading() {
    view.setCommonLoadProgress(true, AuthView.ProgressBarMode.CLIENT_INFO)
  }

  override fun hideLoading() {
    view.setCommonLoadProgress(false)
  }

  override fun showData(data: Any?) {
    view.showInfo(data.toString())
  }

  companion object {
    const val PICK_IMAGE_REQUEST = 845
    const val SMS_CONSENT_REQUEST = 848
  }
}
