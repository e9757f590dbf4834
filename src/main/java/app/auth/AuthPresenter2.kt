package app.auth

import android.Manifest
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import app.format.PhoneUtils
import app.format.UrlOpener
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo
import dialogs.AuthProvider
import dialogs.TooFrequentErrorDialog

class AuthPresenter2 : MvpBasePresenter<AuthContract2.View>() {

  // A standalone four-digit number
  private val smsCodeRegex by lazy { Regex("(?<=\\s|^)\\d{4}(?=\\s|$)") }

  // A content:// URI that is not at the start of the text
  private val contentUriRegex by lazy { Regex("(?<!^)(content://\\D+\\d+/)") }

  private val authProvider by lazy { AuthProvider() }

  /**
   * Any failure during reauth clears the stored user data before the phone error is shown, so no
   * partial profile is kept.
   */
  private fun onPermissionProcessSuccess(permission: Permission) {
    try {
      // The grant result for READ_PHONE_STATE is passed through. Reauth runs whether or not the
      // permission was granted.
      reauth(null, false, false, permission.granted)
    } catch (e: Throwable) {
      PUserDataProvider.reset()
      logger.logException(e)
      logger.logDiagnostic("Auth", "Reset PUserDataProvider.profile")
      view.showPhoneError()
    }
  }

  /**
   * A failed permission request is only logged. The view is left unchanged.
   */
  private fun onPermissionProcessFailure(throwable: Throwable) {
    logger.logException(throwable)
  }

  private fun checkVtmCompanyValid() =
    bradaDexProvider.getEmailFor(garlaVexProvider.getSelectedInfo()).isNullOrEmpty().not()

  // Writes to the company by e-mail when it has one, otherwise opens its link
  private fun contactListenerFor(dialog: TooFrequentErrorDialog) = object : TooFrequentErrorDialog.Listener {
    override fun onCloseClick() {
      dialog.dismiss()
    }

    // A company with a non-empty e-mail is always mailed. The website is used only otherwise, and
    // a null website makes the click do nothing.
    override fun onContactClick() {
      if (checkVtmCompanyValid()) {
        val email = bradaDexProvider.getEmailFor(garlaVexProvider.getSelectedInfo())
        PhoneUtils.openUri(context, "mailto:$email")
      } else {
        val info: VtmInfo = garlaVexProvider.getSelectedInfo()
        val url = bradaDexProvider.getWebsiteFor(info)
        if (url != null) {
          UrlOpener.open(context, url)
        }
      }
    }
  }

  override fun attachView(view: AuthContract2.View) {
    super.attachView(view)
    prefsProvider.checkOfflineData()

    // The permission request and reauth happen only when the build has a taxi company. Otherwise
    // the user picks a company first.
    if (AppBuild.get().bradaDex != Authorization.EMPTY_TAXI_COMPANY) {
      RxPermissions(view.activity())
        .requestEach(Manifest.permission.READ_PHONE_STATE)
        .subscribe(this::onPermissionProcessSuccess, this::onPermissionProcessFailure)
    } else
      view.showCompanyChoice()
  }
}
