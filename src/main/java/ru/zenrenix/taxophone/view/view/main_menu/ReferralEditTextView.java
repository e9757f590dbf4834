/*
 * Drives a referral and promo code field: user edits pass through a TextWatcher into a
 * PublishProcessor, and an Rx chain started on attach debounces them, keeps codes of three or more
 * characters and sends them to PromotionFacade.checkCode. Each response or error is then drawn
 * into the status, hint and used-code text views. refresh and reset both go through
 * updateViewState, which locks the field when AuthManager has no token. Otherwise it installs the
 * watcher once and restores the shown code from PromotionFacade state. Programmatic text sets are
 * tagged so the watcher skips them unless needToCheckCode is set. All subscriptions share one
 * CompositeDisposable that is cleared on detach, and the check chain is subscribed again after
 * every error.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import analytics.AnalyticsManager;
import auth.AuthManager;

import base.BaseView;

import clientinfo.ClientInfoManager;

import app.format.HtmlUtils;
import app.format.NumberUtils;

import app.logging.Logger2;

import app.promotion.PromotionFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.base.PermissionsActivity;

public class ReferralEditTextView extends BaseView {
    /**
     * Carries every code to check: user edits from the watcher and the referral code re-sent by
     * restoreCodeState. A PublishProcessor only delivers to current subscribers, so codes pushed
     * while the view is detached are dropped.
     */
    private final PublishProcessor<String> referralStorage;
    /**
     * Holds the check chain and the one-second analytics timers. It is cleared, not disposed, on
     * detach, so it still accepts new subscriptions after a reattach.
     */
    private final CompositeDisposable disposables;

    private ImageView iconView;
    private ImageView removeIcon;
    private EditText codeEdit;
    private ProgressBar progressView;
    private TextInputLayout inputLayout;
    private TextView statusView;
    private TextView usedView;
    private TextView hintView;

    /**
     * Last value given to setInteractionEnabled; updateViewState reapplies it to the edit field
     * only when a token is present.
     */
    private boolean interactionEnabled;
    /**
     * When true, the watcher forwards even tagged programmatic text changes. It is cleared as soon
     * as any debounced code reaches the check chain.
     */
    private boolean needToCheckCode;
    /**
     * Keeps repeated updateViewState calls from stacking watchers, each of which would push every
     * edit to the stream again.
     */
    private boolean inputWatcherAdded;

    private StatusListener statusListener;
    private CodeAddListener codeAddListener;

    // Limits the "on_code_input" event to once per second.
    private boolean inputEventPending;

    /**
     * Only builds the child views and arms the analytics flag. The check chain is subscribed in
     * onAttachedToWindow, and the field content is filled only once refresh or reset runs.
     */
    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        interactionEnabled = true;
        inputEventPending = true;
        disposables = new CompositeDisposable();
        referralStorage = PublishProcessor.create();

        initViews();
    }

    /**
     * Shows the first matching PromotionFacade state: a required code is re-sent for checking, an
     * active promo shows its bonus, and an enabled promo with no link shows the referral notice.
     * Anything else clears the field. Text goes through setTextWithoutWatcher, so the watcher does
     * not push it a second time.
     */
    private void restoreCodeState() {
        PromotionFacade promotion = PromotionFacade.getInstance();

        if (PromotionFacade.getInstance().isCodeRequired()) {
            setTextWithoutWatcher(codeEdit, promotion.getReferralCode());
            // Sent straight to the check stream, since the tagged set above reaches it only when
            // needToCheckCode is true; in that case the debounce merges the two copies.
            referralStorage.onNext(promotion.getReferralCode());
        } else if (promotion.isPromoActive()) {
            setTextWithoutWatcher(codeEdit, promotion.getCodeTitle());
            PromoCode promoCode = PromotionFacade.getInstance().findPromoCode(promotion.getCodeTitle());
            // A promo code that is not found gives 0, which shows the no-bonus text. The double
            // value is cast to int, so 150.9 shows as 150.
            showPromoBonus(promoCode != null ? (int) promoCode.getNumberValue() : 0);
        } else if (promotion.isPromoEnabled() && !promotion.isLinkAvailable()) {
            setTextWithoutWatcher(codeEdit, promotion.getReferralCode());
            showReferralPresent();
        } else {
            setTextWithoutWatcher(codeEdit, "");
            resetInputColor();
        }
    }

    /**
     * Notified by handleCodeResponse when a referral or promo code is applied, and by the remove
     * icon.
     */
    public interface CodeAddListener {
        void onCodeApplied();

        void onCodeRemoved();
    }

    /**
     * Called after a bonus or referral notice has been written into statusView.
     */
    public interface StatusListener {
        void onStatusUpdated();
    }

    /**
     * Tags the field while setting text so the watcher's isNonUserEditing check skips the change.
     * The tag must be cleared right after, because setText notifies watchers synchronously and a
     * leftover tag would hide real user edits. The color reset undoes the one beforeTextChanged
     * applies.
     */
    private void setTextWithoutWatcher(EditText editText, String value) {
        editText.setTag("TAG_NON_USER_EDITING");
        editText.setText(value);
        editText.setTag(null);
        editText.setTextColor(ContextCompat.getColor(getContext(),
                R.color.vtm_info_text_color));
    }

    /**
     * Without an auth token, the layout and field are disabled, every helper text is hidden and a
     * tap shows the auth-required message. With a token, the layout is re-enabled,
     * interactionEnabled is honoured, and the code, used-link text and bonus hint are rebuilt in
     * that order.
     */
    private void updateViewState() {
        inputLayout.setHint(getResources().getString(R.string.fragment_referral_code_checking_edit_hint));
        if (!AuthManager.getInstance().hasToken()) {
            inputLayout.setOnClickListener(this::onAuthRequiredClick);

            inputLayout.setEnabled(false);
            codeEdit.setEnabled(false);
            statusView.setVisibility(View.GONE);
            usedView.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            return;
        }

        inputLayout.setEnabled(true);
        codeEdit.setEnabled(interactionEnabled);
        // The watcher is added on the first call only; later calls to reset reuse it.
        addInputWatcher();
        // Runs before both hint updates because both of them branch on whether codeEdit is empty.
        restoreCodeState();
        updateUsedHint();
        updateBonusHint();
    }

    private void initRemoveListener() {
        removeIcon.setOnClickListener(this::onRemoveClick);
    }

    /**
     * Shows nothing unless the host context is a PermissionsActivity.
     */
    private void onAuthRequiredClick(View view) {
        showActivityMessage(
                R.string.auth_required
        );
    }

    // Debounces the typed code and checks it once it has at least three characters.
    private void subscribeToCodeChecks() {
        // A 500 ms quiet period comes first. Every surviving code then clears needToCheckCode and
        // resets the text color, and codes under three characters stop there. For the rest,
        // progress shows and a further 2000 ms quiet period follows, so a check starts about 2.5 s
        // after the last change. switchMapSingle drops any check still in flight when a newer code
        // arrives: typing "ABC" then "ABCD" shows only the "ABCD" result.
        Disposable checkDisposable = referralStorage
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(code -> onCheckStarted(code))
                .doOnNext(code -> onCheckCleared(code))
                .filter(code -> isCodeLongEnough(code))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(code -> showCheckProgress(code))
                .debounce(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(this::hideCheckProgress)
                .switchMapSingle(code -> checkCode((String) code))
                .subscribe(response -> ignoreResponse((CodeResponse) response), error -> handleCheckError((Throwable) error));
        // Added so a detach disposes it; each resubscription from handleCheckError adds a new
        // entry.
        disposables.add(checkDisposable);
    }

    /**
     * Like the other red error helpers, this sets hintView INVISIBLE rather than GONE, so the hint
     * keeps its space while the error is shown.
     */
    private void showCantUsePromoError() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.clien_cant_user_promo_codes);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    private void resetInputColor() {
        codeEdit.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
    }

    private void showMaxApplyError() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.code_max_apply_error);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    private void showMaxApplyForUserError() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.code_max_apply_for_user_error);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    /**
     * Used for a promo the server reports as already activated. It formats the bonus into the
     * resource text and passes the span of the first occurrence of its digits to
     * HtmlUtils.colorize; bonus 300 marks the first "300" in the string. Zero or negative values
     * show the no-bonus text instead.
     */
    private void showPresentPromoBonus(int bonusValue) {
        statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (bonusValue > 0) {
            String bonusString = String.format(getContext().getString(R.string.code_promo_bonus_present_value), bonusValue);
            String bonusValueString = String.valueOf(bonusValue);
            int bonusValueStrIndex = bonusString.indexOf(bonusValueString);
            int bonusValueStrEndIndex = bonusValueStrIndex + bonusValueString.length();
            int color = ContextCompat.getColor(getContext(), R.color.vtm_info_text_color);

            statusView.setText(HtmlUtils.colorize(bonusString, bonusValueStrIndex, bonusValueStrEndIndex, color));
        } else {
            statusView.setText(R.string.fragment_referral_code_promo_no_bonus_value);
        }

        statusView.setVisibility(View.VISIBLE);

        if (statusListener != null) {
            statusListener.onStatusUpdated();
        }
    }

    /**
     * Same steps as showPresentPromoBonus but with the newly-applied wording. It is called on
     * restore and when a promo is freshly activated.
     */
    private void showPromoBonus(int bonusValue) {
        statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));

        if (bonusValue > 0) {
            String bonusString = String.format(
                    getContext().getString(R.string.fragment_referral_code_promo_bonus_value),
                    bonusValue
            );
            String bonusValueString = String.valueOf(bonusValue);
            int bonusValueStrIndex = bonusString.indexOf(bonusValueString);
            int bonusValueStrEndIndex = bonusValueStrIndex + bonusValueString.length();
            int color = ContextCompat.getColor(getContext(), R.color.vtm_info_text_color);
            statusView.setText(HtmlUtils.colorize(bonusString, bonusValueStrIndex, bonusValueStrEndIndex, color));
        } else {
            statusView.setText(R.string.fragment_referral_code_promo_no_bonus_value);
        }

        statusView.setVisibility(View.VISIBLE);

        if (statusListener != null) {
            statusListener.onStatusUpdated();
        }
    }

    /**
     * When no link is available, this shows the bonus-code notice, notifies the status listener
     * and marks the facade check as in progress. Otherwise it shows the wrong-code error.
     */
    private void showReferralPresent() {
        if (!PromotionFacade.getInstance().isLinkAvailable()) {
            statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            String value = getContext().getString(R.string.code_ref_value_present);

            statusView.setText(String.format(value, PromotionFacade.getInstance().getBonusCode()));
            statusView.setVisibility(View.VISIBLE);

            if (statusListener != null) {
                statusListener.onStatusUpdated();
            }

            PromotionFacade.getInstance().setCheckInProgress(true);
        } else {
            showWrongCodeError();
        }
    }

    /**
     * Formats in the default link code; updateUsedHint builds the same text for usedView.
     */
    private void showReferralUsed() {
        String referralUsed = getContext().getString(
                R.string.fragment_referral_code_ref_used,
                PromotionFacade.getInstance().getDefaultLinkCode()
        );
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(referralUsed);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    private void showDateExpiredError() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.promocode_valid_date_passed_error);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    private void showWrongCodeError() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.fragment_referral_code_wrong_value);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    private void showActivityMessage(@StringRes int resId) {
        if (getContext() instanceof PermissionsActivity) {
            ((PermissionsActivity) getContext()).showErrorMessage(resId);
        }
    }

    /**
     * Dispatches on the response kind. "referral" shows the used notice or applies the code,
     * "promo" shows the existing or newly applied bonus, and "unknown" shows the wrong-code error.
     * Any other kind, or a null response, changes only what the final visibility rule touches. It
     * returns its input so checkCode's map keeps the response.
     */
    private CodeResponse handleCodeResponse(CodeResponse codeResponse) {
        if (codeResponse != null) {
            switch (codeResponse.getKind()) {
                case "referral":
                    ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

                    // A client whose info says a user's referral code is already used gets the
                    // used notice. Null client info lets the code apply.
                    if (clientInfo != null && clientInfo.isRefCodeFromUsersUsed()) {
                        showReferralUsed();
                    } else {
                        showReferralPresent();

                        if (codeAddListener != null) {
                            codeAddListener.onCodeApplied();
                        }

                        updateBonusHint();
                    }

                    break;
                case "promo":
                    // An already activated promo only shows its bonus; no listener or analytics
                    // call fires.
                    if (codeResponse.isActivated()) {
                        showPresentPromoBonus(codeResponse.getBonus());
                    } else {
                        // On a fresh promo, removed fires before applied, so listeners first drop
                        // the old code and then take the new one.
                        if (codeAddListener != null) {
                            codeAddListener.onCodeRemoved();
                        }

                        showPromoBonus(codeResponse.getBonus());
                        AnalyticsManager.getInstance().trackCustomEvent("on_promo_code_enter", new Bundle());

                        if (codeAddListener != null) {
                            codeAddListener.onCodeApplied();
                        }

                        // Update bonus hint only if promo code bonus value is greater than zero
                        if (codeResponse.getBonus() > 0) {
                            updateBonusHint();
                        }
                    }
                    break;
                case "unknown":
                    showWrongCodeError();
                    break;
            }

            // Applies to every kind: the status is hidden if the field is empty by the time the
            // result arrives, for example when the user cleared it during the check.
            statusView.setVisibility(TextUtils.isEmpty(codeEdit.getText()) ? View.GONE : View.VISIBLE);
        }

        return codeResponse;
    }

    /**
     * The request runs on the io scheduler and its result returns to the main thread.
     * onCodeChecked runs before handleCodeResponse, so progress and hint are cleared before the
     * result is drawn. An error skips both and reaches handleCheckError.
     */
    private Single checkCode(String code) {
        return PromotionFacade.getInstance()
                .checkCode(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> onCodeChecked(response))
                .map(response -> handleCodeResponse(response));
    }

    /**
     * When the field is empty, this shows PromotionFacade's bonus description and hides the hint
     * if that is empty. When the field has text, it shows the client's maximum bonus only if that
     * is positive and useBonusMax is on.
     */
    private void updateBonusHint() {
        if (TextUtils.isEmpty(codeEdit.getText())) {
            String bonusDescription = PromotionFacade.getInstance().getBonusDescription();

            hintView.setText(bonusDescription);
            hintView.setVisibility(TextUtils.isEmpty(bonusDescription) ? View.GONE : View.VISIBLE);
        } else {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
            double bonus = clientInfo != null ? clientInfo.getBonusMax() : 0;

            // The bonus > 0 test comes first, so clientInfo is non-null by the time useBonusMax is
            // called.
            if (bonus > 0 && clientInfo.useBonusMax()) {
                String restrictingBonusMax;
                // formatBonusMax turns the resource into a pattern like "%.Nf", where N is the
                // fraction digit count from NumberUtils. That pattern is then filled with the
                // bonus, and commas from a locale decimal separator become dots.
                if (bonus % 1 == 0) {
                    restrictingBonusMax = String.format(
                            formatBonusMax(R.string.activity_balance_bonus_max, bonus),
                            bonus
                    );
                } else {
                    restrictingBonusMax = String.format(
                            formatBonusMax(R.string.activity_balance_bonus_max, bonus),
                            bonus
                    ).replace(",", ".");
                }

                int bonusIntPart = (int) bonus;
                restrictingBonusMax = restrictingBonusMax.replace(
                        ",",
                        "."
                );
                // bonusValue is the text to locate: 150.0 becomes "150" and 150.5 stays "150.5".
                // The colored span covers only the integer digits, which is 3 characters for
                // either value.
                double doublePart = bonus - bonusIntPart;
                String bonusValue = formatBonusValue(bonus, doublePart);
                int strInt = restrictingBonusMax.indexOf(bonusValue);
                int strIntEnd = strInt + String.valueOf(bonusIntPart).length();
                int color = ContextCompat.getColor(getContext(), R.color.settings_text_color);

                hintView.setText(HtmlUtils.colorize(
                        restrictingBonusMax,
                        strInt,
                        strIntEnd,
                        color
                ));
                hintView.setVisibility(View.VISIBLE);
            } else {
                hintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The used-link notice shows only while the field is empty and PromotionFacade reports a link
     * available; any typed text hides it.
     */
    private void updateUsedHint() {
        if (TextUtils.isEmpty(codeEdit.getText())) {
            String usedRefCode = getContext().getString(
                    R.string.fragment_referral_code_ref_used,
                    PromotionFacade.getInstance().getDefaultLinkCode()
            );
            usedView.setText(usedRefCode);
            usedView.setVisibility(PromotionFacade.getInstance().isLinkAvailable() ? View.VISIBLE : View.GONE);
        } else {
            usedView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a format string, not final text. The resource's placeholder receives a nested
     * specifier such as "%.2f" when two fraction digits are counted, and the caller then formats
     * that string with the bonus.
     */
    private String formatBonusMax(int textResId, double bonus) {
        return String.format(getResources().getString(textResId), "%." + NumberUtils.countFractionDigits((float) bonus) + "f");
    }

    private String formatBonusValue(double bonus, double doublePart) {
        return doublePart != 0.0 ? String.valueOf(bonus) : String.valueOf((int) bonus);
    }

    /**
     * Inflates into this view with attachToRoot set, binds the children, then wires the remove
     * icon, the caps filter and the icon tint. Nothing here reads auth or promo state.
     */
    private void initViews() {
        //region Inflate view
        View view;
        view = LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_referral_edit_text, this, true);
        //endregion

        //region Init views
        iconView = view.findViewById(R.id.referral_icon);
        removeIcon = view.findViewById(R.id.referral_remove);
        codeEdit = view.findViewById(R.id.referral_edit);
        progressView = view.findViewById(R.id.referral_progress);
        inputLayout = view.findViewById(R.id.referral_edit_layout);
        statusView = view.findViewById(R.id.referral_status);
        usedView = view.findViewById(R.id.referral_used);
        hintView = view.findViewById(R.id.referral_hint);
        //endregion

        //region Add listeners
        initRemoveListener();
        //endregion

        //region Add setup
        addAllCapsFilter();
        //endregion

        //region Add tinting
        tintIcon();
        //endregion
    }

    /**
     * Returns false for a null field or a missing tag, so such changes count as user edits.
     */
    private static boolean isNonUserEditing(final EditText editText) {
        return editText != null && editText.getTag() != null && editText.getTag().equals("TAG_NON_USER_EDITING");
    }

    /**
     * Runs for every successful check before the result is drawn. It hides progress, clears the
     * hint text and sends the referral apply event for referral results. It also sends at most one
     * on_code_input event per second.
     */
    private void onCodeChecked(CodeResponse codeResponse) {
        progressView.setVisibility(GONE);
        hintView.setText(null);
        hintView.setVisibility(GONE);

        if (codeResponse.getKind().equals("referral")) {
            sendReferralApplyEvent(codeResponse);
        }
        sendCodeInputEvent();
    }

    private void resetSendFlag() {
        inputEventPending = true;
    }

    /**
     * The plain setText is not tagged, so the watcher sees it as a user edit and pushes "" to the
     * stream, where the length filter stops it. All PromotionFacade state is then reset, and the
     * listener gets applied and then removed.
     */
    private void onRemoveClick(View view) {
        codeEdit.setText("");
        PromotionFacade.getInstance().resetAll();

        if (codeAddListener != null) {
            codeAddListener.onCodeApplied();
        }

        if (codeAddListener != null) {
            codeAddListener.onCodeRemoved();
        }
    }

    /**
     * Runs for every debounced code, including short ones, so a set needToCheckCode lets only one
     * forced pass through.
     */
    private void onCheckStarted(String code) {
        needToCheckCode = false;
    }

    private void onCheckCleared(String code) {
        resetInputColor();
    }

    /**
     * "AB" is dropped and "ABC" is checked. Nothing is trimmed first, so spaces count toward the
     * length.
     */
    private static boolean isCodeLongEnough(String code) {
        return code.length() >= 3;
    }

    private void showCheckProgress(String code) {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideCheckProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Results are already drawn inside checkCode's map, so the subscriber has nothing left to do.
     */
    private static void ignoreResponse(CodeResponse response) {
        // Empty.
    }

    /**
     * Same red-status layout as the error helpers, with the message chosen by the caller.
     */
    private void setClientAlreadyUsedReferralCode(@StringRes int resId) {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(resId);
        statusView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps known error messages to status texts. Other messages, or a null error or message, leave
     * the status unchanged. "110" is tested after the first chain, so it always ends on the
     * wrong-code text. Every error then resubscribes, hides progress and is logged.
     */
    private void handleCheckError(Throwable error) {
        if (error != null && error.getMessage() != null) {
            if (error.getMessage().equals("170")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_170);
            } else if (error.getMessage().equals("171")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_171);
            } else if (error.getMessage().equals("172")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_172);
            } else if (!error.getMessage().equals("173")) {
                if (error.getMessage().equals("137")) {
                    showDateExpiredError();
                } else if (error.getMessage().equals("138")) {
                    showMaxApplyError();
                } else if (error.getMessage().equals("139")) {
                    showMaxApplyForUserError();
                } else if (error.getMessage().equals("168")) {
                    showCantUsePromoError();
                }
            } else {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_173);
            }

            if (error.getMessage().equals("110")) {
                showWrongCodeError();
            }

        }

        // Restarts checking because the errored chain is finished.
        subscribeToCodeChecks();

        progressView.setVisibility(View.GONE);
        Logger2.getInstance().logException(error);
    }

    /**
     * The first call sends the event and starts the one-second timer that re-arms the flag. Calls
     * made within that second are dropped, not queued.
     */
    private void sendCodeInputEvent() {
        if (inputEventPending) {
            inputEventPending = false;
            AnalyticsManager.getInstance().trackCustomEvent(
                    "on_code_input", new Bundle()
            );
            scheduleInputEvent();
        }
    }

    /**
     * Reached only for referral results; the code returned in the response is sent under
     * "referral_code".
     */
    private void sendReferralApplyEvent(CodeResponse codeResponse) {
        Bundle bundle = new Bundle();
        bundle.putString("referral_code", codeResponse.getCode());
        AnalyticsManager.getInstance().trackCustomEvent("on_ref_code_apply", bundle);
    }

    /**
     * The timer waits on the io scheduler, but the flag is reset on the main thread, where
     * sendCodeInputEvent reads it.
     */
    private void scheduleInputEvent() {
        Disposable resetDisposable = Completable.timer(
                1000,
                TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::resetSendFlag,
                        rxThrowable -> Logger2.getInstance().logException(rxThrowable)
                );

        disposables.add(resetDisposable);
    }

    private void addInputWatcher() {
        if (inputWatcherAdded) {
            return;
        }
        inputWatcherAdded = true;
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Every change, whether from the user or from code, first resets the text color.
                codeEdit.setTextColor(ContextCompat.getColor(getContext(),
                        R.color.vtm_info_text_color));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tagged programmatic sets are skipped unless needToCheckCode forces them through.
                if (!isNonUserEditing(codeEdit) || needToCheckCode) {
                    hintView.setVisibility(View.VISIBLE);

                    String cur = s.toString();
                    // Every value goes to the stream, including empty and short ones; length
                    // filtering happens in the chain.
                    referralStorage.onNext(cur);
                    updateUsedHint();
                    if (cur.isEmpty()) {
                        updateBonusHint();
                    }

                    // The status is hidden when the field is emptied or when it currently shows
                    // one of the listed resource texts, so those messages disappear as soon as the
                    // user types. Any other status, such as a bonus notice, stays until the next
                    // result replaces it.
                    String info = statusView.getText().toString();
                    if (cur.isEmpty()
                            || info.equals(getResources().getString(R.string.promocode_max_apply_error))
                            || info.equals(getResources().getString(R.string.promocode_valid_date_passed_error))
                            || info.equals(getResources().getString(R.string.promocode_max_apply_error))
                            || info.equals(getResources().getString(R.string.fragment_referral_code_wrong_value))) {

                        statusView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do nothing.
            }
        });
    }

    private void tintIcon() {
        BitmapUtils.tint(iconView,
                ContextCompat.getColor(getContext(), R.color.accent));
    }

    /**
     * Keeps any filters already set on the field and appends AllCaps, so typed codes are
     * upper-cased before the watcher sees them.
     */
    private void addAllCapsFilter() {
        ArrayList<InputFilter> filterArrayList = new ArrayList<>(
                Arrays.asList(codeEdit.getFilters())
        );
        filterArrayList.add(new InputFilter.AllCaps());

        InputFilter[] newInputFilter = new InputFilter[filterArrayList.size()];
        filterArrayList.toArray(newInputFilter);
        codeEdit.setFilters(newInputFilter);
    }

    /**
     * Once the watcher exists, the plain setText pushes "" to the stream. The status is then
     * cleared and all state is rebuilt from auth and PromotionFacade.
     */
    public void reset() {
        codeEdit.setText("");
        statusView.setText("");
        statusView.setVisibility(View.GONE);
        updateViewState();
    }

    @Override
    public void refresh() {
        // restoreCodeState inside updateViewState overwrites the field text from PromotionFacade
        // state.
        updateViewState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The check chain exists only while attached; codes pushed before this point are lost.
        subscribeToCodeChecks();
    }

    @Override
    protected void onDetachedFromWindow() {
        hideKeyboard(codeEdit);

        // Stops any pending check and analytics timer; a later reattach subscribes the check chain
        // again.
        if (disposables != null) {
            disposables.clear();
        }

        super.onDetachedFromWindow();
    }

    public void setCodeAddListener(CodeAddListener listener) {
        codeAddListener = listener;
    }

    public void setInteractionEnabled(boolean enabled) {
        // Takes effect now, and later updateViewState calls reapply it, but only when a token
        // exists.
        interactionEnabled = enabled;
        codeEdit.setEnabled(enabled);
    }

    public void setListener(StatusListener listener) {
        statusListener = listener;
    }

    public void setNeedToCheckCode(boolean needToCheckCode) {
        // Set this before a programmatic text change to have that change checked. It is cleared
        // once a debounced code enters the chain.
        this.needToCheckCode = needToCheckCode;
    }
}
