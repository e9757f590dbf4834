/*
 * Lets the user pick a phone number for an order, either another number or a family member's, and
 * enter a passenger name for it. initView inflates the layout and attaches a mask-based phone
 * input controller; its callback switches the helper and error text and stores normalizedPhone.
 * bindData runs only while the view is shown: it wires the buttons, restores the phone and the
 * name from the source chosen by workMode, and rebuilds the family member rows. Name edits reach
 * the order through a TextWatcher that is added on attach and removed on detach. Callers should
 * call setWorkMode and setUpdatedOrder before bindData or refreshFields, since both read them.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import clientinfo.ClientInfoManager;
import app.logging.Logger2;
import app.order.OrderProvider;
import colors.ColorResolver;
import base.BaseView;
import app.ui.employee.CheckableEmployeeItemView;

import auth.AuthManager;

import mask.api.PhoneInputCallback;
import mask.api.PhoneSlotFactory;
import parse.PhoneSlotParser;
import phone.mask.DefaultPhoneSlots;
import phone.mask.PhoneSlot;
import mask.watcher.PhoneInputController;
import mask.watcher.PhoneInputState;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;

public class PhoneToDialView extends BaseView {
    private TextView titleView;
    private TextInputEditText otherNumberInput;
    private TextInputLayout otherNumberLayout;
    private ImageButton clearPhoneButton;
    private ImageButton chooseContactsButton;
    private TextInputEditText otherNameInput;
    private TextInputLayout otherNameLayout;
    private ImageButton clearNameButton;
    private TextView familyMembersTitle;
    private LinearLayout familyMembersContainer;
    private Group familyMembersGroup;
    /**
     * Chooses where reads and writes go: UNCREATED_ORDER uses OrderProvider, CREATED_ORDER uses
     * updatedOrder. Any other mode turns the update and clear paths into no-ops for the order, and
     * restorePassengerName returns early.
     */
    private MenuCommentView.CommentMode workMode = MenuCommentView.CommentMode.UNCREATED_ORDER;
    private OnDoneActionListener listener;
    private UpdatedOrder updatedOrder;
    /**
     * Written by the phone controller callback from transformKey of the trimmed input. Stays null
     * until the first callback, so rows built earlier start unchecked.
     */
    private String normalizedPhone;
    /**
     * Mirrors the name field through nameChangeWatcher and is pushed into the order by
     * updatePassengerName.
     */
    private String passengerName;
    /**
     * Created once in initView and added or removed on window attach and detach, so repeated
     * attaches do not stack listeners.
     */
    private TextWatcher nameChangeWatcher;
    /**
     * Holds the contacts permission subscription so that it can be disposed after the view is
     * detached.
     */
    private Disposable disposable;
    /**
     * Kept in step with the children of familyMembersContainer; updateFamilyMembers clears both
     * together before refilling.
     */
    private final List<CheckableEmployeeItemView> employeeViews = new ArrayList<>();

    public PhoneToDialView(Context context) {
        super(context);
        initView();
    }

    public PhoneToDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Acts only when the host is MainActivity; ADJUST_NOTHING keeps the window from moving when
     * the keyboard opens. restoreInputMode later sets ADJUST_PAN, not whatever mode was set
     * before.
     */
    private void disableInputAdjust() {
        Context context = getContext();
        if (context instanceof MainActivity) {
            Window window = ((AppCompatActivity) context).getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    private void restoreInputMode() {
        Context context = getContext();
        if (context instanceof MainActivity) {
            Window window = ((AppCompatActivity) context).getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Fills the field with the stored prefix, for example "+7 (999)" becomes "+7 (". A stored
     * value with no "(" is set whole, and a null stored value leaves the current text untouched.
     */
    private void showDefaultPhone() {
        if (otherNumberInput != null) {
            String storedFor = AuthManager.getInstance().getStoredFor();
            if (storedFor != null) {
                // keep only the prefix up to the opening parenthesis
                String defaultPhone = storedFor.replaceAll("\\(.*", "\\(");
                if (otherNumberInput != null) {
                    otherNumberInput.setText(defaultPhone);
                    otherNumberInput.setHintTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
            }
        }
    }

    /**
     * The controller formats every edit and drives the validation callback. Moving the caret to
     * the end lets typing continue after the prefilled prefix.
     */
    private void setupPhoneInput() {
        PhoneInputController controller = createPhoneFormatter();
        controller.attachTo(otherNumberInput);
        if (otherNumberInput.getText() != null) {
            otherNumberInput.setSelection(otherNumberInput.getText().length());
        }
    }

    private void setupNameEditorAction() {
        otherNameInput.setOnEditorActionListener((textView, actionId, event) -> onNameEditorAction(textView, actionId, event));
    }

    private void setupNumberEditorAction() {
        otherNumberInput.setOnEditorActionListener((textView, actionId, event) -> onNumberEditorAction(textView, actionId, event));
    }

    /**
     * False when no client info is loaded or the client is an entity type; otherwise the client
     * info decides.
     */
    private boolean isFamilyAccount() {
        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        ClientInfo clientInfo = clientInfoManager.getClientInfo();
        if (clientInfo == null) {
            return false;
        }
        if (clientInfo.isEntityClientType()) {
            return false;
        }
        return clientInfo.isFamilyAccountForSuperUser();
    }

    /**
     * Acts like a radio group: the clicked row is checked and every other row is unchecked. Each
     * row is rebound so that it redraws. The employee's phone and name are then copied into the
     * inputs; while the view is attached, the name change also runs nameChangeWatcher, which
     * updates the order.
     */
    private void selectEmployee(CheckableEmployeeItemView employeeView, ClientInfo.Employee employee) {
        if (employee == null || employeeView == null) {
            return;
        }
        employeeView.setChecked(true);
        employeeView.bindData();

        if (this.employeeViews != null && !this.employeeViews.isEmpty()) {
            for (CheckableEmployeeItemView view : this.employeeViews) {
                if (view != employeeView) {
                    view.setChecked(false);
                    view.bindData();
                }
            }
        }
        fillFromEmployee(employee);
    }

    /**
     * Used by clearPhone so that no family member stays highlighted once the phone is reset.
     */
    private void uncheckAllEmployees() {
        if (this.employeeViews != null && !this.employeeViews.isEmpty()) {
            for (CheckableEmployeeItemView view : this.employeeViews) {
                view.setChecked(false);
                view.bindData();
            }
        }
    }

    /**
     * Writes the current passengerName, which may be null or empty, into the target of the current
     * mode. It does nothing when that target is missing.
     */
    private void updatePassengerName() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
            if (uncreatedOrder == null) {
                return;
            }
            uncreatedOrder.setPassengerName(this.passengerName);
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            if (updatedOrder == null) {
                return;
            }
            updatedOrder.setPassenger(this.passengerName);
        }
    }

    /**
     * Null employees are ignored so that the fields keep their text.
     */
    private void fillFromEmployee(ClientInfo.Employee employee) {
        if (employee != null) {
            otherNumberInput.setText(employee.getPhone());
            otherNameInput.setText(employee.getName());
        }
    }

    /**
     * Leaves the checks as they are while no phone is known. Otherwise each row is checked when
     * its phone equals normalizedPhone, ignoring case, so two rows with the same phone would both
     * be checked.
     */
    private void refreshEmployeeSelection() {
        if (normalizedPhone == null || normalizedPhone.isEmpty()) {
            return;
        }
        if (employeeViews == null || employeeViews.isEmpty()) {
            return;
        }

        for (CheckableEmployeeItemView employeeView : employeeViews) {
            employeeView.setChecked(employeeView.getPhone().equalsIgnoreCase(this.normalizedPhone));
            employeeView.bindData();
        }
    }

    /**
     * Sets the initial icon, then re-tints it on every focus change of the phone field through
     * updateContactsIcon.
     */
    private void setupContactsButton(EditText phoneInput, ImageButton phoneButton) {
        if (phoneInput == null || phoneButton == null) {
            return;
        }
        phoneButton.setImageResource(R.drawable.ic_contacts_phone);
        phoneInput.setOnFocusChangeListener((updatedView, hasFocus) -> updateContactsIcon(phoneButton, updatedView, hasFocus));
    }

    /**
     * Clears the error first because TextInputLayout shows the error in place of the helper text.
     */
    private void showValidNumberHint() {
        Context context = getContext();
        if (otherNumberLayout != null) {
            otherNumberLayout.setErrorEnabled(false);
            otherNumberLayout.setError(null);
            otherNumberLayout.setHelperTextEnabled(true);
            otherNumberLayout.setHelperText(context.getString(R.string.phone_to_dial_number_correct_hint));
            otherNumberLayout.setHelperTextColor(ColorResolver.getColorStateList(context, R.color.secondary_accent_color));
        }
    }

    /**
     * Shown when the typed text equals the stored prefix exactly, which means nothing was added
     * after it.
     */
    private void showEmptyNumberHint() {
        Context context = getContext();
        if (otherNumberLayout != null) {
            otherNumberLayout.setHelperTextEnabled(true);
            otherNumberLayout.setHelperText(context.getString(R.string.phone_to_dial_empty_hint));
            otherNumberLayout.setHelperTextColor(ColorResolver.getColorStateList(context, R.color.secondary_accent_color));
        }
    }

    /**
     * Hides the helper and shows an error string formatted with the int that getStoredInt returns
     * for the raw typed phone.
     */
    private void showInvalidNumberError(String rawPhone) {
        Context context = getContext();
        if (otherNumberLayout != null) {
            otherNumberLayout.setHelperTextEnabled(false);
            otherNumberLayout.setHelperText(null);
            otherNumberLayout.setErrorEnabled(true);

            AuthManager authManager = AuthManager.getInstance();
            int storedInt = authManager.getStoredInt(rawPhone);
            String error = context.getString(R.string.phone_to_dial_error_hint, storedInt);

            otherNumberLayout.setError(error);
        }
    }

    /**
     * In UNCREATED_ORDER mode the name is cleared through OrderProvider rather than through the
     * uncreated order object. While attached, setting the text to null runs the watcher, which
     * writes an empty name to the order before passengerName is reset to null here.
     */
    private void clearPassengerName() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            OrderProvider.getInstance().setPassengerName(null);
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setPassenger(null);
            }
        }
        otherNameInput.setText(null);
        passengerName = null;
    }

    private void clearPhone() {
        // The session phone is cleared in UNCREATED_ORDER mode. In CREATED_ORDER mode
        // updatedOrder is cleared instead.
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            OrderProvider.getInstance().setPhoneToDial(null);
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                updatedOrder.setPhoneToDial(null);
            }
        }

        // showDefaultPhone refills the prefix instead of emptying the field; with no stored prefix
        // the old text stays.
        if (otherNumberInput != null) {
            showDefaultPhone();
        }

        otherNameInput.setText(null);
        passengerName = null;
        // Pushes the null name into the current mode's order after the field was cleared.
        updatePassengerName();
        uncheckAllEmployees();
    }

    /**
     * Each employee must have a non-null phone because it is compared directly. A null
     * normalizedPhone makes equalsIgnoreCase false, so no row starts checked.
     */
    private void addEmployeeViews(List<ClientInfo.Employee> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (ClientInfo.Employee employee : list) {
            CheckableEmployeeItemView employeeView = new CheckableEmployeeItemView(getContext());
            employeeView.setEmployee(employee);
            employeeView.setChecked(employee.getPhone().equalsIgnoreCase(this.normalizedPhone));
            employeeView.setOnClickListener(view -> onEmployeeClicked(employeeView, employee, view));
            familyMembersContainer.addView(employeeView);
            employeeViews.add(employeeView);
        }
    }

    /**
     * Inflation must come before bindViews because the lookups need the inflated children. The
     * watcher is only created here and is attached later in onAttachedToWindow.
     */
    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_phone_to_dial_view, this, true);
        bindViews();
        setupOtherNameLayout();
        setupPhoneInput();
        setupNumberEditorAction();
        setupNameEditorAction();
        setupClearNameButton();
        if (nameChangeWatcher == null) {
            nameChangeWatcher = getNameChangeWatcher();
        }
    }

    /**
     * In UNCREATED_ORDER mode it returns the order's phone, which may be null. In CREATED_ORDER
     * mode it returns "" when the phone is missing or equals the stored login, so the user's own
     * login is never shown as the callback number. Otherwise it returns "".
     */
    private String getCallBackPhone() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                return uncreatedOrder.getPhoneToDial();
            }
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                AuthManager authManager = AuthManager.getInstance();
                String storedPhone = authManager.getStoredLogin();

                if (updatedOrder.getPhoneToDial() == null || updatedOrder.getPhoneToDial().equals(storedPhone)) {
                    return "";
                }

                return updatedOrder.getPhoneToDial();
            }
        }
        return "";
    }

    /**
     * An empty employee list is turned into null, so callers only need to test for null; a null
     * list also comes back as null.
     */
    private List<ClientInfo.Employee> getEmployeeList() {
        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        ClientInfo clientInfo = clientInfoManager.getClientInfo();
        if (clientInfo == null) {
            return null;
        }
        List<ClientInfo.Employee> employees = clientInfo.getEmployees();
        if (employees != null && employees.isEmpty()) {
            return null;
        }
        return employees;
    }

    /**
     * Each keystroke updates passengerName and the order immediately. The clear button is shown
     * only while the name is non-empty.
     */
    private TextWatcher getNameChangeWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passengerName = s.toString();
                updatePassengerName();
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearNameButton.setVisibility(TextUtils.isEmpty(passengerName) ? View.GONE : View.VISIBLE);
            }
        };
    }

    /**
     * Reads only the uncreated order; CREATED_ORDER mode uses getPassengerNameForCreatedOrder
     * instead.
     */
    private String getPassengerName() {
        UncreatedOrder uncreatedOrder = OrderProvider.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            return uncreatedOrder.getPassengerName();
        }
        return null;
    }

    private String getPassengerNameForCreatedOrder() {
        if (updatedOrder != null) {
            return updatedOrder.getPassenger();
        }
        return null;
    }

    /**
     * Builds the phone mask and the controller, then connects the validation callback that keeps
     * this view's state current.
     */
    private PhoneInputController createPhoneFormatter() {
        AuthManager authManager = AuthManager.getInstance();
        String deviceId = authManager.getDeviceId();
        PhoneSlot[] phoneSlots;
        if (deviceId == null) {
            phoneSlots = DefaultPhoneSlots.anySlot;
        } else {
            // The hash is replaced with the underscore before parsing, so the device id string can
            // be read by PhoneSlotParser as a mask. With no device id, DefaultPhoneSlots is used.
            deviceId = deviceId.replace(PhoneNumberFormatter.HASH, PhoneNumberFormatter.UNDERSCORE);
            phoneSlots = new PhoneSlotParser().parse(deviceId);
        }

        // The factory turns the parsed slots into the input mask that the controller applies while
        // the user types.
        PhoneSlotFactory phoneSlotFactory = PhoneSlotFactory.create(phoneSlots);
        PhoneInputController controller = new PhoneInputController(phoneSlotFactory);
        PhoneInputCallback callback = new PhoneInputCallback() {
            @Override
            public boolean onValidate(String old, String actual) {
                return false;
            }

            @Override
            public void onPhoneChanged(PhoneInputState phoneInputState, String phone) {
                String normalizedNumber = authManager.transformKey(phone.trim());
                String storedFor = authManager.getStoredFor();
                String actualDeviceId = authManager.getDeviceId();
                if (!TextUtils.isEmpty(phone) &&
                        !TextUtils.isEmpty(actualDeviceId)) {
                    if (phone.equals(storedFor)) {
                        showEmptyNumberHint();
                    } else if (authManager.isValidFor(normalizedNumber)) {
                        showValidNumberHint();
                    } else {
                        showInvalidNumberError(phone);
                    }
                }
                normalizedPhone = normalizedNumber;
                refreshEmployeeSelection();
            }
        };
        controller.setCallback(callback);
        return controller;
    }

    /**
     * Every view field comes from the inflated layout; later calls assume these ids exist.
     */
    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        otherNumberLayout = findViewById(R.id.other_number_layout);
        otherNumberInput = findViewById(R.id.other_number);

        clearPhoneButton = findViewById(R.id.clear_phone);
        chooseContactsButton = findViewById(R.id.choose_contacts_phone);

        otherNameLayout = findViewById(R.id.other_name_layout);
        otherNameInput = findViewById(R.id.other_name);

        clearNameButton = findViewById(R.id.clear_name);

        familyMembersTitle = findViewById(R.id.family_members_title);
        familyMembersContainer = findViewById(R.id.family_members);
        familyMembersGroup = findViewById(R.id.family_members_group);
    }

    /**
     * Rebuilds the rows on every call so that the list follows the current client info. The whole
     * group is hidden unless this is a family account with at least one employee.
     */
    private void updateFamilyMembers() {
        List<ClientInfo.Employee> employeeList = getEmployeeList();
        boolean isFamilyMembers = isFamilyAccount();
        if (isFamilyMembers && employeeList != null) {
            familyMembersGroup.setVisibility(VISIBLE);
            familyMembersTitle.setText(R.string.select_family_member_title);
            familyMembersContainer.removeAllViews();
            employeeViews.clear();
            addEmployeeViews(employeeList);
        } else {
            familyMembersGroup.setVisibility(GONE);
        }
    }

    /**
     * Focused uses the accent color, unfocused the disabled text color, both applied as a tint on
     * the same contacts icon.
     */
    private static void updateContactsIcon(ImageButton chooseContactsPhone, View view, boolean hasFocus) {
        @ColorRes int color = hasFocus ? R.color.accent : R.color.accent_button_disabled_text_color;
        Drawable drawable = BitmapUtils.tint(R.drawable.ic_contacts_phone, color);
        chooseContactsPhone.setImageDrawable(drawable);
    }

    private void onEmployeeClicked(CheckableEmployeeItemView employeeView, ClientInfo.Employee employee, View v) {
        selectEmployee(employeeView, employee);
    }

    private void onClearNameClicked(View v) {
        clearPassengerName();
    }

    /**
     * Disposes only a live subscription, so calling it twice or before any request is harmless.
     */
    private void disposeContactsRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * IME Done consumes the event and notifies the listener if one is set. Other actions return
     * false so that the default handling still runs.
     */
    private boolean onNameEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onDone();
            }
            return true;
        }
        return false;
    }

    /**
     * Behaves the same as the name field, so Done on either input ends editing the same way.
     */
    private boolean onNumberEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onDone();
            }
            return true;
        }
        return false;
    }

    private void onClearPhoneClicked(View v) {
        clearPhone();
    }

    private void onChooseContactsClicked(View v) {
        pickContact();
    }

    /**
     * Without permission it starts a request and returns; when the permission is granted, the
     * result handler calls pickContact again to open the picker. The picked contact is delivered
     * to the host activity with request code 422, not to this view.
     */
    private void pickContact() {
        if (!hasContactsPermission()) {
            new ContactsPermissionHelper().requestContactsPermission();
            return;
        }
        Context context = getContext();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        ((AppCompatActivity) context).startActivityForResult(intent, 422);
    }

    private boolean hasContactsPermission() {
        return getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs the host to be a PermissionsActivity; with any other host the request is dropped
     * silently.
     */
    private class ContactsPermissionHelper {
        private PermissionsActivity getPermissionsActivity() {
            Context context = getContext();
            if (context instanceof PermissionsActivity) {
                return (PermissionsActivity) context;
            }
            return null;
        }

        /**
         * A denied permission does nothing, so the user stays on the current input.
         */
        private void onContactsPermissionResult(Boolean isGranted) {
            if (isGranted) {
                pickContact();
            }
        }

        private static void logError(Throwable throwable) {
            Logger2.getInstance().logException(throwable);
        }

        private void requestContactsPermission() {
            PermissionsActivity activity = getPermissionsActivity();
            if (activity == null) {
                return;
            }
            // Observing on the main thread is needed because pickContact starts an activity.
            // Errors go to the logger instead of crashing, and the stored Disposable lets detach
            // cancel the request.
            disposable = ((Maybe<Boolean>) activity.requestContactsPermission())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onContactsPermissionResult, ContactsPermissionHelper::logError);
        }
    }

    /**
     * Removes every ellipsis character from the description before it is used as the title.
     */
    public void updateTitle() {
        String updatedTitle = getResources().getString(R.string.menu_select_other_phone_desc);
        if (updatedTitle.contains("…")) {
            updatedTitle = updatedTitle.replaceAll("…", "");
        }
        titleView.setText(updatedTitle);
    }

    /**
     * Runs only while the view is shown. Listeners are replaced on each call rather than added.
     * The phone is restored before updateFamilyMembers so the new rows can be checked against
     * normalizedPhone.
     */
    public void bindData() {
        if (isShown()) {
            clearPhoneButton.setOnClickListener(this::onClearPhoneClicked);
            chooseContactsButton.setOnClickListener(this::onChooseContactsClicked);
            setupContactsButton(otherNumberInput, chooseContactsButton);
            otherNumberInput.requestFocus();
            disableInputAdjust();
            restorePhoneNumber();
            if (isShown()) {
                onShowContent();
            }
            restorePassengerName();
            updateTitle();
            updateFamilyMembers();
        }
    }

    /**
     * Setting the text runs nameChangeWatcher while attached, which writes the same name back into
     * the order.
     */
    private void restorePassengerName() {
        String passengerName = null;
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            passengerName = getPassengerName();
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            passengerName = getPassengerNameForCreatedOrder();
        } else {
            return;
        }
        this.passengerName = passengerName;
        otherNameInput.setText(passengerName);
    }

    /**
     * Maps the callback phone through getStoredString; an empty result falls back to the default
     * prefix.
     */
    private void restorePhoneNumber() {
        AuthManager authManager = AuthManager.getInstance();
        String storedString = authManager.getStoredString(getCallBackPhone());
        if (!TextUtils.isEmpty(storedString)) {
            otherNumberInput.setText(storedString);
        } else {
            showDefaultPhone();
        }
    }

    private void setupOtherNameLayout() {
        otherNameLayout.setHelperText(getResources().getText(R.string.other_name_helper_text));
        otherNameLayout.setHint(R.string.other_name_hint);
    }

    private void setupClearNameButton() {
        clearNameButton.setOnClickListener(this::onClearNameClicked);
    }

    public void clearNumberInput() {
        otherNumberInput.setText(null);
    }

    public String getPhoneNumber() {
        AuthManager authManager = AuthManager.getInstance();
        String actualNumber = null;
        if (normalizedPhone != null) {
            // The field itself is normalized again and stored back, so later reads see the
            // transformed value.
            normalizedPhone = authManager.transformKey(normalizedPhone.trim());
            String storedFor = authManager.getStoredFor();
            // The stored prefix has its "(" removed so it can be compared with the normalized
            // number. If the input still equals that bare prefix, null is returned, meaning no
            // separate phone was entered. A null getStoredFor() is treated as having no prefix.
            if (storedFor != null) {
                // Example: a stored prefix of "+7 (" becomes "+7", so an input of only "+7" yields
                // null.
                storedFor = storedFor.replaceAll("\\(","").trim();
            }
            // An empty normalized phone is returned as the empty string, not null.
            if (TextUtils.isEmpty(this.normalizedPhone) || !normalizedPhone.equals(storedFor)) {
                actualNumber = normalizedPhone;
            }
        }
        return actualNumber;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Moves the caret to the end again after reattaching, and adds the watcher that
     * onDetachedFromWindow removes.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (otherNumberInput.getText() != null) {
            otherNumberInput.setSelection(otherNumberInput.getText().length());
        }
        otherNameInput.addTextChangedListener(nameChangeWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposal is delayed by 1000 ms on a Handler of the current thread, so a permission
        // result arriving shortly after detach can still be handled.
        new Handler().postDelayed(this::disposeContactsRequest, 1000);
        if (nameChangeWatcher != null) {
            otherNameInput.removeTextChangedListener(nameChangeWatcher);
        }
        // Resets the soft input mode before the superclass detaches the view.
        restoreInputMode();
        super.onDetachedFromWindow();
    }

    public void setListener(OnDoneActionListener listener) {
        this.listener = listener;
    }

    /**
     * Read by the CREATED_ORDER paths; a null value makes them no-ops.
     */
    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public void setWorkMode(MenuCommentView.CommentMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Re-reads the phone and name for the current mode and syncs the row checks. Unlike bindData,
     * it neither rebuilds the rows nor rewires the buttons.
     */
    public void refreshFields() {
        restorePhoneNumber();
        restorePassengerName();
        refreshEmployeeSelection();
    }

    /**
     * Called when IME Done is pressed in either field.
     */
    public interface OnDoneActionListener {
        void onDone();
    }
}
