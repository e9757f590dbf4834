/*
 * Base activity that asks for runtime permissions through RxPermissions and explains denials in a
 * styled Snackbar anchored on rootLayout. createPermissionSingle asks for location plus
 * notifications on Android 13 and newer, or location plus storage below that, and routes each
 * result to a message. The message wording depends on whether the system would still show a
 * rationale. createLocationPermissionObservable and requestContactsPermission reduce their streams
 * to the last result. showSnackbar dismisses the previous Snackbar first, so at most one is shown
 * at a time. permissionManager is created in onCreate, so every request needs onCreate to have
 * run.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import ru.zenrenix.taxophone.R;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionsActivity extends MenuActivity {
    /**
     * Assigned by subclasses; while it is null, every message here does nothing, because
     * showSnackbar returns on a null view.
     */
    protected ConstraintLayout rootLayout;
    protected Snackbar snackbar;

    private RxPermissions permissionManager;

    /**
     * The storage pair is asked for only below Android 13, and notifications only from Android 13
     * on; each permission is emitted as its own result.
     */
    private Observable createPermissionsRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return this.permissionManager.requestEach(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS);
        } else {
            return this.permissionManager.requestEach(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Other permission names pass through without a message.
     */
    private void onLocationPermissionResult(Permission result) {
        if (result.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || result.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {

            this.showLocationPermissionMessage(result);
        }
    }

    private void onPermissionResult(Permission result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (result.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || result.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                this.showLocationPermissionMessage(result);
            } else if (result.name.equals(Manifest.permission.POST_NOTIFICATIONS)) {

                this.showNotificationPermissionMessage(result);
            }
        } else {
            if (result.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || result.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                this.showLocationPermissionMessage(result);
            } else if (result.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || result.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                this.showStoragePermissionMessage(result);
            }
        }
    }

    private void onSnackbarAction(View view) {
        this.snackbar.dismiss();
    }

    /**
     * A rationale flag that is still true means a plain denial; false after a denial means the
     * user chose not to be asked again, which selects the second message.
     */
    private void onContactsPermissionResult(boolean isGranted) {
        if (!isGranted) {
            String message;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {

                message = this.getString(R.string.activity_permissions_contacts_denied, this.getString(R.string.app_name));
            } else {

                message = this.getString(R.string.activity_permissions_contacts_never_ask_again, this.getString(R.string.app_name));
            }

            this.showSnackbar(this.rootLayout, message, true);
        }
    }

    /**
     * Each location result shows its message through doOnNext, but the subscriber gets only the
     * last one. When both are denied, the second Snackbar replaces the first.
     */
    protected Maybe createLocationPermissionObservable() {
        return this.permissionManager.requestEach(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                .doOnNext(this::onLocationPermissionResult)
                .lastElement();
    }

    protected Observable createPermissionSingle() {
        return createPermissionsRequest().doOnNext(result -> this.onPermissionResult((Permission) result));
    }

    /**
     * Granted results show nothing; the rationale flag chooses between the denied text and the
     * never-ask-again text, both filled with the app name.
     */
    protected void showLocationPermissionMessage(Permission permissionResult) {
        if (permissionResult.granted) {

            return;
        }

        String message;

        if (permissionResult.shouldShowRequestPermissionRationale) {

            message = this.getString(R.string.activity_permissions_location_denied, this.getString(R.string.app_name));
        } else {

            message = this.getString(R.string.activity_permissions_location_never_ask_again, this.getString(R.string.app_name));
        }

        this.showSnackbar(this.rootLayout, message, true);
    }

    protected void showNotificationPermissionMessage(Permission permissionResult) {
        if (permissionResult.granted) {

            return;
        }

        String message;

        if (permissionResult.shouldShowRequestPermissionRationale) {

            message = this.getString(R.string.activity_permissions_notification_denied, this.getString(R.string.app_name));
        } else {

            message = this.getString(R.string.activity_permissions_notification_never_ask_again, this.getString(R.string.app_name));
        }

        this.showSnackbar(this.rootLayout, message, true);
    }

    protected void showStoragePermissionMessage(Permission permissionResult) {
        if (permissionResult.granted) {

            return;
        }

        String message;

        if (permissionResult.shouldShowRequestPermissionRationale) {

            message = this.getString(R.string.activity_permissions_storage_denied, this.getString(R.string.app_name));
        } else {

            message = this.getString(R.string.activity_permissions_storage_never_ask_again, this.getString(R.string.app_name));
        }

        this.showSnackbar(this.rootLayout, message, true);
    }

    /**
     * request, unlike requestEach, emits one combined Boolean, which is true only if the
     * permission was granted.
     */
    public Maybe requestContactsPermission() {
        return this.permissionManager.request(Manifest.permission.READ_CONTACTS)
                .doOnNext(this::onContactsPermissionResult)
                .lastElement();
    }

    public void showErrorMessage(@StringRes int resId) {
        if (this.rootLayout != null) {

            this.showMessageView(this.rootLayout, resId, false);
        }
    }

    protected void showMessageView(View rootView, @StringRes int resId, boolean shouldAutoDismiss) {
        // A resource id of 0 is treated as no message.
        if (resId == 0 || rootView == null) {

            return;
        }

        final String message = this.getString(resId);

        this.showSnackbar(rootView, message, shouldAutoDismiss);
    }

    protected void showSnackbar(View rootView, String message, boolean shouldAutoDismiss) {
        if (message == null || message.isEmpty() || rootView == null) {

            return;
        }

        if (this.snackbar != null) {

            this.snackbar.dismiss();
            this.snackbar = null;
        }

        // A true flag starts as LENGTH_LONG and is then set to exactly 4000 ms; false gives
        // LENGTH_SHORT.
        this.snackbar = Snackbar.make(rootView, message, (shouldAutoDismiss) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);

        if (shouldAutoDismiss) {

            this.snackbar.setDuration(4000);
        }

        // The action button just dismisses the Snackbar through onSnackbarAction.
        this.snackbar.setAction(R.string.app_error_dialog_btn, this::onSnackbarAction);
        this.snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.accent));

        final View snackbarView = this.snackbar.getView();
        snackbarView.setBackgroundColor(Color.BLACK);

        final TextView snackbarTextView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        // Allows up to seven lines so long permission explanations aren't cut to the default.
        snackbarTextView.setMaxLines(7);
        snackbarTextView.setTextColor(Color.WHITE);

        this.snackbar.show();
    }

    public void showMessage(String message) {
        if (this.rootLayout != null) {

            this.showSnackbar(this.rootLayout, message, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // RxPermissions is built from this activity here; calling the request methods before this
        // point fails on the null field.
        this.permissionManager = new RxPermissions(this);
    }
}
