/*
 * Downloads an agreement PDF to the device's Downloads and shows an agreement image on the screen
 * it is attached to. loadAgreementImage fetches a bitmap on the io scheduler and shows it, wiring
 * the share button to downloadAgreement. downloadAgreement writes through MediaStore on API 29 and
 * above, and straight into the public Downloads folder below that, asking for
 * WRITE_EXTERNAL_STORAGE first if it is missing and retrying once it is granted. Every
 * subscription goes into one CompositeDisposable, which onDestroy disposes while also stopping the
 * order provider's routine.
 */
package agreement

import analytics.AnalyticsManager
import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.order.OrderProvider
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import app.logging.Logger2
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import javax.inject.Inject

class AgreementPresenter2(private val context: Context) : AgreementPresenter {
    /**
     * Set by attachView; any method that touches the screen before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: AgreementScreen

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var loggingProvider: Logger2

    @Inject
    lateinit var orderProvider: OrderProvider

    /**
     * Collects the image load, permission and copy subscriptions so onDestroy can cancel all of
     * them at once.
     */
    private val disposables = CompositeDisposable()

    init {
        // Runs in the constructor, so the three @Inject fields are filled before any other method
        // can read them.
        injectDependencies()
    }

    fun bindView(view: AgreementScreen) {
        this.view = view
    }

    override fun attachView(view: AgreementScreen) {
        bindView(view)
    }

    override fun getAnalytics(): AnalyticsManager {
        return analyticsProvider
    }

    override fun onDestroy() {
        // Pending results are dropped, so no callback reaches the view after destroy; anything
        // added to a disposed CompositeDisposable is disposed at once.
        disposables.dispose()
        orderProvider.stopRoutine()
    }

    fun injectDependencies() {
        TaxophoneApplication.instance().appComponent.injectAgreementPresenter(this)
    }

    fun downloadAgreement() {
        val agreementUrl = orderProvider.getFileURI()
        // MediaStore.Downloads and RELATIVE_PATH exist from API 29; below that the file is written
        // directly into the public Downloads folder, which needs the write permission.
        if (Build.VERSION.SDK_INT >= 29) {
            saveAgreementToMediaStore(context, agreementUrl, "agreement.pdf")
        } else {
            saveAgreementToDownloads(agreementUrl, "agreement.pdf")
        }
    }

    private fun showDownloadError(e: Throwable) {
        // Hides the spinner, since this handles both image load and file download failures.
        view.setProgressVisible(false)
        val errorMessage = context.getString(R.string.download_agreement_error)
        view.showErrorSnackbar(errorMessage, null, null)
        loggingProvider.logException(e)
    }

    private fun showAgreementImage(bitmap: Bitmap) {
        // The share button re-runs downloadAgreement, so each tap saves the PDF again.
        view.setupShareButton(createRetryCallback())
        view.setProgressVisible(false)
        view.showBitmap(bitmap)
    }

    private fun showImagePermissionError(e: Throwable) {
        loggingProvider.logException(e)
        val errorMessage = context.getString(
            R.string.image_viewer_permission_error_msg
        )
        view.showErrorSnackbar(errorMessage, null, null)
    }

    private fun onPermissionGranted(result: Permission) {
        // Only a grant of the write permission restarts the download; downloadAgreement then finds
        // the permission held and goes on to copy.
        if (result.name == Manifest.permission.WRITE_EXTERNAL_STORAGE && result.granted) {
            downloadAgreement()
        }
    }

    private fun showPermissionDenied(result: Permission) {
        // Grants are handled in onPermissionGranted, so only denials produce a message here.
        if (result.granted) return
        // True when the user denied but can still be asked again; false after a permanent refusal,
        // which picks the rejected message.
        val errorMessage = if (result.shouldShowRequestPermissionRationale) {
            context.getString(R.string.image_viewer_permission_forbidden_msg)
        } else {
            context.getString(R.string.image_viewer_permission_rejected_msg)
        }
        view.showErrorSnackbar(errorMessage, null, null)
    }

    private fun requestStoragePermission() {
        // The presenter must be built with an AppCompatActivity as its context, because
        // RxPermissions needs one and the cast throws otherwise.
        val activity = context as AppCompatActivity
        val disposable = createPermissionRequest(activity)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onPermissionGranted(it) },
                { showImagePermissionError(it) }
            )
        disposables.add(disposable)
    }

    private fun createPermissionRequest(
        activity: AppCompatActivity
    ): Maybe<Permission> {
        // requestEach emits one Permission per requested name; doOnNext shows any denial message,
        // then lastElement keeps only the final result, so onPermissionGranted runs at most once.
        // If nothing is emitted, the Maybe completes and neither callback runs.
        return RxPermissions(activity)
            .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .doOnNext { result ->
                if (result.name == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    showPermissionDenied(result)
                }
            }
            .lastElement()
    }

    private fun createRetryCallback(): () -> Unit {
        return { downloadAgreement() }
    }

    override fun loadAgreementImage() {
        // The spinner stays on until showAgreementImage or showDownloadError hides it.
        view.setProgressVisible(true)
        val disposable = orderProvider
            .getGeoStream()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { showAgreementImage(it) },
                { showDownloadError(it) }
            )
        disposables.add(disposable)
    }

    private fun hasStoragePermission(): Boolean {
        // API 29 and above always count as permitted, matching the MediaStore branch of
        // downloadAgreement; for example, SDK 28 without the grant returns false and leads to a
        // permission request.
        return Build.VERSION.SDK_INT >= 29 ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun saveAgreementToDownloads(url: String, fileName: String) {
        if (!hasStoragePermission()) {
            // The download restarts from onPermissionGranted once the user grants access.
            requestStoragePermission()
            return
        }

        val downloadDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        )
        val dstFile = File(downloadDir, fileName)
        // An existing file with the same name is overwritten.
        copyInBackground {
            // Runs as the copyInBackground action on the io scheduler, so the blocking network
            // read stays off the main thread; use closes both streams even when the copy throws.
            val input = URL(url).openStream()
            input.use {
                FileOutputStream(dstFile).use { outputStream ->
                    it.copyTo(outputStream)
                }
            }
        }
    }

    /**
     * Network and file I/O run on the io scheduler; a failure goes to showDownloadError. The
     * message is shown after a successful copy, with an action that opens a picker for the saved
     * file.
     */
    private fun copyInBackground(copy: () -> Unit) {
        val disposable = Completable.fromAction(copy)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val message = context.getString(R.string.download_agreement_share_msg)
                    val actionTitle = context.getString(R.string.download_agreement_open_title)
                    val action = {
                        launchFilePicker()
                    }
                    view.showErrorSnackbar(message, actionTitle, action)
                },
                { showDownloadError(it) }
            )
        disposables.add(disposable)
    }

    private fun saveAgreementToMediaStore(
        context: Context,
        url: String,
        fileName: String
    ) {
        val values = ContentValues().apply {
            // These three columns put the new row in the Downloads collection under the given name
            // as a PDF.
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }

        val resolver = context.contentResolver
        // insert returns null when the row cannot be created; then nothing is copied and the
        // download error is shown instead.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return showDownloadError(IllegalStateException("MediaStore insert returned null"))

        // openOutputStream may return null; the !! then throws inside the action, and that error
        // reaches showDownloadError like any other copy failure.
        copyInBackground {
            val input = URL(url).openStream()
            input.use { stream ->
                resolver.openOutputStream(uri).use { outputStream ->
                    stream.copyTo(outputStream!!)
                }
            }
        }
    }

    private fun launchFilePicker() {
        // Reached from the snackbar action after a successful copy; the picker is limited to the
        // application/pdf type.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val uri = Uri.parse(Environment.DIRECTORY_DOWNLOADS)
        intent.setDataAndType(uri, "application/pdf")
        context.startActivity(intent)
    }
}
