/*
 * A post-trip screen where the rider rates the crew with stars, picks rating-dependent choice
 * chips, writes a comment, attaches photos, marks the driver as favourite or blacklisted, and pays
 * tips. The view moves between four display modes by fading groups of child views, and the footer
 * button's action depends on the current mode. Each rating change goes through applyRating, which
 * rebuilds the chip list and records it in OrderProvider. Submitting sends the rating first and
 * then uploads the selected photos one after another on an IO thread, saving upload state after
 * each photo so a retry resends only what is missing. Payments and finishing are handed to the
 * FinishOrderListener set by the host, and pending subscriptions and the delayed refresh are
 * released when the view detaches.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.CardAgreementDialog;

import analytics.AnalyticsManager;

import base.BaseView;

import views.CommentInputFilter;

import clientinfo.ClientInfoManager;

import app.crews.CrewsManager;

import app.tracking.CrewTypesCache;

import dialogs.ConfirmDialog;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.disposables.Disposable;


import io.reactivex.Flowable;

import app.format.ScreenUtils;

import app.format.UrlOpener;

import app.logging.Logger2;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.order.OrderProvider;
import app.orders.AppSettings;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderFeedbackApi;

import app.orders2.PaymentController;

import photos.PhotoSelector;

import requirements.RequirementsRepository;

import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import app.map.model.ThemeColor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.media_content_provider.models.PhotoListKeeper;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.DragController;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;
import ru.zenrenix.taxophone.utils.animation_utils.ViewTransitions;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.SelectedFileAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order_finish.AwardView;

public class FinishOrderCompletionView extends BaseView implements AwardView.AwardListener, SelectedFileAdapter.SelectedFileListener, DragController.DragListener, NewOrderStatisticsView.InfoClickListener {
    @Keep
    public enum DisplayMode {
        FINISH,
        COMMENT,
        AWARD,
        AWARD_COMPLETE
    }

    /**
     * Callbacks to the hosting screen. Every call site in this view guards against a missing
     * listener, so with none set the action is silently dropped.
     */
    public interface FinishOrderListener {
        /**
         * Receives a card id picked in the award list, an authorization path or redirect URL
         * produced by card creation, or null after card creation failed.
         */
        void onCardSelected(String id);

        /**
         * Called from AWARD mode with the tip value when the chosen payment item has an all-digit
         * id and is not marked selected; payWithCard is used when it is marked selected.
         */
        void payWithTips(double amount, String cardId);

        void payWithCard(double amount, String cardId);

        /**
         * Called when the chosen payment item's id is "google_pay", without a tip amount.
         */
        void payWithGooglePay();

        void onMessage(int message);

        /**
         * Called once feedback and photos are delivered, when there is nothing to submit, or when
         * a retry finds no photos left to upload.
         */
        void onFinished();

        /**
         * Invoked once, one second after the view is attached to a window.
         */
        void refreshOrder();

        /**
         * The add-photo button calls it with (null, true); onFileRemoved calls it with an existing
         * readable file path and false.
         */
        void addPhoto(String photoPath, boolean canAddPhoto);

        void onInfoClick();

        /**
         * The callback handed over opens the comment screen; it is used when a low rating requires
         * a comment before sending.
         */
        void onActionRequested(BaseActivity.ActionCallback actionCallback);
    }


    /**
     * Whole stars from 0 to 5 after rounding up; 0 means no rating yet. It drives hasRating,
     * canSubmitFeedback, shouldAskComment and the choice band.
     */
    private int currentRating = 0;

    /**
     * Starts as FINISH to match the first showFinishMode call made during initialization.
     */
    private DisplayMode displayMode = DisplayMode.FINISH;

    private AwardView awardView;
    private EditText commentEdit;
    private FooterButtonView footerButton;
    private LinkToOtherOptionView commentLink;
    private TopBarView topBar;
    private RatingBar ratingBar;
    private TextView ratingCommentView;
    private LinkToOtherOptionView awardLink;
    private RecyclerView choiceRecycler;
    private FinishOrderChoiceAdapter choiceAdapter;
    private NewOrderStatisticsView statisticsView;

    /**
     * Mirrors the comment field through the text watcher in trimmed form; refreshCommentTitle
     * clears it when the rating returns to 0.
     */
    private String comment;
    /**
     * One of "usual", "favourite" or "black". It changes locally as the user toggles the button
     * and reaches the crew object through refreshFavoriteKind, toggleBlackList or the submit
     * methods.
     */
    private String favoriteKind;

    private FinishOrderListener listener;

    private View transparentBackground;
    private ProgressBar transferProgress;

    private TextView universalButton;

    /**
     * Set to true before each programmatic scroll in applyRating; while true, the choice list's
     * touch listener no longer intercepts drags.
     */
    private boolean scrollBlocked;

    private TextView addPhotoButton;
    private RecyclerView selectedPhotosRecycler;
    private SelectedFileAdapter filesAdapter;

    private View statisticsBackground;
    private DragController dragController;

    /**
     * True once the server holds this order's feedback, either restored from the active order or
     * after a successful send. From then on rating, chips, comment and the favourite button ignore
     * input, and submitting only uploads photos not yet sent.
     */
    private boolean feedbackSent;

    private ProgressBar feedbackSendProgress;
    private TextView feedbackSendTitle;
    private TextView feedbackSendMsg;
    private View feedbackSendBackground;

    /**
     * Holds card creation, feedback and upload streams; cleared on detach so results no longer
     * reach this view.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * previousRating is the band just applied; lastRating keeps the value applied on the previous
     * change so applyRating can tell when the rating crosses into another band. -1 means no rating
     * applied yet.
     */
    private int previousRating = -1;
    private int lastRating = -1;

    /**
     * Paths already sent to the server. retryFeedback and uploadPhotos skip these, and
     * savePhotoState persists them.
     */
    private final List uploadedPhotos = new ArrayList<String>();
    /**
     * Paths that appeared in PhotoSelector since the list passed to updatePhotoList; the adapter
     * highlights them through setFavoriteFiles.
     */
    private final List addedPhotos = new ArrayList<String>();
    /**
     * One-based index sent with each photo. restorePhotos sets it to the number of sent photos
     * plus one, so two restored uploads mean the next photo is sent as 3.
     */
    private int photoIndex = 1;
    private int photoUploadCount;

    /**
     * Created on attach to post the delayed order refresh, and cleared together with
     * pendingRunnable on detach.
     */
    private Handler handler;
    private Runnable pendingRunnable;
    /**
     * Makes the keep-in-favourites dialog appear at most once for the life of this view.
     */
    private boolean tipsHinted;
    /**
     * Stays false until the first user rating; until then setupRatingListener resets the hint text
     * below the stars.
     */
    private boolean ratingChanged;

    /**
     * visibleViews is what FINISH mode shows and is rebuilt on every rating change because the
     * award and comment links depend on tips and rating; dimmedViews, the top bar and comment
     * field, are shown only in COMMENT mode.
     */
    private List visibleViews;
    private List dimmedViews;

    private final boolean previewMode;

    // Card identifiers are the gate's all-digit ids, as the top-up screen checks them; option ids
    // such as "add_card" or "update" are not.
    private static final Pattern CARD_ID_PATTERN = Pattern.compile("^\\d+$");


    /**
     * The only constructor, so every instance is built from code with previewMode false.
     */
    public FinishOrderCompletionView(Context context) {
        super(context);
        previewMode = false;

        initView();
    }

    /**
     * Order matters here: bindViews must run first because every later step uses the bound fields,
     * both view lists must exist before showFinishMode walks them, and setupPhotoList must create
     * filesAdapter before applyFeedbackFromOrder restores photos into it.
     */
    private void initView() {
        // Inflating with attachToRoot true makes the layout's views children of this view, so
        // findViewById below searches them directly.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_completion_view, this, true);

        ratingChanged = false;
        bindViews();
        setupUniversalButton();
        setupTopBar();
        setupChoices();
        // The stars start with the unselected drawable and switch to the selected one on touch or
        // rating.
        setRatingIdle();
        loadFavoriteKind();
        setupCommentLink();
        setupAwardLink();
        setupRatingTouch();
        // Built here with currentRating 0, so the comment link is left out until a rating exists.
        collectVisibleViews();
        setupDimmedViews();
        showFinishMode();
        setupAwardView();
        setupDragListener();
        updateTipsSubtitle();
        setupCommentWatcher();
        setupAddPhotoButton();
        setupPhotoList();
        setupDraggableTouch();
        setupTouchDispatch();
        initDragController();
        setupStatisticsClick();
        // Runs after the UI is built because a stored server feedback overwrites rating, comment,
        // selections and photos.
        applyFeedbackFromOrder();
        addCommentLengthFilter();
    }
    /**
     * True only when the award view has tips, an active order exists, the order is not a family
     * member's, and the client info allows tips. A null award view, order or client info each
     * yield false.
     */
    private boolean canShowTips() {
        if ((awardView != null ? awardView.getTips() : null) == null) {
            return false;
        }

        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order == null) {
            return false;
        }

        if (order.isFamilyMemberOrder()) {
            return false;
        }

        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        return  clientInfo != null && clientInfo.isCanUseTips();
    }

    /**
     * Example: with tips allowed and no rating the list holds the scroll area, the statistics view
     * and the award link; once a rating is set the comment link is added as well.
     */
    private void collectVisibleViews() {
        if (visibleViews != null) {
            visibleViews.clear();
        }

        final List views = new ArrayList();

        // May be null if the layout lacks this id; showFinishMode skips null entries.
        views.add(findViewById(R.id.finish_order_scroll));
        views.add(statisticsView);

        if (canShowTips()) {
            views.add(awardLink);
        }

        if (hasRating()) {
            views.add(commentLink);
        }

        visibleViews = views;
    }

    private void setupDimmedViews() {
        // The double-brace form creates an anonymous ArrayList subclass filled in its initializer;
        // wrapping it makes the list read-only.
        dimmedViews = Collections.unmodifiableList(new ArrayList() {{
            add(topBar);
            add(commentEdit);
        }});
    }

    /**
     * Resolves every child view once; all later code uses these fields instead of looking views up
     * again.
     */
    private void bindViews() {
        topBar = findViewById(R.id.top_bar_view);

        statisticsView = findViewById(R.id.finish_order_statistics);
        statisticsView.setListener(this);

        commentLink = findViewById(R.id.finish_order_comment_link);
        // Hidden until a rating exists; the rating handlers fade it in.
        commentLink.setVisibility(GONE);
        awardLink = findViewById(R.id.finish_order_award_link);
        choiceRecycler = findViewById(R.id.choice_recycler);
        ratingBar = findViewById(R.id.finish_order_rating);
        ratingCommentView = findViewById(R.id.finish_order_rating_comment);
        footerButton = findViewById(R.id.finish_order_comment_and_button);
        commentEdit = findViewById(R.id.order_comment);
        awardView = findViewById(R.id.finish_order_award_view);
        transparentBackground = findViewById(R.id.transparent_in_progress_background);
        transferProgress = findViewById(R.id.transfer_in_progress);
        universalButton = findViewById(R.id.universal_button);
        addPhotoButton = findViewById(R.id.order_statistics_add_photo);
        selectedPhotosRecycler = findViewById(R.id.order_statistics_selected_photos);
        statisticsBackground = findViewById(R.id.finish_order_statistics_background);
        feedbackSendProgress = findViewById(R.id.statistics_feedback_send_progress);
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title);
        feedbackSendMsg = findViewById(R.id.statistics_feedback_send_msg);
        feedbackSendBackground = findViewById(R.id.statistics_feedback_send_background);
    }

    private void setupTopBar() {
        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        // The back arrow always returns to FINISH mode, whether the comment or award screen is
        // showing.
        topBar.setClickListener(this::onTopBarClick);
        topBar.setBackButtonFlags(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(ThemeColor.WHITE);
        topBar.setBackBackgroundType(ThemeColor.WHITE);
        topBar.updateViews();
    }

    private void onTopBarClick(View clickedView) {
        showFinishMode();
    }

    /**
     * Runs during initialization while currentRating is still 0, so in attribute mode the chips
     * come from the rating-0 requirements.
     */
    private void setupChoices() {
        choiceAdapter = new FinishOrderChoiceAdapter();

        final OrderProvider orderProvider = OrderProvider.getInstance();

        final boolean hideChoicesList;

        // Attribute mode uses server requirements filtered by rating; otherwise the fixed answer
        // lists from OrderProvider are shown.
        if (AppSettings.isUseClientFeedbackAttributes()) {
            List criterions = getRequirementsForRating(currentRating);

            // An empty requirement list leaves the row hidden until a rating brings chips.
            hideChoicesList = criterions.isEmpty();

            // The requirements reach OrderProvider half a second later rather than immediately.
            new Handler().postDelayed(() -> applyRequirements(orderProvider, criterions), 500);

            choiceAdapter.setItems(buildRequirementItems(criterions));

        } else {
            // With fixed answers the row starts hidden even though it is filled with the neutral
            // answers; a rating later swaps in the right band.
            hideChoicesList = true;

            List answers = orderProvider.getNeutralAnswers();

            choiceAdapter.setItems(buildChoiceItems(answers));
        }

        choiceRecycler.setAdapter(choiceAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        choiceRecycler.setLayoutManager(llm);

        // INVISIBLE keeps the row's space in the layout, so showing it later does not shift the
        // views below.
        choiceRecycler.setVisibility(hideChoicesList ? INVISIBLE : VISIBLE);

        choiceAdapter.setOnItemClickListener(index -> onChoiceClicked(orderProvider, index));

        choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // Returns true only while the list is being dragged and scrollBlocked is still
                // false, handing that gesture to this listener.
                return recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING && !scrollBlocked;
            }

        });
    }

    /**
     * Static so the delayed lambda in setupChoices holds no reference to the view, only to the
     * provider and list.
     */
    private static void applyRequirements(OrderProvider orderProvider, List criterions) {
        orderProvider.setFinishAnswersAttrs(criterions, false);
    }

    /**
     * Toggles one chip. Attribute mode flips the requirement's own selected flag and pushes it to
     * OrderProvider; fixed mode adds or removes an answer built from the chip's title resource in
     * the provider's answer list. Both rebuild the chip items so the highlight follows the stored
     * state.
     */
    private void onChoiceClicked(OrderProvider orderProvider, int clickedIndex) {
        // Once feedback is on the server the chips are read-only.
        if (feedbackSent) {
            return;
        }

        if (AppSettings.isUseClientFeedbackAttributes()) {
            List criterions = orderProvider.getFinishAnswersAttrs(false);
            // An index beyond the stored requirements is ignored.
            if (criterions == null || criterions.size() <= clickedIndex) {
                return;
            }

            Requirement criterion = (Requirement) criterions.get(clickedIndex);
            if (criterion == null) {
                return;
            }

            // The flag lives on the shared Requirement object, so buildRequirementItems below sees
            // the new state.
            criterion.setSelectedFeedback(!criterion.isSelectedFeedback());

            orderProvider.updateFeedbackSelection(criterion, false);

            choiceAdapter.setItems(buildRequirementItems(criterions));

        } else {
            List choiceItems = choiceAdapter.getItems();
            if (choiceItems == null || choiceItems.size() < clickedIndex) {
                return;
            }

            FinishOrderChoiceAdapter.ChoiceItem item = (FinishOrderChoiceAdapter.ChoiceItem) choiceItems.get(clickedIndex);

            // The answer is identified only by its title resource id, which is what
            // containsFinishAnswer and removeFinishAnswer are given.
            FinishOrderAnswer selectedAnswer = new FinishOrderAnswer(item.getTitle());

            boolean isSelected = orderProvider.containsFinishAnswer(selectedAnswer, false);

            if (isSelected) {
                selectedAnswer.setSelected(false);

                orderProvider.removeFinishAnswer(selectedAnswer, false);

            } else {
                selectedAnswer.setSelected(true);

                orderProvider.addFinishAnswer(selectedAnswer, false);
            }

            // Rebuilt from the band last applied so each chip's highlight comes from the
            // provider's updated answer list.
            choiceAdapter.setItems(buildChoiceItems(getChoicesForRating(previousRating)));
        }

        choiceAdapter.notifyDataSetChanged();
    }

    private void setRatingIdle() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.unselected_rating_bar));
    }

    private void setRatingActive() {
        ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.selected_rating_bar));
    }

    private void setupRatingTouch() {
        ratingBar.setOnTouchListener(this::onRatingTouch);
    }

    /**
     * After feedback is sent the touch is consumed so the stars cannot change. Otherwise the
     * drawable follows the finger: selected on press, back to unselected on release with zero
     * stars. Returning false lets RatingBar still handle the touch itself.
     */
    private boolean onRatingTouch(View v, MotionEvent event) {
        if (feedbackSent) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setRatingActive();
                break;
            case MotionEvent.ACTION_UP:
                if (ratingBar.getRating() == 0) {
                    setRatingIdle();
                    break;
                }

                setRatingActive();
                break;
        }

        return false;
    }

    /**
     * Called from updateViews. onRatingPositive is used when neither blacklist nor favourites are
     * enabled; otherwise onRatingNegative, which also adds the favourites line to the hint text
     * and marks ratingChanged.
     */
    private void setupRatingListener() {
        // Restores the default hint only before the first user rating so a later call does not
        // overwrite the rating-specific text.
        if (!ratingChanged) {
            ratingCommentView.setText(R.string.finish_order_rating_comment);
        }

        if (!CrewsManager.getInstance().isBlackListEnabled() && !CrewsManager.getInstance().isFavoritesEnabled()) {
            ratingBar.setOnRatingBarChangeListener(this::onRatingPositive);
        } else {
            ratingBar.setOnRatingBarChangeListener(this::onRatingNegative);
        }
    }

    /**
     * The footer click handler is installed here, so the footer does nothing until updateViews has
     * run.
     */
    private void setupFooterButton() {
        footerButton.setText(R.string.fragment_referral_code_checked_button);
        footerButton.setClickListener(this::onFooterButtonClick);
    }

    /**
     * Falls back to "usual" when there is no active order or assigned crew.
     */
    private void loadFavoriteKind() {
        favoriteKind = getAvailableCrew() != null ? getAvailableCrew().getFavoriteKind() : "usual";
    }

    private void setupCommentLink() {
        commentLink.setTitle(R.string.order_comment_title);
        commentLink.setSubtitle(null);
        commentLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_user_comment));
        commentLink.getClickable().setOnClickListener(this::onCommentClick);
    }

    /**
     * Loads the saved comment into the field before opening, so text typed earlier reappears.
     */
    private void onCommentClick(View clickedView) {
        if (feedbackSent) {
            return;
        }

        commentEdit.setText(comment);

        showCommentScreen();
    }

    /**
     * The award link appears only when canShowTips holds. Its clickable state is true only while
     * getTipsAmount is 0.
     */
    private void setupAwardLink() {
        if (canShowTips()) {
            awardLink.setTitle(R.string.finish_order_user_award_hint);
            awardLink.setSubtitle(null);
            awardLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_award));
            awardLink.setVisibility(VISIBLE);
            awardLink.getClickable().setOnClickListener(this::onAwardClick);
            awardLink.setClickableState(getTipsAmount() == 0);
        } else {
            awardLink.setVisibility(GONE);
        }
    }


    private void setupAwardView() {
        awardView.setListener(this);
        awardView.setListElementsClickable(true);
    }

    /**
     * The transparent overlay swallows every touch while it is visible, so nothing underneath
     * reacts during a payment transfer.
     */
    private void setupDragListener() {
        transparentBackground.setOnTouchListener(FinishOrderCompletionView::consumeTouch);
    }

    public void onAwardClick(View clickedView) {
        showAwardView();
    }

    /**
     * Keeps comment in sync with the field on every change, stored trimmed.
     */
    private void setupCommentWatcher() {
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    comment = s.toString().trim();

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The text is unused; after each uploaded photo the current photo state is saved so an
     * interrupted upload can resume.
     */
    private void onCommentSaved(String text) {
        savePhotoState();

    }


    /**
     * Starts collapsed to zero scale and gone; animateScale grows it when the rating band has a
     * favourite or blacklist action.
     */
    private void setupUniversalButton() {
        universalButton.setScaleX(0);
        universalButton.setScaleY(0);
        universalButton.setVisibility(GONE);
        universalButton.setOnClickListener(this::onUniversalButtonClick);
    }

    /**
     * The view's tag is the rating set by applyRating. Ratings 1 and 2 lead to blacklisting, 4 and
     * 5 to favourites, and 3 or any other value does nothing. Example: tag 2 with kind "usual"
     * asks for confirmation, while tag 2 with kind "black" toggles back to "usual" at once.
     */
    private void onUniversalButtonClick(View clickedView) {
        if (feedbackSent) {
            return;
        }

        Object tag = clickedView.getTag();

        if (tag == null) {
            return;
        }

        try {

            // The tag is an Integer, so its text form always parses; any other tag type would be
            // caught and logged below.
            int ratingViewTag = Integer.parseInt(tag.toString());

            switch (ratingViewTag) {
                case 1:
                case 2:
                    if (!favoriteKind.equals("black")) {

                        confirmBlackList();

                        return;
                    }

                    toggleBlackList();

                    break;

                case 4:

                case 5:

                    if (!favoriteKind.equals("favourite")) {

                        confirmWhiteList();

                        return;
                    }

                    // Already a favourite: asks whether to keep that status. The dialog cannot be
                    // cancelled, so one of the two answers always runs.
                    new ConfirmDialog.AlertDialogBuilder((AppCompatActivity) getContext())
                            .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                            .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                            .setPositiveButton(R.string.app_yes, this::onKeepInFavorites)
                            .setNegativeButton(R.string.app_no, this::onKeepUsual)
                            .setCancelable(false)
                            .show(null);

                    break;
                default:
                    break;
            }

        } catch (NumberFormatException e) {
            Logger2.getInstance().logException(e);
        }
    }


    /**
     * Only the local kind and the button change; the crew object is left as it is.
     */
    private void onKeepInFavorites() {
        favoriteKind = "favourite";
        updateFavoriteButton();
    }

    /**
     * Also writes "usual" into the crew and the active order through refreshFavoriteKind.
     */
    private void onKeepUsual() {
        favoriteKind = "usual";
        updateFavoriteButton();
        refreshFavoriteKind();
    }

    /**
     * Ratings below 3 show the blacklist style and 4 or above the favourite style; at exactly 3
     * the button is left unchanged.
     */
    private void updateFavoriteButton() {
        if (currentRating < 3) {
            updateBlackButtonView();
        } else if (currentRating >= 4) {
            updateFavoriteButtonView();
        }
    }


    /**
     * Shown only when the context is an AppCompatActivity; choosing yes calls toggleBlackList, and
     * choosing no leaves the kind unchanged.
     */
    private void confirmBlackList() {
        if (getContext() instanceof AppCompatActivity) {
            new ConfirmDialog.AlertDialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_black_dialog_message)
                    .setPositiveButton(R.string.app_yes, this::toggleBlackList)
                    .setNegativeButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(ConfirmDialog.AlertDialogBuilder.getDefaultTag());
        }
    }


    /**
     * Same flow for favourites; yes calls toggleFavorite.
     */
    private void confirmWhiteList() {
        if (getContext() instanceof AppCompatActivity) {
            new ConfirmDialog.AlertDialogBuilder((AppCompatActivity) getContext())
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(R.string.add_driver_to_white_dialog_message)
                    .setPositiveButton(R.string.app_yes, this::toggleFavorite)
                    .setNegativeButton(R.string.app_no, null)
                    .setCancelable(true)
                    .show(ConfirmDialog.AlertDialogBuilder.getDefaultTag());
        }
    }

    /**
     * Switches between "black" and "usual", then writes the result to the crew before restyling
     * the button.
     */
    private void toggleBlackList() {
        if (!favoriteKind.equals("black")) {
            favoriteKind = "black";
        } else {
            favoriteKind = "usual";
        }
        refreshFavoriteKind();
        updateBlackButtonView();
    }

    /**
     * Switches between "favourite" and "usual" and restyles the button only; the crew is updated
     * at submit time.
     */
    private void toggleFavorite() {
        if (!favoriteKind.equals("favourite")) {
            favoriteKind = "favourite";
        } else {
            favoriteKind = "usual";
        }
        updateFavoriteButtonView();
    }

    /**
     * Stores the kind on the assigned crew and sets that crew on the active order again, so the
     * order holds the updated crew. Nothing happens without an assigned crew.
     */
    private void refreshFavoriteKind() {
        CrewInfo availableCrew = getAvailableCrew();
        if (availableCrew != null) {
            availableCrew.setFavoriteKind(favoriteKind);

            CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
            if (order != null) {
                order.setAssignedCrew(availableCrew);
            }
        }
    }

    /**
     * The "done" style uses the accent colour and the done icon; otherwise the plain icon and the
     * toolbar title colour.
     */
    private void updateBlackButtonView() {
        if (favoriteKind.equals("black")) {
            universalButton.setText(R.string.finish_order_add_crew_button_negative_done_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_black_list_done);
            if (drawable != null) {
                drawable = scaleDrawable(drawable);
                universalButton.setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_black_list);
            if (drawable != null) {
                drawable = scaleDrawable(drawable);
                universalButton.setCompoundDrawables(null, drawable, null, null);
            }
            universalButton.setText(R.string.finish_order_add_crew_button_negative_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
        }
    }

    /**
     * The favourite "done" icon is tinted with the heart colour; the plain state uses the untinted
     * icon.
     */
    private void updateFavoriteButtonView() {
        if (favoriteKind.equals("favourite")) {
            universalButton.setText(R.string.finish_order_add_crew_button_positive_done_text);
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_favorite_list_done, R.color.favorite_heart_color);
            if (drawable != null) {
                drawable = scaleDrawable(drawable);
                universalButton.setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            Drawable drawable = BitmapUtils.getDrawable(R.drawable.ic_favorite_list);
            if (drawable != null) {
                drawable = scaleDrawable(drawable);
                universalButton.setCompoundDrawables(null, drawable, null, null);
            }
            universalButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));
            universalButton.setText(R.string.finish_order_add_crew_button_positive_text);
        }
    }

    /**
     * In AWARD mode, tips go to Google Pay or to a card (an all-digit id); other ids are
     * ignored. COMMENT and AWARD_COMPLETE save the comment and return to FINISH. FINISH submits.
     */
    public void onFooterButtonClick(View clickedView) {
        // The payment total is logged on every footer press, whatever the mode.
        sendPaymentEvent();

        if (displayMode == DisplayMode.AWARD) {

            AwardView.SelectedPayment selectedPayment = awardView.getSelectedPaymentItem();
            if (selectedPayment != null) {
                if (selectedPayment.getId().equals("google_pay")) {
                    if (listener != null) {
                        listener.payWithGooglePay();
                    }

                } else {
                    if (selectedPayment.isSelected()) {
                        if (CARD_ID_PATTERN.matcher(selectedPayment.getId()).matches()) {
                            if (listener != null && awardView != null) {
                                listener.payWithCard(awardView.getTipsValue(), selectedPayment.getId());
                            }
                        }
                    } else {
                        if (CARD_ID_PATTERN.matcher(selectedPayment.getId()).matches()) {
                            if (listener != null && awardView != null) {
                                listener.payWithTips(awardView.getTipsValue(), selectedPayment.getId());
                            }
                        }
                    }
                }
            }
        } else if (displayMode != DisplayMode.FINISH) {
            // Takes the field's raw text, whereas the watcher stores a trimmed copy.
            comment = commentEdit.getText().toString();
            showFinishMode();
        } else {
            onSubmitClick();
        }

        // Logged after the mode-specific action, so it also runs when a submit only asks for a
        // comment.
        AnalyticsManager.getInstance().logActionButtonClick();
    }

    /**
     * Runs from the delayed post made in onAttachedToWindow.
     */
    private void onDelayedRefresh() {
        if (listener != null) {
            listener.refreshOrder();
        }
    }

    /**
     * Example: rating 2, empty comment and the required-comment setting on makes the host call
     * clickCommentLink and nothing is sent. Rating 0 with no comment, chips or crew change calls
     * onFinished directly. With no listener the first branch always runs.
     */
    private void onSubmitClick() {
        sendOrderFinishEvent();

        if (canSubmitFeedback() || listener == null) {
            if (shouldAskComment()) {
                if (listener != null) {
                    listener.onActionRequested(this::clickCommentLink);
                }

                return;
            }

            submitFeedback();

        } else {
            listener.onFinished();
        }
    }


    public void setListener(FinishOrderListener listener) {
        this.listener = listener;
    }

    /**
     * Toggles the blocking overlay and the transfer spinner together; either may be absent from
     * the layout.
     */
    public void setLoadingVisible(boolean visible) {
        if (transparentBackground != null) {
            transparentBackground.setVisibility(visible ? VISIBLE : GONE);
        }

        if (transferProgress != null) {
            transferProgress.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Returns to FINISH mode. The statistics view being shown means the finish views are already
     * visible. The comment screen fades out and its field is disabled when the fade ends. The
     * award view ends hidden. The footer is enabled again and relabelled.
     */
    public void showFinishMode() {
        if (!statisticsView.isShown()) {
            for (final View view : (List<View>) visibleViews) {
                if (view != null) {
                    view.setAlpha(0f);
                    view.setVisibility(View.VISIBLE);
                    view.animate()
                            .alpha(view.getId() == R.id.finish_order_award_link && getTipsAmount() != 0 ? 0.45f : 1f)
                            .setDuration(200)
                            .start();
                }
            }

            hideKeyboard(commentEdit);
        }

        if (commentEdit.isShown()) {
            for (final View view : (List<View>) dimmedViews) {
                if (view != null) {
                    view.animate()
                            .alpha(0f)
                            .setDuration(200)
                            .withEndAction(() -> hideCommentAndDisable(view))
                            .start();
                }
            }

            hideKeyboard(commentEdit);
        }

        // The award view is set transparent at once and hidden when the 200 ms animation ends.
        if (awardView.isShown()) {
            awardView.setAlpha(0f);
            awardView.setVisibility(View.VISIBLE);
            awardView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> hideAward())
                    .start();
        }

        // The comment link shows the comment itself when there is one, otherwise the default
        // title.
        if (TextUtils.isEmpty(comment)) {
            commentLink.setTitle(R.string.order_comment_title);
        } else {
            commentLink.setTitle(comment);
        }

        footerButton.setEnabled(true);
        footerButton.setClickable(true);
        footerButton.setFocusable(true);
        footerButton.setText(R.string.fragment_referral_code_checked_button);

        // Called before the null check below, so awardView is expected to be bound here.
        awardView.hideConfirmation();

        if (awardView != null) {
            // The gateway code is used as a format pattern with the order cost as its only
            // argument; a cost of 0 or less clears the subtitle.
            double totalTips = OrderProvider.getInstance().getOrderCost();
            if (totalTips > 0d) {
                String template = PaymentController.getInstance().getGatewayCode();
                awardLink.setSubtitle(String.format(template, totalTips));
            } else {
                awardLink.setSubtitle(null);
            }
        }

        // Set last so the footer acts in FINISH mode only after the views have started switching
        // back.
        displayMode = DisplayMode.FINISH;
    }

    /**
     * Runs as the end action of the award view's fade-in, so the title and footer change once the
     * award view is fully visible.
     */
    private void showAwardScreen() {
        topBar.setTitle(getContext().getString(R.string.award_screen_title));
        topBar.setTitleSingleLine();
        topBar.setVisibility(View.VISIBLE);
        topBar.setAlpha(1f);
        topBar.updateViews();

        // The footer now pays tips; onFooterButtonClick checks displayMode AWARD for this.
        footerButton.setText(R.string.tips_bnt_title);

        resetAwardViews();

        awardView.refresh();

        displayMode = DisplayMode.AWARD;
    }

    /**
     * Hides the transfer overlay and spinner in case a previous payment left them visible, and
     * clears any tip confirmation.
     */
    private void resetAwardViews() {
        View transParentView = transparentBackground;
        if (transParentView != null) {
            transParentView.setVisibility(View.GONE);
        }

        View transferView = transferProgress;
        if (transferView != null) {
            transferView.setVisibility(View.GONE);
        }

        if (awardView != null) {
            awardView.hideConfirmation();
        }
    }

    /**
     * Called by the host after a tip is paid. Showing the confirmation and moving to
     * AWARD_COMPLETE means the next footer press saves the comment and returns to FINISH.
     */
    public void onAwardCompletedAlt() {
        if (awardView != null) {
            awardView.showConfirmation();
            awardLink.setClickableState(getTipsAmount() == 0);
        }

        if (footerButton != null) {
            footerButton.setText(R.string.fragment_referral_code_checked_button);
        }

        hideKeyboard(commentEdit);

        displayMode = DisplayMode.AWARD_COMPLETE;
    }

    public void setAwardLinkClickable(boolean isActive) {
        awardLink.setClickableState(isActive);
    }

    public void hideAward() {
        awardView.setVisibility(GONE);
    }

    /**
     * Always true, so every touch reaching the drag handlers is forwarded.
     */
    private boolean canDrag() {
        return true;
    }

    /**
     * This view receives the drag callbacks, among them hideStatistics and
     * showStatisticsBackground.
     */
    private void initDragController() {
        dragController = new DragController();
        dragController.setListener(this);
    }

    public void refreshAward() {
        if (awardView != null) {
            awardView.showCardsUpdating();
        }
    }

    /**
     * Only when trip cost is shown on completion: shows the backdrop, expands the statistics panel
     * and logs the expand event.
     */
    public void refreshAwardPlaceholder() {
        if (!AppSettings.isShowTripCostOnCompletion()) {
            return;
        }

        statisticsBackground.setVisibility(VISIBLE);
        statisticsView.setCollapsed(false);
        sendStatisticsExpandEvent();
    }

    /**
     * Installs the rating listener and the footer handler; until this runs neither stars nor
     * footer react.
     */
    @Override
    public void updateViews() {
        setupRatingListener();
        setupFooterButton();
    }

    /**
     * Messages go through the host; without a listener they are dropped.
     */
    @Override
    public void showMessage(int message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    /**
     * Looks up the photo path at the given index in PhotoSelector and, if the file exists and is
     * readable, passes it to the host with canAddPhoto false. An index past the list or an empty
     * path is ignored.
     */
    @Override
    public void onFileRemoved(int index) {
        List paths = PhotoSelector.getInstance().getPhotoPaths();

        if (index < paths.size()) {
            String filePath = (String) paths.get(index);

            if (filePath != null && !filePath.isEmpty()) {

                File file = new File(filePath);

                if (listener != null && file.exists() && file.canRead()) {
                    listener.addPhoto(filePath, false);
                }
            }
        }
    }

    /**
     * A non-empty id goes straight to the host. An empty or null id starts creating a new card:
     * the request carries empty fields plus any pending phone, runs on an IO thread and reports
     * back on the main thread to onCardResult or onPaymentError.
     */
    @Override
    public void onPaymentSelected(String cardId) {
        if (cardId != null && !cardId.isEmpty()) {
            if (listener != null) {
                listener.onCardSelected(cardId);
            }

        } else {
            CardForGate card = new CardForGate("", "", "", "");

            String paymentPhone = PaymentController.getInstance().getPendingCardPhone();
            if (paymentPhone != null && !paymentPhone.isEmpty()) {
                card.setCardPhone(paymentPhone);
                // The pending phone is cleared after being copied, so it is attached to one card
                // request only.
                PaymentController.getInstance().setPendingCardPhone(null);
            }

            if (awardView != null) {
                awardView.showProgress(true);
            }

            Disposable disposable = PaymentController.getInstance()
                    .createCommonCard(card)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            value -> onCardResult(value),
                            error -> onPaymentError(error)
                    );

            // Added to subscriptions so detaching the view disposes the request.
            subscriptions.add(disposable);
        }
    }

    @Override
    public void onInfoClick() {
        if (listener != null) {
            listener.onInfoClick();
        }
    }

    /**
     * Only refreshes the statistics content, the same as refreshStatistics.
     */
    public void collapseStatistics() {
        statisticsView.refreshContent();
    }

    /**
     * Does nothing unless trip cost is shown on completion; otherwise it hides the backdrop and
     * marks the panel collapsed.
     */
    @Override
    public void hideStatistics() {
        if (!AppSettings.isShowTripCostOnCompletion()) {
            return;
        }

        statisticsBackground.setVisibility(GONE);
        statisticsView.setCollapsed(true);
    }

    /**
     * Changes only the mode, not the views, so the footer action can differ from what is on
     * screen.
     */
    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
    }

    public boolean isAwardMode() {
        return displayMode == DisplayMode.AWARD;
    }

    public boolean isNotFinishMode() {
        return displayMode != DisplayMode.FINISH;
    }

    public void refreshStatistics() {
        statisticsView.refreshContent();
    }

    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        if (statisticsView != null) {
            statisticsView.setCurrentHistoryItem(item);
        }
    }

    public void setLastLoadedPaymentOptions(PaymentOptions options) {
        statisticsView.setLastLoadedPaymentOptions(options);
    }

    public double getAwardAmount() {
        if (awardView != null) {
            return awardView.getAwardAmount();
        }

        return 0;
    }

    public void setListElementsClickable(boolean isClickable) {
        if (awardView != null) {
            awardView.setListElementsClickable(isClickable);
        }
    }

    @Override
    public void setActionButtonEnabled(boolean isEnabled) {
        footerButton.setEnabled(isEnabled);
        footerButton.setClickable(isEnabled);
        footerButton.setFocusable(isEnabled);
    }

    /**
     * Forwards the in-progress state to the footer button.
     */
    public void setActionButtonInProgress(boolean isBlocked) {
        footerButton.setInProgress(isBlocked);
    }

    /**
     * Reloads the award list and makes its items tappable again.
     */
    public void resetAwardListClickable() {
        if (awardView != null) {
            awardView.refresh();
            awardView.setListElementsClickable(true);
        }
    }

    public void refreshAwardList() {
        if (awardView != null) {
            awardView.scheduleScrollDown();
        }
    }

    /**
     * Used by the failure dialog's retry button. If the rating already reached the server only the
     * remaining photos are uploaded; otherwise the whole submission runs again.
     */
    public void retryFeedback() {
        if (feedbackSent) {
            uploadPhotos();
            return;
        }

        submitFeedback();
    }

    /**
     * Clears the tip value in the award view and the amount shown under the award link.
     */
    public void resetAwardLink() {
        if (awardView != null) {
            awardView.resetTipsValue();
        }

        LinkToOtherOptionView linkView = awardLink;

        if (linkView != null) {
            linkView.setSubtitle(null);
        }
    }

    /**
     * Appends the comment filter after any filters already on the field, so those from the layout
     * keep working.
     */
    private void addCommentLengthFilter() {
        ArrayList filters = new ArrayList(Arrays.asList(commentEdit.getFilters()));
        filters.add(new CommentInputFilter());
        InputFilter[] newFilters = new InputFilter[filters.size()];
        filters.toArray(newFilters);

        commentEdit.setFilters(newFilters);
    }

    /**
     * Same subtitle formatting as in showFinishMode, but driven by getTipsAmount instead of the
     * order cost.
     */
    private void updateTipsSubtitle() {
        double totalTips = getTipsAmount();

        if (awardView != null) {
            if (totalTips > 0d) {
                String template = PaymentController.getInstance().getGatewayCode();
                awardLink.setSubtitle(String.format(template, totalTips));
            } else {
                awardLink.setSubtitle(null);
            }
        }
    }

    private void setupAddPhotoButton() {
        addPhotoButton.setText(R.string.order_statistics_add_photo);
        addPhotoButton.setOnClickListener(this::onAddPhotoClick);
    }

    /**
     * The analytics event is logged only when a host listener exists.
     */
    private void onAddPhotoClick(View clickedView) {
        if (listener != null) {
            listener.addPhoto(null, true);
            sendAddPhotoEvent();
        }
    }

    /**
     * filesList is the earlier set of paths; every current path not in it is treated as newly
     * added. Passing an empty list therefore empties addedPhotos. The list scrolls to its end half
     * a second later.
     */
    public void updatePhotoList(List filesList) {
        if (filesAdapter != null) {
            List files = getFilesAdapterData();
            filesAdapter.setFiles(files);

            addedPhotos.clear();
            addedPhotos.addAll(getNewPhotoPaths(filesList));

            filesAdapter.setFavoriteFiles(addedPhotos);
            filesAdapter.notifyDataSetChanged();

            new Handler().postDelayed(() -> scrollPhotosToEnd(files), 500);
        }
    }

    /**
     * Example: old [a] and current [a, b] give [b]. An empty or null old list gives an empty
     * result even though every current path is new.
     */
    private List getNewPhotoPaths(List oldPhotos) {
        List newPhotos = new ArrayList();

        final List listPhotos = PhotoSelector.getInstance().getPhotoPaths();

        if (oldPhotos != null && !oldPhotos.isEmpty() && listPhotos != null && !listPhotos.isEmpty()) {
            for (Object o : listPhotos) {

                String photo = (String) o;

                if (photo != null && !photo.isEmpty() && !oldPhotos.contains(photo)) {
                    newPhotos.add(photo);
                }
            }
        }

        return newPhotos;
    }

    /**
     * Removes the photo at this index from PhotoSelector and animates the removal. The range
     * update makes the following items rebind with their new positions.
     */
    @Override
    public void onFileAdded(int index) {
        List files = PhotoSelector.getInstance().getPhotoPaths();

        // An index past the current list is ignored.
        if (index >= files.size()) {
            return;
        }

        PhotoSelector.getInstance().removePhoto(index);

        List paths = PhotoSelector.getInstance().getPreviewPaths();

        filesAdapter.setFiles(getFilesAdapterData());
        filesAdapter.notifyItemRemoved(index);
        filesAdapter.notifyItemRangeChanged(index, paths.size());
    }

    /**
     * Photo controls appear only when feedback photos are enabled in AppSettings.
     */
    private void showPhotoListIfAny() {
        if (!AppSettings.isUseClientFeedbackPhotos()) {
            return;
        }

        addPhotoButton.setVisibility(View.VISIBLE);
        selectedPhotosRecycler.setVisibility(View.VISIBLE);
    }

    private void hidePhotoList() {
        addPhotoButton.setVisibility(View.GONE);
        selectedPhotosRecycler.setVisibility(View.GONE);
    }

    /**
     * Serialises the selected, uploaded and newly added path lists to JSON in OrderProvider;
     * restorePhotos reads the same format back.
     */
    private void savePhotoState() {
        ArrayList listPhotos = PhotoSelector.getInstance().getPhotoPaths();
        PhotoListKeeper keeper = new PhotoListKeeper(listPhotos, uploadedPhotos, addedPhotos);
        String photos = PhotoListKeeper.toJsonString(keeper);

        OrderProvider.getInstance().savePhotos(photos);
    }

    /**
     * Stacking from the end and scrolling to the last item keeps the newest photos in view.
     */
    private void setupPhotoList() {
        final List files = getFilesAdapterData();

        filesAdapter = new SelectedFileAdapter();
        filesAdapter.setFiles(files);
        selectedPhotosRecycler.setAdapter(filesAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        llm.setStackFromEnd(true);
        selectedPhotosRecycler.setLayoutManager(llm);

        filesAdapter.setListener(this);
        filesAdapter.notifyDataSetChanged();

        selectedPhotosRecycler.scrollToPosition(files.size() - 1);
    }

    /**
     * Pairs each preview path with the photo path at the same index; if the lists differ in length
     * the result is empty. Pairs with an empty member are skipped. Example: previews [p1, p2] and
     * photos [f1, ""] give [(p1, f1)].
     */
    private List<Pair<String, String>> getFilesAdapterData() {
        final List imagesPaths = PhotoSelector.getInstance().getPreviewPaths();
        final List thumbsPaths = PhotoSelector.getInstance().getPhotoPaths();
        List<Pair<String, String>> data = new ArrayList<>();

        if (imagesPaths == null || thumbsPaths == null || imagesPaths.size() != thumbsPaths.size()) {
            return data;
        }

        int size = thumbsPaths.size();

        for (int i = 0; i < size; i++) {
            String image = (String) imagesPaths.get(i);
            String thumb = (String) thumbsPaths.get(i);

            if (image != null && !image.isEmpty() && thumb != null && !thumb.isEmpty()) {
                data.add(new Pair<>(image, thumb));
            }
        }

        return data;
    }

    /**
     * Drag handling is wired only when the statistics panel is shown.
     */
    private void setupDraggableTouch() {
        if (!AppSettings.isShowTripCostOnCompletion()) {
            return;
        }

        statisticsView.getDraggableView().setOnTouchListener(this::onDraggableTouch);
    }

    /**
     * Every event is forwarded to the drag controller and always consumed, so the handle never
     * passes touches through.
     */
    private boolean onDraggableTouch(View view, MotionEvent event) {
        if (canDrag() && event != null) {
            dragController.handleTouch(buildTouchArgs(event));
        }

        return  true;
    }

    private void setupTouchDispatch() {
        if (!AppSettings.isShowTripCostOnCompletion()) {
            return;
        }

        statisticsView.setOnTouchListener(this::onDraggableDispatch);
    }

    /**
     * Touches anywhere on the statistics view are re-dispatched to the drag handle, so dragging
     * works from the whole panel.
     */
    private boolean onDraggableDispatch(View view, MotionEvent event) {
        if (canDrag() && event != null) {
            statisticsView.getDraggableView().dispatchTouchEvent(event);
        }

        return  true;
    }

    private void setupStatisticsClick() {
        if (!AppSettings.isShowTripCostOnCompletion()) {
            return;
        }

        // Tapping the dim backdrop collapses the panel.
        statisticsBackground.setOnClickListener(this::animateCollapse);
    }

    /**
     * Shrinks the detail view from its current height to the panel's minimum size while fading the
     * backdrop from 1 to 0, both over 150 ms. When the height animation ends the detail view is
     * set to zero height and the panel is hidden.
     */
    private void animateCollapse(View clickedView) {
        PropertyAnimation heightAnim = ViewAnimUtils.createAnimator(
                statisticsView.getDetailView(),
                ViewAnimUtils.AnimProperty.HEIGHT,
                statisticsView.getDetailView().getHeight(),
                statisticsView.getMinSize(),
                150);

        heightAnim.setEndListener(this::collapseDetail);

        PropertyAnimation alphaAnim = ViewAnimUtils.createAnimator(
                statisticsBackground,
                ViewAnimUtils.AnimProperty.ALPHA,
                1,
                0,
                150);

        heightAnim.animateForward();

        alphaAnim.animateForward();
    }

    private void collapseDetail() {
        ViewAnimUtils.setHeightZero(statisticsView.getDetailView());
        hideStatistics();
    }

    /**
     * A collapsed panel is reported as TOP_POSITION and an expanded one as BOTTOM_POSITION.
     * Returns null when the panel is disabled or missing.
     */
    private DragController.DragTouchArgs buildTouchArgs(MotionEvent event) {
        if (!AppSettings.isShowTripCostOnCompletion() || statisticsView == null) {
            return null;
        }

        return new DragController.DragTouchArgs(
                event,
                statisticsView.getDraggableTop(),
                statisticsView.getMinSize(),
                statisticsView.getMaxSize(),
                statisticsView.getDetailView(),
                statisticsView.getDraggableView(),
                statisticsBackground,
                statisticsView.isCollapsed() ? DragController.DragPosition.TOP_POSITION : DragController.DragPosition.BOTTOM_POSITION);
    }

    /**
     * When collapsed, the backdrop is made visible but fully transparent.
     */
    @Override
    public void showStatisticsBackground() {
        if (!AppSettings.isShowTripCostOnCompletion()) {
            return;
        }

        statisticsBackground.setAlpha(statisticsView.isCollapsed() ? 0f : 1f);
        statisticsBackground.setVisibility(View.VISIBLE);
    }

    /**
     * Restores a screen whose order already carries server feedback: input is locked, the rating,
     * comment and chip selections are restored, the favourite button is disabled, and saved photos
     * are reloaded. Without an active order or feedback nothing changes.
     */
    private void applyFeedbackFromOrder() {
        final OrderProvider orderProvider = OrderProvider.getInstance();

        CreatedOrder currentOrder = orderProvider.getActiveOrder();
        if (currentOrder == null) {
            return;
        }

        Feedback feedback = currentOrder.getFeedback();
        if (feedback == null) {
            return;
        }

        feedbackSent = true;

        currentRating = feedback.getRating();

        // The stars are set on a later pass of the main loop, not during construction.
        ratingBar.post(() -> applyFeedbackRating(feedback));

        universalButton.setClickable(!feedbackSent);
        universalButton.setFocusable(!feedbackSent);
        universalButton.setEnabled(!feedbackSent);

        if (AppSettings.isUseClientFeedbackAttributes()) {

            comment = feedback.getComment();
            if (comment != null && !comment.isEmpty()) {
                commentLink.setTitle(comment);
            }

            // Marks the requirements for the restored rating whose ids appear in the stored
            // attributes.
            markSelectedRequirements(feedback.getAttributes(), getRequirementsForRating(currentRating));

        } else {
            // Fixed-answer mode parses the layout written by getCommentText: comment, a blank
            // line, then one answer title per line. Example: "Late\n\nGood music" restores comment
            // "Late" and selects the answer titled "Good music".
            String text = feedback.getComment();
            if (text != null && !text.isEmpty()) {
                // Carriage returns are removed so that CR-LF text still splits on the line
                // separator.
                text = text.replaceAll("\\r", "");
                String separator = System.getProperty("line.separator");

                if (separator != null) {
                    int dubCharIndex = text.indexOf(separator + separator);
                    if (dubCharIndex != -1) {
                        String commentText = text.substring(0, dubCharIndex);
                        if (!commentText.isEmpty()) {
                            comment = commentText;
                            commentLink.setTitle(commentText);
                        }

                        String answersText = text.substring(dubCharIndex + 1);
                        if (!answersText.isEmpty()) {
                            selectAnswersFromComment(text.split(separator));
                        }

                    } else if (text.indexOf(separator) != -1) {
                        // With no blank line but several lines, every line is matched as a
                        // possible answer.
                        selectAnswersFromComment(text.split(separator));
                    }
                }
            }
        }

        // Photos are restored in every case, even when no comment was stored.
        restorePhotos();
    }

    /**
     * Reloads the JSON written by savePhotoState into PhotoSelector, uploadedPhotos and
     * addedPhotos, then refreshes the list. Example: two paths already sent set photoIndex to 3,
     * so the next upload continues the numbering.
     */
    private void restorePhotos() {
        String photos = OrderProvider.getInstance().getSavedPhotos();
        PhotoListKeeper keeper = PhotoListKeeper.fromJsonString(photos);
        if (keeper.isEmpty()) {
            return;
        }

        List selected = keeper.getSelected();
        List send = keeper.getSend();
        List added = keeper.getAdded();

        if (selected == null || selected.isEmpty()) {
            return;
        }

        PhotoSelector photoSelector = PhotoSelector.getInstance();
        photoSelector.setPhotoPaths(new ArrayList(selected));

        if (send != null && !send.isEmpty()) {
            uploadedPhotos.addAll(send);
            photoIndex = send.size() + 1;
            filesAdapter.setSelectedFiles(uploadedPhotos);
        }

        if (added != null && !added.isEmpty()) {
            addedPhotos.addAll(added);
            filesAdapter.setFavoriteFiles(addedPhotos);
        }

        updatePhotoList(new ArrayList());
    }

    /**
     * Each non-blank line is mapped to an answer resource id and compared with the titles of the
     * current band's answers. An unmatched line maps to 0, which matches no title. The chips are
     * rebuilt 200 ms later.
     */
    private void selectAnswersFromComment(String[] answersText) {
        if (answersText.length <= 0) {
            return;
        }

        List answers = getChoicesForRating(currentRating);
        if (answers == null) {
            return;
        }

        for (String text : answersText) {

            if (text != null && !text.trim().isEmpty()) {
                for (Object o : answers) {
                    FinishOrderAnswer answer = (FinishOrderAnswer) o;

                    // Titles are resource ids, so a plain int comparison is enough.
                    if (answer.getTitle() == findChoiceResId(text.trim())) {
                        answer.setSelected(true);
                    }
                }
            }
        }

        new Handler().postDelayed(() -> updateAnswerList(answers), 200);
    }

    /**
     * For each requirement, looks for a stored attribute with the same id and marks the
     * requirement selected on the first match. The chips are refreshed half a second later.
     */
    private void markSelectedRequirements(final List attributes, final List criterions) {
        if (attributes == null || attributes.isEmpty() || criterions.isEmpty()) {
            return;
        }

        Iterator iterator = criterions.iterator();
        while (iterator.hasNext()) {
            Requirement criterion = (Requirement) iterator.next();

            if (criterion == null) {
                continue;
            }

            Iterator attributeIterator = attributes.iterator();

            while (attributeIterator.hasNext()) {
                Feedback.Attributes entry = (Feedback.Attributes) attributeIterator.next();

                if (entry != null && criterion.getRequirementId() == entry.getId()) {
                    criterion.setSelectedFeedback(true);
                    break;
                }
            }
        }

        new Handler().postDelayed(() -> updateChoiceList(criterions), 500);
    }

    private void applyFeedbackRating(Feedback feedback) {
        ratingBar.setRating(feedback.getRating());
    }

    /**
     * Does nothing for an empty list.
     */
    private void scrollPhotosToEnd(List files) {
        if (selectedPhotosRecycler != null && files.size() >= 1) {
            selectedPhotosRecycler.smoothScrollToPosition(files.size() - 1);
        }
    }

    /**
     * Nudges the choice row when the answers overflow the screen. Example: screen 1080, item 300,
     * margin 16 gives deltas 748, 448, 148 and then -152; -152 exceeds half an item, so the loop
     * stops and the row scrolls by 150, capped at half an item, after 100 ms. If eight items still
     * fit, delta stays non-negative and nothing scrolls.
     */
    private void layoutAnswerItems() {
        int answerWidth = (int) getResources().getDimension(R.dimen.answer_item_width);
        int margin = (int) getResources().getDimension(R.dimen.small_margin);
        int screenWith = ScreenUtils.getScreenWidth();

        int delta = 0;

        for (int i = 1; i <= 8; i++) {
            delta = screenWith - (answerWidth * i + margin * 2);

            if (delta < 0 && Math.abs(delta) > answerWidth * 0.5) {
                break;
            }
        }

        if (delta < 0) {
            int finalValue = (int) ((Math.abs(delta) > answerWidth * 0.5) ? answerWidth * 0.5 : Math.abs(delta));
            new Handler().postDelayed(() -> scrollChoiceTo(finalValue), 100);
        }
    }

    private void scrollChoiceTo(int value) {
        choiceRecycler.smoothScrollBy(value, 0);
    }

    /**
     * Consumes every touch so nothing below the transparent overlay receives it.
     */
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Stops the award progress, tells the host with a null card and logs the error.
     */
    private void onPaymentError(Throwable error) {
        if (awardView != null) {
            awardView.showProgress(false);
        }

        if (listener != null) {
            listener.onCardSelected(null);
        }

        Logger2.getInstance().logException(error);
    }

    /**
     * When PaymentController's first check reports that flow as enabled and the award view exists,
     * a present authorization id opens the wait dialog and its absence shows an error message; the
     * method returns there. Otherwise a non-empty authorization path is opened as an intent URI if
     * something can handle it, or the agreement dialog is shown when required, or the path goes to
     * the host.
     */
    private void onCardResult(CommonCard card) {
        // The request was built from a CardForGate, so the result is treated as one.
        CardForGate requestedCard = (CardForGate) card;

        if (!PaymentController.getInstance().isSberPayDisabled() && awardView != null) {
            if (requestedCard.getAuthorizationId() != null) {
                awardView.showSberWaitDialog(awardView.getEndListener());
            } else {
                showMessage(R.string.dialog_about_unable_to_cancel_order_title);
            }

            awardView.showProgress(false);
            return;
        }

        if (requestedCard.needToOpenSBOL()
                && requestedCard.getAuthorizationPath() != null
                && !requestedCard.getAuthorizationPath().isEmpty()) {
            UrlOpener.openIntentUriIfResolvable(getContext(), requestedCard.getAuthorizationPath(), Logger2.getInstance());

            // Marks that the external authorization was opened.
            PaymentController.getInstance().setAuthorizationOpened(true);

        } else if (PaymentController.getInstance().needsCardAgreement()) {
            showCardAgreement(requestedCard.getAuthorizationPath());

        } else {
            if (listener != null) {
                listener.onCardSelected(requestedCard.getAuthorizationPath());
            }
        }

        if (awardView != null) {
            awardView.showProgress(false);
        }
    }

    /**
     * Shown non-cancellable through the activity's fragment manager, so the context must be a
     * FragmentActivity.
     */
    private void showCardAgreement(String authPath) {
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setAuthorizationPath(authPath);
        dialog.setCancelable(false);
        dialog.setListener(getCardAgreementDialogListener());
        dialog.showDialog(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * Only agreement forwards a result, the redirect URL, to the host; messages are passed on, and
     * cancel and dismiss do nothing.
     */
    private CardAgreementDialog.Listener getCardAgreementDialogListener() {
        return new CardAgreementDialog.Listener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onAgreed(String redirectUrl) {
                if (listener != null) {
                    listener.onCardSelected(redirectUrl);
                }
            }

            @Override
            public void onMessage(int message) {
                showMessage(message);
            }

            @Override
            public void onDismiss() {

            }
        };
    }

    /**
     * There is something to send when any of these holds: a rating, a comment, a changed favourite
     * status, or a selected requirement.
     */
    private boolean canSubmitFeedback() {
        return currentRating > 0 || (comment != null && !comment.isEmpty()) || needsCrewStatusChange() || hasSelectedRequirements();
    }

    /**
     * Only with favourites enabled. Example: stored "favourite" with local "usual" returns true,
     * stored "usual" with local "usual" returns false, and local "black" returns true whatever is
     * stored.
     */
    private boolean needsCrewStatusChange() {
        if (CrewsManager.getInstance().isFavoritesEnabled()) {
            CrewInfo crew = getAvailableCrew();
            String kind = crew != null ? crew.getFavoriteKind() : "usual";

            if ((kind.equals("favourite")
                    && this.favoriteKind.equals("usual"))
                    || (kind.equals("usual")
                    && this.favoriteKind.equals("favourite"))
                    || this.favoriteKind.equals("black")) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any requirement stored in OrderProvider is selected.
     */
    private boolean hasSelectedRequirements() {
        List criterions = OrderProvider.getInstance().getFinishAnswersAttrs(false);
        if (criterions == null || criterions.isEmpty()) {
            return false;
        }

        for (Object criterion : criterions) {
            Requirement item = (Requirement) criterion;

            if (item != null && item.isSelectedFeedback()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: ratings 1 to 3 with an empty comment and the negative-comment setting on return
     * true; a rating of 0 or 4 never does.
     */
    private boolean shouldAskComment() {
        return currentRating <= 3
                && currentRating > 0
                && AppSettings.isNegativeFeedbackCommentRequired()
                && TextUtils.isEmpty(comment);
    }

    /**
     * Goes through the link's click handler, so the feedbackSent guard in onCommentClick still
     * applies.
     */
    private void clickCommentLink() {
        commentLink.getClickable().performClick();
    }

    /**
     * Attribute mode sends structured answers; the other mode folds answers into the comment text.
     */
    private void submitFeedback() {
        if (AppSettings.isUseClientFeedbackAttributes()) {
            submitFeedbackRequest();
        } else {
            submitFeedbackWithComment();
        }
    }

    /**
     * Locks the inputs and shows the progress overlay first. If feedback is already on the server,
     * only new photos are sent. Otherwise the crew gets the chosen kind, events are logged, the
     * rating with attributes is sent, and the selected photos are uploaded afterwards.
     */
    private void submitFeedbackRequest() {
        setFeedbackEnabled(false);
        showFeedbackProgress();

        if (feedbackSent) {
            if (hasNewPhotos()) {
                uploadPhotos();
                return;
            }

            if (listener != null) {
                listener.onFinished();
            }

            return;
        }

        if (getAvailableCrew() != null) {
            getAvailableCrew().setFavoriteKind(favoriteKind);
        }

        if (favoriteKind.equals("black")) {
            AnalyticsManager.getInstance().logBlackListAdded();
            sendBlackListEvent();
        }
        if (favoriteKind.equals("favourite")) {
            AnalyticsManager.getInstance().logFavoriteAdded();
            sendFavoriteEvent();
        }

        sendRatingChangeEvent();
        sendFeedbackChangeEvent();
        sendFeedbackCommentEvent();

        AnalyticsManager.getInstance().logRating(currentRating);

        final PhotoSelector photoSelector = PhotoSelector.getInstance();

        // Starting with an empty uploaded list means every selected photo is sent in this
        // submission.
        uploadedPhotos.clear();
        savePhotoState();

        // The photo uploads start only after the rating request emits; its result reaches
        // onFeedbackSent or onFeedbackFailure on the main thread.
        final Disposable disposable = getFeedbackRequest()
                .flatMap(isFinished -> buildFeedbackObservable(photoSelector, (Boolean) isFinished))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> onFeedbackSent((List) value),
                        error -> onFeedbackFailure((Throwable) error));

        subscriptions.add(disposable);
    }
    /**
     * True when any selected photo path has not been uploaded yet.
     */
    private boolean hasNewPhotos() {
        List photos = PhotoSelector.getInstance().getPhotoPaths();

        if (photos == null || photos.isEmpty()) {
            return false;
        }

        Iterator iterator = photos.iterator();

        while (iterator.hasNext()) {
            String photo = (String) iterator.next();

            if (photo != null && !uploadedPhotos.contains(photo)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same flow as submitFeedbackRequest, but the rating goes with one text built by
     * getCommentText and the results go to the WithPhotos handlers.
     */
    private void submitFeedbackWithComment() {
        setFeedbackEnabled(false);
        showFeedbackProgress();

        if (feedbackSent) {
            if (hasNewPhotos()) {
                uploadPhotos();
                return;
            }

            if (listener != null) {
                listener.onFinished();
            }

            return;
        }

        CrewInfo crewInfo = getAvailableCrew();
        if (crewInfo != null) {
            crewInfo.setFavoriteKind(favoriteKind);
        }

        if (favoriteKind.equals("black")) {
            AnalyticsManager.getInstance().logBlackListAdded();
            sendBlackListEvent();
        }

        if (favoriteKind.equals("favourite")) {
            AnalyticsManager.getInstance().logFavoriteAdded();
            sendFavoriteEvent();
        }

        sendRatingChangeEvent();
        sendFeedbackChangeEvent();
        sendFeedbackCommentEvent();

        AnalyticsManager.getInstance().logRating(currentRating);

        final PhotoSelector photoSelector = PhotoSelector.getInstance();
        final OrderProvider orderProvider = OrderProvider.getInstance();

        savePhotoState();

        final Disposable disposable = orderProvider
                .sendRatingAsync(currentRating, getCommentText())
                .flatMap(isFinished -> buildFeedbackAfterPhotos(photoSelector, (Boolean) isFinished))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        value -> onFeedbackSentWithPhotos((List) value),
                        error -> onFeedbackFailureAfterPhotos((Throwable) error));

        subscriptions.add(disposable);
    }

    /**
     * Sends the rating with attributes only when nothing has been sent and the order carries no
     * stored feedback; otherwise emits TRUE so the photo step runs directly. The order id falls
     * back to 0 without an order.
     */
    private Flowable getFeedbackRequest() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

        if (!feedbackSent && (order == null || order.getFeedback() == null)) {
            OrderProvider orderProvider = OrderProvider.getInstance();
            return orderProvider.sendRatingWithAttributesAsync(
                    orderProvider.getFinishAnswersAttrs(false),
                    currentRating,
                    comment,
                    (order != null ? order.getOrderId() : 0L),
                    favoriteKind);
        }

        return Flowable.just(Boolean.TRUE);
    }

    private void sendPaymentEvent() {
        PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
        if (options != null) {
            AnalyticsManager.getInstance().logPaymentTotal(options.getTotalSum());
        }
    }

    private void sendStatisticsExpandEvent() {
        AnalyticsManager.getInstance().logEvent("on_statistics_expand", new Bundle());
    }

    private void sendBlackListEvent() {
        AnalyticsManager.getInstance().logEvent("on_add_driver_to_black_list", new Bundle());
    }

    private void sendFavoriteEvent() {
        AnalyticsManager.getInstance().logEvent("on_add_driver_to_favorite", new Bundle());
    }

    /**
     * Everything was delivered, so the uploaded list is reset before the host finishes the screen.
     */
    private void onFeedbackSent(List items) {
        uploadedPhotos.clear();
        setFeedbackEnabled(true);
        hideFeedbackProgress();

        showMessage(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Unlocks the inputs, logs and offers a retry. If the rating got through and a photo failed,
     * feedbackSent is already true, so the retry uploads only the photos not yet sent.
     */
    private void onFeedbackFailure(Throwable error) {
        setFeedbackEnabled(true);
        hideFeedbackProgress();
        Logger2.getInstance().logException(error);
        showSendFailureDialog();

        filesAdapter.setSelectedFiles(uploadedPhotos);
        updatePhotoList(new ArrayList());
        showPhotoListIfAny();
    }

    /**
     * The retry button calls retryFeedback; the other button only closes the dialog.
     */
    private void showSendFailureDialog() {
        new ConfirmDialog.AlertDialogBuilder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.feedback_send_failure_msg)
                .setPositiveButton(R.string.chat_msg_send_error_repeat, this::retryFeedback)
                .setNegativeButton(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(ConfirmDialog.AlertDialogBuilder.getDefaultTag());
    }

    /**
     * A TRUE answer marks feedback as sent, then uploads each selected photo in order and saves
     * photo state after each one. Any other answer becomes an error so the failure handler runs.
     */
    private Publisher buildFeedbackAfterPhotos(PhotoSelector photoSelector, Boolean isFinished) {
        if (isFinished) {
            feedbackSent = true;

            return Flowable.fromIterable(photoSelector.getPhotoPaths())
                    .subscribeOn(Schedulers.io())
                    .map(photo -> uploadPhoto((String) photo))
                    .doOnNext(text -> onCommentSaved((String) text))
                    .toList()
                    .toFlowable();
        }

        return Flowable.error(new Exception("feedback_error"));
    }

    /**
     * Runs on the IO scheduler inside the upload stream. The path is marked as uploaded only once
     * it is sent (or skipped), and photoIndex rises only after a successful send, so a retry sends
     * the failed photo again with its index.
     */
    private String uploadPhoto(String path) throws IOException {
        String encodedPhoto;
        Bitmap bitMap;
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

        PhotoSelector photoSelector = PhotoSelector.getInstance();

        double maxPhotoSize = photoSelector.getMaxPhotoSize();
        double originalSize = photoSelector.getPhotoSize(path);

        // Files below the size limit are decoded as they are; larger ones go through the scaled
        // decoder.
        if (originalSize < maxPhotoSize) {
            bitMap = photoSelector.decodeBitmap(path);
        } else {
            bitMap = photoSelector.decodeScaledBitmap(path);
        }

        if (bitMap != null) {
            encodedPhoto = PhotoSelector.getInstance().encodeBitmap(bitMap);
            // Recycled right after encoding to free its pixel memory.
            bitMap.recycle();
        } else {
            encodedPhoto = null;
        }

        if (encodedPhoto != null && !encodedPhoto.isEmpty()) {

            // A failed send becomes an IOException, which ends the stream and reaches the failure
            // handler before photoIndex advances.
            if (!OrderFeedbackApi.sendOrderPhoto(photoIndex, encodedPhoto, (order != null ? order.getOrderId() : 0L))) {
                throw new IOException("feedback_photo_error");
            } else {
                photoIndex++;
            }
        }

        if (!uploadedPhotos.contains(path)) {
            uploadedPhotos.add(path);
        }

        return path;
    }

    private void onFeedbackSentWithPhotos(List items) {
        uploadedPhotos.clear();
        setFeedbackEnabled(true);
        hideFeedbackProgress();

        showMessage(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Same recovery as onFeedbackFailure, used by the comment-text submission.
     */
    private void onFeedbackFailureAfterPhotos(Throwable error) {
        setFeedbackEnabled(true);
        hideFeedbackProgress();
        Logger2.getInstance().logException(error);
        showSendFailureDialog();

        filesAdapter.setSelectedFiles(uploadedPhotos);
        updatePhotoList(new ArrayList());
        showPhotoListIfAny();
    }

    private void sendOrderFinishEvent() {
        AnalyticsManager.getInstance().logEvent("on_order_finish_finish", new Bundle());
    }

    /**
     * Logged only when a rating was given.
     */
    private void sendRatingChangeEvent() {
        if (currentRating > 0) {
            AnalyticsManager.getInstance().logEvent("on_rating_change", new Bundle());
        }
    }

    /**
     * Logged only when the active order holds at least one chosen answer.
     */
    private void sendFeedbackChangeEvent() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

        if (order != null) {

            List answers = order.getFinishOrderAnswers();

            if (answers != null && !answers.isEmpty()) {
                AnalyticsManager.getInstance().logEvent("on_feedback_change", new Bundle());
            }
        }
    }

    private void sendFeedbackCommentEvent() {
        if (comment != null && !comment.isEmpty()) {
            AnalyticsManager.getInstance().logEvent("on_feedback_comment", new Bundle());
        }
    }

    private void sendAddPhotoEvent() {
        AnalyticsManager.getInstance().logEvent("on_add_photo", new Bundle());
    }

    /**
     * Null when there is no active order or no assigned crew.
     */
    private CrewInfo getAvailableCrew() {
        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        return order != null ? order.getAssignedCrew() : null;
    }

    /**
     * setCompoundDrawables uses the drawable's own bounds, so they are set here. Example: a width
     * of 24 px gives bounds from (0, small margin) to (24, 31).
     */
    private Drawable scaleDrawable(Drawable drawable) {
        if (drawable != null) {
            int width = (int) getResources().getDimension(R.dimen.extra_medium_margin);

            drawable.setBounds(
                    0,
                    (int) getResources().getDimension(R.dimen.small_margin),
                    width,
                    (int) (width * 1.3));

            return drawable;

        } else {
            return null;
        }
    }

    /**
     * Builds the comment, two line separators, then each selected answer's text on its own line
     * with embedded newlines turned into spaces. Example: comment "Late" with answers A and B
     * gives "Late\n\nA\nB"; with no comment just "A\nB"; with nothing, an empty string.
     */
    private String getCommentText() {
        final String NEW_LINE = System.getProperty("line.separator");

        String conjoinComment = "";

        if (comment != null && !comment.isEmpty()) {
            conjoinComment += comment;

            if (NEW_LINE != null && !NEW_LINE.isEmpty()) {
                conjoinComment += NEW_LINE;
                conjoinComment += NEW_LINE;
            }
        }

        List answers = OrderProvider.getInstance().getFinishAnswers(false);
        List selectedAnswers = new ArrayList();

        if (answers != null && !answers.isEmpty()) {
            for (Object answer : answers) {
                FinishOrderAnswer item = (FinishOrderAnswer) answer;

                if (item != null && item.isSelected()) {
                    selectedAnswers.add(getContext().getString(item.getTitle()).replaceAll("\\n", " "));
                }
            }
        }

        if (!selectedAnswers.isEmpty()) {
            return conjoinComment + TextUtils.join(NEW_LINE != null ? NEW_LINE : "\n", selectedAnswers);
        }

        return conjoinComment;
    }

    /**
     * The crew type comes from the order's crew group, or the default type without an order.
     * Requirements are kept when they apply to the rating. A null list from the repository becomes
     * an empty list, so callers never get null.
     */
    private List getRequirementsForRating(int rating) {

        CreatedOrder order = OrderProvider.getInstance().getActiveOrder();

        CrewType crewType = order != null ? CrewTypesCache.getInstance().findCrewType(order.getCrewGroupId()) : CrewTypesCache.getInstance().getDefaultCrewType();

        List criterions = RequirementsRepository.getInstance().getRequirements(crewType);
        if (criterions == null) {
            return new ArrayList();

        } else {
            List filteredCriterions = new ArrayList();
            Requirement.Rating currentRating = Requirement.Rating.fromInteger(rating);

            for (Object criterion : criterions) {

                Requirement item = (Requirement) criterion;

                if (item != null && item.isUseAttrForRating(currentRating)) {
                    filteredCriterions.add(item);
                }
            }

            return filteredCriterions;
        }
    }

    /**
     * Ratings 0 to 2 map to the bad answers, 3 to the neutral ones and 4 to 5 to the good ones;
     * any other value returns null.
     */
    private List getChoicesForRating(int rating) {
        switch (rating) {
            case 0:
            case 1:
            case 2:
                return OrderProvider.getInstance().getBadAnswers();
            case 3:
                return OrderProvider.getInstance().getNeutralAnswers();

            case 4:

            case 5:
                return OrderProvider.getInstance().getGoodAnswers();
            default:
                break;
        }

        return null;
    }

    /**
     * Null input gives null, and null entries are skipped; each chip takes its icon, name and
     * selected flag from the requirement.
     */
    private List buildRequirementItems(List criterions) {
        if (criterions == null) {
            return null;
        }

        List items = new ArrayList();

        for (Object obj : criterions) {

            Requirement item = (Requirement) obj;

            if (item != null) {

                int icon = Requirement.getImageForFeedback(item);
                String title = item.getName();
                FinishOrderChoiceAdapter.ChoiceItem choiceItem = new FinishOrderChoiceAdapter.ChoiceItem(icon, title);
                choiceItem.setSelected(item.isSelectedFeedback());

                items.add(choiceItem);
            }
        }

        return items;
    }

    /**
     * A chip is selected when the provider's chosen answers contain it or the answer carries its
     * own selected flag.
     */
    private List buildChoiceItems(List answers) {
        if (answers == null) {
            return null;
        }

        List info = OrderProvider.getInstance().getFinishAnswers(false);
        List items = new ArrayList();

        for (Object o : answers) {
            FinishOrderAnswer answer = (FinishOrderAnswer) o;

            if (answer != null) {

                int icon = getChoiceIcon(answer.getTitle());
                int titleResId = answer.getTitle();
                FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(icon, titleResId);
                item.setSelected(info != null && info.contains(answer) || answer.isSelected());

                items.add(item);
            }
        }

        return items;
    }

    /**
     * Compares the text with each of the eight answer strings, newlines replaced by spaces as in
     * getCommentText, and returns the matching resource id or 0.
     */
    private int findChoiceResId(String finishOrderAnswer) {
        if (getContext().getString(R.string.finish_order_choice_0_good_msg).replaceAll("\\n", " ").equals(finishOrderAnswer)) {
            return R.string.finish_order_choice_0_good_msg;

        } else if (getContext().getString(R.string.finish_order_choice_1_good_msg).replaceAll("\\n", " ").equals(finishOrderAnswer)) {
            return R.string.finish_order_choice_1_good_msg;

        } else if (getContext().getString(R.string.finish_order_choice_2_good_msg).replaceAll("\\n", " ").equals(finishOrderAnswer)) {
            return R.string.finish_order_choice_2_good_msg;

        } else if (getContext().getString(R.string.finish_order_choice_3_good_msg).replaceAll("\\n", " ").equals(finishOrderAnswer)) {
            return R.string.finish_order_choice_3_good_msg;

        } else if (getContext().getString(R.string.finish_order_choice_0_bad_msg).replaceAll("\\n", " ").equals(finishOrderAnswer)) {
            return R.string.finish_order_choice_0_bad_msg;

        } else if (getContext().getString(R.string.finish_order_choice_1_bad_msg).replaceAll("\\n", " ").equals(finishOrderAnswer)) {
            return R.string.finish_order_choice_1_bad_msg;

        } else if (getContext().getString(R.string.finish_order_choice_2_bad_msg).replaceAll("\\n", " ").equals(finishOrderAnswer)) {
            return R.string.finish_order_choice_2_bad_msg;

        } else if (getContext().getString(R.string.finish_order_choice_3_bad_msg).replaceAll("\\n", " ").equals(finishOrderAnswer)) {
            return R.string.finish_order_choice_3_bad_msg;
        }

        return 0;
    }

    /**
     * Maps each answer string resource to its icon; an unknown id gives 0.
     */
    private int getChoiceIcon(int choiceResId) {
        if (choiceResId == R.string.finish_order_choice_0_good_msg) {
            return R.drawable.ic_good_driving;

        } else if (choiceResId == R.string.finish_order_choice_1_good_msg) {
            return R.drawable.ic_good_driver;

        } else if (choiceResId == R.string.finish_order_choice_2_good_msg) {
            return R.drawable.ic_good_salon;

        } else if (choiceResId == R.string.finish_order_choice_3_good_msg) {
            return R.drawable.ic_good_music;

        } else if (choiceResId == R.string.finish_order_choice_0_bad_msg) {
            return R.drawable.ic_bad_driving;

        } else if (choiceResId == R.string.finish_order_choice_1_bad_msg) {
            return R.drawable.ic_bad_driver;

        } else if (choiceResId == R.string.finish_order_choice_2_bad_msg) {
            return R.drawable.ic_bad_salon;

        } else if (choiceResId == R.string.finish_order_choice_3_bad_msg) {
            return R.drawable.ic_bad_music;
        }

        return 0;
    }

    /**
     * Fades out the finish views, then fades in the top bar and comment field and enables the
     * field. Focus and keyboard come 500 ms later so the fade has time to run.
     */
    private void showCommentScreen() {
        if (statisticsView.isShown()) {
            for (final View view : (List<View>) visibleViews) {
                view.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction(() -> hideAndResetStatic(view))
                        .start();
            }
        }

        if (!commentEdit.isShown()) {
            for (final View view : (List<View>) dimmedViews) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
                view.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .start();
            }
        }

        footerButton.setText(R.string.fragment_referral_code_checked_button);
        commentEdit.setEnabled(true);

        topBar.setTitle(getContext().getString(R.string.order_comment_title));
        topBar.setTitleSingleLine();
        topBar.updateViews();

        new Handler().postDelayed(this::focusComment, 500);

        displayMode = DisplayMode.COMMENT;
    }

    /**
     * The cursor goes to the end so typing continues the existing comment.
     */
    private void focusComment() {
        showKeyboard();

        commentEdit.requestFocus();
        commentEdit.setSelection(commentEdit.getText().length());
    }

    /**
     * Alpha returns to 1 after hiding, so the view is fully opaque the next time it is shown
     * without a fade.
     */
    private static void hideAndResetStatic(View view) {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1f);
    }

    /**
     * Besides hiding the view, disables the comment field so it cannot take input while off
     * screen.
     */
    private void hideAndDisable(View view) {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1f);
        commentEdit.setEnabled(false);
    }

    private void hideCommentAndDisable(View view) {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1f);
        commentEdit.setEnabled(false);
    }

    private static void hideAndReset(View view) {
        view.setVisibility(INVISIBLE);
        view.setAlpha(1f);
    }

    private void hideChoiceList() {
        choiceRecycler.setVisibility(INVISIBLE);
    }

    private static void hideView(View view) {
        view.setVisibility(GONE);
    }

    /**
     * ViewPropertyAnimator starts by itself on the next frame, so no start call is needed.
     * Shrinking hides the view only after the 250 ms animation ends.
     */
    private void animateScale(View view, boolean isMaximized) {
        if (isMaximized) {
            view.setVisibility(View.VISIBLE);
            view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(250);

        } else {
            view.animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .setDuration(250)
                    .withEndAction(() -> hideView(view));
        }
    }

    /**
     * Rebuilds the FINISH view list first, since the comment and award links depend on the rating.
     * Rating 5 shows the positive text plus a favourites line when the driver is a favourite, 4
     * shows the positive text, and anything lower, including 0, the negative text. The comment
     * link fades in or out with hasRating.
     */
    private void onRatingNegative(RatingBar ratingBar, float rating, boolean fromUser) {
        collectVisibleViews();

        ratingChanged = true;

        // The bar may report fractional stars; rounding up snaps it to whole stars, so 3.5 becomes
        // 4, and the comment, choices and button follow the stars shown.
        ratingBar.setRating((float) Math.ceil(rating));

        currentRating = (int) ratingBar.getRating();

        int normalRating = currentRating;

        if (normalRating == 5) {
            String commentRating = getResources().getString(R.string.drivers_rating_positive_text);

            if (CrewsManager.getInstance().isFavoritesEnabled() && favoriteKind.equals("favourite")) {
                commentRating += "\n" + getResources().getString(R.string.add_driver_to_favorites_text);
            }

            ratingCommentView.setText(commentRating);

        } else if (normalRating == 4) {
            ratingCommentView.setText(R.string.drivers_rating_positive_text);

        } else if (normalRating < 4) {
            String commentRating = getResources().getString(R.string.negative_feedback_text);
            ratingCommentView.setText(commentRating);
        }

        applyRating(normalRating);

        // Compared with the raw value, so any rating below five offers the keep-in-favourites
        // dialog once.
        if (!tipsHinted && favoriteKind.equals("favourite") && rating < 5) {
            tipsHinted = true;

            maybeShowKeepFavoriteDialog();
        }

        ViewTransitions.fadeVisibility(commentLink, hasRating(), () -> refreshCommentTitleAward());
    }
    /**
     * Applies one rating band: stars drawable, chip row visibility, favourite or blacklist button
     * and photo controls. Stored answers are cleared when the band changes. Example: 3 to 4 clears
     * them because lastRating 3 is below 4, while 4 to 5 keeps them.
     */
    private void applyRating(int normalRating) {
        previousRating = normalRating;

        final OrderProvider orderProvider = OrderProvider.getInstance();

        if (CrewsManager.getInstance().isFavoritesEnabled() || CrewsManager.getInstance().isBlackListEnabled()) {

            // Without favourites or blacklist the tag stays unset and the button's click handler
            // returns early.
            universalButton.setTag(normalRating);
        }

        switch (normalRating) {
            case 0:
                setRatingIdle();

                if (lastRating != 0) {
                    orderProvider.clearFinishAnswers(false);
                }

                // Set before the scroll back to the first chip, so the touch listener stops
                // intercepting drags from here on.
                scrollBlocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                // For no rating the row stays visible only in attribute mode with rating-0
                // requirements; otherwise it fades out and becomes invisible.
                if (!getRequirementsForRating(0).isEmpty() && AppSettings.isUseClientFeedbackAttributes()) {
                    if (choiceRecycler.getVisibility() != View.VISIBLE) {
                        choiceRecycler.setAlpha(0);
                        choiceRecycler.setVisibility(View.VISIBLE);
                        choiceRecycler.animate()
                                .alpha(1)
                                .setDuration(200)
                                .start();
                    }
                } else {
                    if (choiceRecycler.getVisibility() != View.INVISIBLE) {
                        choiceRecycler.setVisibility(View.VISIBLE);
                        choiceRecycler.animate()
                                .alpha(0)
                                .setDuration(200)
                                .withEndAction(() -> hideChoiceList())
                                .start();

                    }
                }

                if (CrewsManager.getInstance().isFavoritesEnabled() || CrewsManager.getInstance().isBlackListEnabled()) {
                    animateScale(universalButton, false);
                }

                // With no rating-0 requirements the selected photos are discarded as well.
                if (getRequirementsForRating(0).isEmpty()) {
                    hidePhotoList();
                    PhotoSelector.getInstance().clear();
                }

                if (PhotoSelector.getInstance().getPhotoPaths() == null || PhotoSelector.getInstance().getPhotoPaths().isEmpty()) {
                    hidePhotoList();
                }else{
                    showPhotoListIfAny();
                }

                break;

            case 1: 
            case 2: 
                setRatingActive();

                // Ratings 1 and 2 share a band, so moving between them keeps the chosen answers.
                if (lastRating > 2) {
                    orderProvider.clearFinishAnswers(false);
                }

                scrollBlocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate()
                            .alpha(1)
                            .setDuration(200)
                            .start();
                }

                if (!CrewsManager.getInstance().isBlackListEnabled()) {
                    animateScale(universalButton, false);

                } else {
                    updateBlackButtonView();
                    animateScale(universalButton, true);
                }

                showPhotoListIfAny();

                break;

            case 3:
                setRatingActive();

                if (lastRating != 3) {
                    orderProvider.clearFinishAnswers(false);
                }

                scrollBlocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate()
                            .alpha(1)
                            .setDuration(200)
                            .start();
                }

                if (CrewsManager.getInstance().isFavoritesEnabled() || CrewsManager.getInstance().isBlackListEnabled()) {
                    animateScale(universalButton, false);
                }

                // Only the neutral band can overflow the screen width, so only it gets the row
                // nudge.
                layoutAnswerItems();
                showPhotoListIfAny();

                break;

            case 4:

            case 5:
                setRatingActive();

                if (lastRating < 4) {
                    orderProvider.clearFinishAnswers(false);
                }

                scrollBlocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate()
                            .alpha(1)
                            .setDuration(200)
                            .start();
                }

                if (!CrewsManager.getInstance().isFavoritesEnabled()) {
                    animateScale(universalButton, false);

                } else {
                    updateFavoriteButtonView();
                    animateScale(universalButton, true);
                }

                showPhotoListIfAny();

                break;
            default:
                break;
        }

        // The chips and the provider's stored requirements are replaced with those for the new
        // rating.
        if (AppSettings.isUseClientFeedbackAttributes()) {
            List criterions = getRequirementsForRating(normalRating);
            choiceAdapter.setItems(buildRequirementItems(criterions));
            orderProvider.setFinishAnswersAttrs(criterions, false);
        } else {
            List answers = getChoicesForRating(normalRating);
            choiceAdapter.setItems(buildChoiceItems(answers));
        }

        // Updated after the band checks above so the next change compares against this rating.
        lastRating = previousRating;

        // Only the neutral band stretches its chips to fill the width.
        choiceAdapter.setFillWidth(normalRating == 3);

        choiceAdapter.notifyDataSetChanged();
    }

    /**
     * Same rounding and band handling as onRatingNegative, without the favourites line or the
     * ratingChanged flag.
     */
    private void onRatingPositive(RatingBar ratingBar, float rating, boolean fromUser) {
        collectVisibleViews();

        ratingBar.setRating((float) Math.ceil(rating));

        currentRating = (int) ratingBar.getRating();

        ratingCommentView.setText(currentRating < 4 ? R.string.negative_feedback_text : R.string.drivers_rating_positive_text);

        applyRating(currentRating);

        if (!tipsHinted && favoriteKind.equals("favourite") && rating < 5) {
            tipsHinted = true;

            maybeShowKeepFavoriteDialog();
        }

        ViewTransitions.fadeVisibility(commentLink, hasRating(), () -> refreshCommentTitle());
    }

    /**
     * Checks the crew's stored kind rather than the local one. Shown only with favourites enabled,
     * a favourite crew and a rating below 5; the dialog cannot be cancelled.
     */
    private void maybeShowKeepFavoriteDialog() {
        CrewInfo crew = getAvailableCrew();
        String kind = crew != null ? crew.getFavoriteKind() : "usual";

        if (!CrewsManager.getInstance().isFavoritesEnabled() || !kind.equals("favourite") || currentRating >= 5) {
            return;
        }

        new ConfirmDialog.AlertDialogBuilder((AppCompatActivity) getContext())
                .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                .setPositiveButton(R.string.app_yes, this::onKeepFavoriteConfirmed)
                .setNegativeButton(R.string.app_no, this::onKeepUsualDeclined)
                .setCancelable(false)
                .show(null);
    }

    private void onKeepFavoriteConfirmed() {
        favoriteKind = "favourite";

        updateFavoriteButton();
        refreshFavoriteKind();
    }

    /**
     * A local "black" choice survives declining; otherwise the kind falls back to "usual".
     */
    private void onKeepUsualDeclined() {
        if (!"black".equals(favoriteKind)) {
            favoriteKind = "usual";
        }

        updateFavoriteButton();
        refreshFavoriteKind();
    }

    /**
     * A rating back at 0 discards the comment; the link title follows what remains.
     */
    private void refreshCommentTitle() {
        if (!hasRating()) {
            comment = null;
        }

        if (TextUtils.isEmpty(comment)) {
            commentLink.setTitle(R.string.order_comment_title);
        } else {
            commentLink.setTitle(comment);
        }
    }

    private boolean hasRating() {
        return currentRating != 0;
    }

    /**
     * Opens the tip screen only while no tip amount exists. The finish or comment views fade out
     * and the award view fades in, calling showAwardScreen at the end; if it is already shown
     * nothing changes.
     */
    private void showAwardView() {
        if (getTipsAmount() == 0) {
            if (statisticsView.isShown()) {
                for (final View view : (List<View>) visibleViews) {
                    view.animate()
                            .alpha(0f)
                            .setDuration(200)
                            .withEndAction(() -> hideAndReset(view))
                            .start();
                }
            }

            if (commentEdit.isShown()) {
                for (final View view : (List<View>) dimmedViews) {
                    if (view != null) {
                        view.animate()
                                .alpha(0f)
                                .setDuration(200)
                                .withEndAction(() -> hideAndDisable(view))
                                .start();
                    }
                }

                hideKeyboard(commentEdit);
            }

            if (!awardView.isShown()) {
                awardView.setAlpha(0f);
                awardView.setVisibility(View.VISIBLE);
                awardView.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .withEndAction(this::showAwardScreen)
                        .start();

                sendTipsScreenEvent();
                awardView.setListElementsClickable(true);
            }
        }
    }

    private void sendTipsScreenEvent() {
        AnalyticsManager.getInstance().logEvent("on_tips_screen_enter", new Bundle());
    }

    private void refreshCommentTitleAward() {
        if (!hasRating()) {
            comment = null;
        }

        if (TextUtils.isEmpty(comment)) {
            commentLink.setTitle(R.string.order_comment_title);
        } else {
            commentLink.setTitle(comment);
        }
    }

    /**
     * Uses the order's tip requirement value when it is positive. Otherwise returns the order cost
     * from OrderProvider for this order id, and 0 without an active order. Example: a requirement
     * value of 150 returns 150; a missing or zero value falls back to the cost.
     */
    public double getTipsAmount() {
        final CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
        if (order != null) {
            int crewTypeId = order.getCrewGroupId();

            CrewType crewType = CrewTypesCache.getInstance().findCrewType(crewTypeId);

            Requirement tipsRequirement = RequirementsRepository.getInstance().getRequirementForCrew(crewType);
            if (tipsRequirement != null) {

                final List requirements = order.getRequirements();

                if (requirements != null && !requirements.isEmpty()) {
                    for (Object obj : requirements) {
                        RequirementState requirement = (RequirementState) obj;

                        if (requirement != null && requirement.getId() == tipsRequirement.getRequirementId()) {
                            if (requirement.getNumberValue() != null && requirement.getNumberValue() > 0) {
                                return requirement.getNumberValue();
                            }
                        }
                    }
                }
            }

            return OrderProvider.getInstance().getOrderCost(order.getOrderId());
        }

        return 0;
    }

    /**
     * Stars and footer are locked together while a send is in progress.
     */
    private void setFeedbackEnabled(boolean enabled) {
        ratingBar.setEnabled(enabled);
        footerButton.setEnabled(enabled);
    }

    /**
     * Shows the sending overlay with its title, message and spinner.
     */
    private void showFeedbackProgress() {
        feedbackSendBackground.setVisibility(View.VISIBLE);
        feedbackSendTitle.setText(R.string.feedback_send_title);
        feedbackSendMsg.setText(R.string.feedback_send_msg);
        feedbackSendProgress.setVisibility(View.VISIBLE);
        feedbackSendTitle.setVisibility(View.VISIBLE);
        feedbackSendMsg.setVisibility(View.VISIBLE);
    }

    private void hideFeedbackProgress() {
        feedbackSendBackground.setVisibility(View.GONE);
        feedbackSendProgress.setVisibility(View.GONE);
        feedbackSendTitle.setVisibility(View.GONE);
        feedbackSendMsg.setVisibility(View.GONE);
    }

    /**
     * Refreshes fixed-answer chips after their selected flags changed, stretching them only for a
     * rating of 3.
     */
    private void updateAnswerList(List answers) {
        if (choiceAdapter != null) {
            choiceAdapter.setFillWidth(currentRating == 3);
            choiceAdapter.setItems(buildChoiceItems(answers));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    private void updateChoiceList(List criterions) {
        if (choiceAdapter != null) {
            choiceAdapter.setFillWidth(currentRating == 3);
            choiceAdapter.setItems(buildRequirementItems(criterions));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same as buildFeedbackAfterPhotos, but each uploaded path goes to onCommentUpdated.
     */
    private Publisher buildFeedbackObservable(PhotoSelector photoSelector, Boolean isFinished) {
        if (isFinished) {
            feedbackSent = true;

            return Flowable.fromIterable(photoSelector.getPhotoPaths())
                    .subscribeOn(Schedulers.io())
                    .map(photo -> uploadPhoto((String) photo))
                    .doOnNext(text -> onCommentUpdated((String) text))
                    .toList()
                    .toFlowable();
        }

        return Flowable.error(new Exception("feedback_error"));
    }

    private void onCommentUpdated(String text) {
        savePhotoState();
    }

    /**
     * Uploads only photos not yet sent, saving state after each. With none left the host is told
     * to finish.
     */
    private void uploadPhotos() {
        photoUploadCount = 0;

        List<String> photos = getImagesListToRepeat();

        if (!photos.isEmpty()) {
            showFeedbackProgress();
            savePhotoState();

            // The Flowable is created unstarted; subscribing below runs the uploads on an IO
            // thread one after another.
            Flowable flowable = Flowable.fromIterable(photos)
                    .subscribeOn(Schedulers.io())
                    .map(path -> uploadPhoto((String) path))
                    .doOnNext(path -> onPhotosChanged((String) path))
                    .doOnNext(uploadedPhotos::add);

            Disposable disposable = flowable
                    .toList()
                    .toFlowable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(value -> onPhotosUploaded((List) value),
                            error -> onPhotosUploadFailed((Throwable) error));

            // Kept in subscriptions so detaching the view stops the remaining uploads.
            subscriptions.add(disposable);

        } else {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    private void onPhotosChanged(String s) {
        savePhotoState();
    }

    private void onPhotosUploaded(List items) {
        setFeedbackEnabled(true);
        hideFeedbackProgress();

        showMessage(R.string.finish_order_send_feedback_success);

        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Unlike the other failure handlers, the photo controls are not shown again here.
     */
    private void onPhotosUploadFailed(Throwable error) {
        setFeedbackEnabled(true);
        hideFeedbackProgress();
        Logger2.getInstance().logException(error);
        showSendFailureDialog();

        filesAdapter.setSelectedFiles(uploadedPhotos);
        updatePhotoList(new ArrayList());
    }

    /**
     * Returns the selected paths not yet uploaded, skipping null or empty ones.
     */
    private List<String> getImagesListToRepeat() {
        List allImages = PhotoSelector.getInstance().getPhotoPaths();
        List imagesToRepeat = new ArrayList<String>();

        if (allImages != null && !allImages.isEmpty()) {
            for (String image : (List<String>) allImages) {
                if (image != null && !image.isEmpty() && !uploadedPhotos.contains(image)) {
                    imagesToRepeat.add(image);
                }
            }
        }

        return imagesToRepeat;
    }

    /**
     * Every attach schedules one order refresh a second later.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        handler = new Handler();
        pendingRunnable = this::onDelayedRefresh;
        handler.postDelayed(pendingRunnable, 1000L);
    }

    /**
     * Clearing disposes running sends so their results no longer reach this view;
     * CompositeDisposable stays usable after clear, so a later attach can add new work. The
     * pending refresh is removed as well.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (subscriptions != null) {
            subscriptions.clear();
        }

        if (pendingRunnable != null && handler != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
            handler = null;
        }

        super.onDetachedFromWindow();
    }
}
