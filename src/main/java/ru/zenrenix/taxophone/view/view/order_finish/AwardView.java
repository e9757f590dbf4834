/*
 * Builds the post-trip tip screen: an amount field with plus and minus steppers, a list of payment
 * options that is rebuilt on demand, and a success state shown after payment. The constructor
 * inflates the layout, loads the tip Requirement for the active order's crew type into tips, binds
 * the views and attaches a TextWatcher. That watcher rewrites typed text into a bounded,
 * locale-formatted amount and stores the number back into tips. refresh() rebuilds the option rows
 * from PaymentController state, and card and googlePayItem clicks replace selectedPaymentItem and
 * rebuild, so every row's look is derived from that one field. AwardListener receives selection
 * events, messages and action-button state, and the list reacts only while listElementsClickable
 * is true.
 */
package ru.zenrenix.taxophone.view.view.order_finish;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import clientinfo.ClientInfoManager;
import app.tracking.CrewTypesCache;
import app.format.AmountFormatter;
import app.format.DecimalFormats;
import app.format.HtmlUtils;
import app.format.LocaleUtils;
import app.format.NumberUtils;
import app.logging.Logger2;
import app.order.OrderProvider;
import app.orders2.PaymentController;
import requirements.RequirementsRepository;
import colors.ColorResolver;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.adapters.RequirementAdapter;
import ru.zenrenix.taxophone.view.view.AbstractPaymentView;
import ru.zenrenix.taxophone.view.view.PaymentOptionsItemView;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

/**
 * Отображает список доступных способов оплаты.
 *
 * <p>Класс унифицирует отображение различных типов оплаты в одном месте,
 * показывая привязанные карты, Google Pay и кнопку добавления новой карты.
 */
public class AwardView extends AbstractPaymentView {

	/**
	 * Паттерны для обработки строки ввода.
	 */
	private final Pattern zeroRunPattern = Pattern.compile("^0{2,}$");
	/**
	 * Matches zeros followed by a run of nonzero digits, e.g. "007" gives group "7"; onTextChanged
	 * uses it to strip leading zeros.
	 */
	private final Pattern leadingZerosPattern = Pattern.compile("^0+([1-9]+)$");
	/**
	 * Captures the digit count of a format such as "%.2f" (group "2"); getMaxDecimals applies it
	 * to the gateway code.
	 */
	private final Pattern formatDecimalsPattern = Pattern.compile("^%.(\\d+)f.*");
	/**
	 * Used with find(): for "1.5.3" the lazy group captures "1.5", so afterTextChanged keeps only
	 * that part.
	 */
	private final Pattern fractionPattern = Pattern.compile("^(.+?\\..+)\\.");

	/**
	 * Разделитель в текущей локали.
	 */
	private final String decimalSeparator = NumberUtils.getDecimalSeparator();

	/**
	 * Форматы чисел, используемые в поле ввода (целочисленный и десятичный).
	 */
	private final DecimalFormat integerFormat = DecimalFormats.getIntegerFormat();
	/**
	 * updateTipsText sets its minimum fraction digits to zero before each decimal format.
	 */
	private final DecimalFormat decimalFormat = DecimalFormats.getDecimalFormat();

	/**
	 * Список добавленных карт.
	 */
	private final ArrayList<PaymentOptionsItemView> cardItems = new ArrayList<>();

	/**
	 * Кнопки с вариантами оплаты.
	 */
	private PaymentOptionsItemView addCardItem;
	/**
	 * Null until addGooglePayItem runs; updateGooglePayItem does nothing while it is null.
	 */
	private PaymentOptionsItemView googlePayItem;
	/**
	 * Set to null when the controller hides this option, so updateSberPayItem then does nothing.
	 */
	private PaymentOptionsItemView sberPayItem;

	/**
	 * Временно отображаемый элемент пока идет подготовка карт к показу.
	 */
	private final PaymentOptionsItemView updatingCardItem = new PaymentOptionsItemView(getContext());

	/**
	 * Нужен потому что при изменении текста amountView на ходу
	 * мы посылаем изменения во view, во view вызвается onTextChange
	 * и у нас получается замкнутый круг.
	 */
	private boolean ignoreTextChange;

	/**
	 * Блокировки нажатий на список методов оплаты.
	 */
	private boolean listElementsClickable = true;

	/**
	 * Выбранная карта для оплаты с экрана.
	 */
	private SelectedPayment selectedPaymentItem = new SelectedPayment("");

	/**
	 * Stepper field whose inner EditText holds the tip amount; the TextWatcher is attached to that
	 * EditText.
	 */
	private AccelerationAttrNumber amountView;
	/**
	 * Found inside amountView; clicks are wired only when tips and its value exist at
	 * construction.
	 */
	private View plusButton;
	private View minusButton;
	/**
	 * Cleared and refilled by refreshPaymentOptions, which also drops the updatingCardItem
	 * placeholder.
	 */
	private LinearLayout cardsContainer;
	private ImageView confirmedImage;
	private TextView confirmedMessage;
	private NestedScrollView scroller;
	private View whiteFlap;
	private ProgressBar loadProgress;

	/**
	 * Kept in a field so the watcher can detach and reattach itself around its own setText calls.
	 */
	private TextWatcher textWatcher;
	/**
	 * May be null; every callback site checks it first.
	 */
	private AwardListener listener;
	/**
	 * Stays null when there is no active order. Its value's current amount is the state shared by
	 * the watcher, the steppers, hasValidAmount and getAwardAmount.
	 */
	private Requirement tips;

	/**
	 * Callers in this view always pass null to onPaymentSelected; the actual choice is available
	 * from getSelectedPaymentItem.
	 */
	public interface AwardListener {

		/**
		 * Вызывается когда метод оплаты был изменен.
		 *
		 * @param paymentValue - способ оплаты, может быть null
		 */
		void onPaymentSelected(@Nullable String paymentValue);

		/**
		 * Вызывается для обновления доступности кнопки оплаты
		 * в зависимости от ввода суммы и способа оплаты.
		 *
		 * @param enabled - включить или отключить кнопку
		 */
		void setActionButtonEnabled(boolean enabled);

		/**
		 * Показывает сообщение.
		 *
		 * @param messageId - id сообщения
		 */
		void showMessage(int messageId);
	}

	/**
	 * Класс-обертка для хранения выбранного в AwardView метода оплаты.
	 * Инкапсулирует данные о выборе: id и set/isSelected.
	 */
	public static class SelectedPayment {

		/**
		 * Holds either a card id or one of the markers "", "update", "add_card" and "google_pay";
		 * "" and "update" mean no choice yet, and the next rebuild picks a default.
		 */
		private final String id;
		/**
		 * Set from the card's isSberPayCard flag when a card is chosen; stays false for marker
		 * ids.
		 */
		private boolean selected;

		public SelectedPayment(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	/**
	 * Field initialisers, including updatingCardItem, have already run when initView is called, so
	 * the context is available there.
	 */
	public AwardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Метод для вызова каллбека о выборе оплаты.
	 */
	private void notifyCardSelected() {
		// Also reached through the dialog start listener from getStartListener.
		if (listener != null) {
			listener.onPaymentSelected(null);
		}
	}

	/**
	 * Обрабатывает клик по кнопке Sber Pay.
	 *
	 * @param paymentController - контроллер способов оплаты
	 * @param v                 - view, по которой было совершено нажатие
	 */
	private void onSberPayClicked(@NonNull final PaymentController paymentController, final View v) {
		// A getPaymentRetries value of zero disables this cap; with a cap of 3 and getCardsCount
		// 3, the limit message is shown.
		int paymentRetries = paymentController.getPaymentRetries();
		if (paymentRetries != 0 && paymentController.getCardsCount() >= paymentRetries) {
			showErrorMessage(R.string.activity_add_card_limit);
		} else {
			// In push mode both add rows are dimmed and made unclickable before the dialog; the
			// end listener re-enables them through enableAddItems, and the start listener notifies
			// the host.
			if (paymentController.isPushMode()) {
				updateSberPayItem(false);
				updateAddCardItem(false);

				// A blocked payment state shows the agreement dialog instead of the confirmation
				// dialog; both receive the same pair of listeners.
				if (paymentController.isPaymentBlocked()) {
					showCardAgreementDialog(getStartListener(), getEndListener());
				} else {
					showSberConfirmationDialog(getStartListener(), getEndListener());
				}
			} else {
				// Outside push mode the pending flag is raised and the flow then matches
				// onAddCardClicked, except that both add rows stay dimmed until a refresh rebuilds
				// them enabled.
				paymentController.setGpayPending(true);

				updateSberPayItem(false);
				updateAddCardItem(false);

				if (listElementsClickable) {
					// canAddCard repeats the count check and also requires card payment to be
					// available.
					if (canAddCard()) {
						selectedPaymentItem = new SelectedPayment("add_card");
						if (listener != null) {
							listener.onPaymentSelected(null);
						}
					} else {
						showCardLimitError();
					}
				}
			}

		}
	}

	/**
	 * Обрабатывает изменение значения чаевых при
	 * нажатии плюс/минус.
	 *
	 * @param requirement - текущее требование
	 * @param direction   - направление изменения
	 * @param amountView  - поле ввода
	 * @param separator   - разделить в текущей локали
	 * @param t           - view, по которой было совершено нажатие
	 */
	private void onTipStepClicked(@NonNull Requirement requirement,
								  @NonNull RequirementAdapter.StepDirection direction,
								  @NonNull EditText amountView,
								  @NonNull String separator,
								  View t) {
		// All stepper clicks are ignored while the list is locked.
		if (listElementsClickable) {
			// проверка на используемый тип значения
			if (requirement.getValue().isDecimalValue()) {
				// изменение значения
				double value = requirement.getValue().getDecimalValue();
				double typeMaximum = requirement.getValue().getTypeNumMaxValue();
				double typeMinimum = requirement.getValue().getTypeNumMinValue();
				double typeStep = requirement.getValue().getTypeNumIncrement();

				// направление изменения значения
				if (direction == RequirementAdapter.StepDirection.ADD) {
					value += typeStep;
				} else {
					value -= typeStep;
				}

				// контроль за границами
				float boundedValue = Math.max(0.0F, (float) value);
				if (boundedValue <= typeMaximum && boundedValue >= typeMinimum) {
					requirement.getValue().setCurrentValue(boundedValue);
				} else if (boundedValue > typeMaximum) {
					requirement.getValue().setCurrentValue(typeMaximum);
				} else {
					requirement.getValue().setCurrentValue(typeMinimum);
				}

				// установка текста
				updateTipsText(amountView, requirement);
			} else {
				// изменение значения
				long value = requirement.getValue().getNumberValue();
				// Bounds and step are cast to long, dropping any fraction.
				long typeMaximum = (long) requirement.getValue().getTypeNumMaxValue();
				long typeMinimum = (long) requirement.getValue().getTypeNumMinValue();
				long typeStep = (long) requirement.getValue().getTypeNumIncrement();

				// направление изменения значения
				if (direction == RequirementAdapter.StepDirection.ADD) {
					value += typeStep;
				} else {
					value -= typeStep;
				}

				// контроль за границами
				value = Math.max(0, value);
				if (value <= typeMaximum && value >= typeMinimum) {
					requirement.getValue().setCurrentValue(value);
				} else if (value > typeMaximum) {
					requirement.getValue().setCurrentValue(typeMaximum);
				} else {
					requirement.getValue().setCurrentValue(typeMinimum);
				}

				// установка текста
				setTipsText(requirement, amountView, separator);
			}
		}
	}

	/**
	 * Выполняет прокрутку списка.
	 */
	private void scrollDown() {
		// Scrolls to the bottom of the option list; scheduleScrollDown calls it after a delay.
		scroller.fullScroll(View.FOCUS_DOWN);
	}

	/**
	 * Обрабатывает нажатие на кнопку добавления новой карты
	 * и переводит пользователя на страницу добавления карты.
	 *
	 * @param v - view, по которой было совершено нажатие
	 */
	private void onAddCardClicked(View v) {
		// Clears the pending flag that the non-push path of onSberPayClicked raises, and does so
		// even when the list is locked.
		PaymentController.getInstance().setGpayPending(false);
		if (listElementsClickable) {
			if (canAddCard()) {
				// Only the marker id changes and the list is not rebuilt; the host learns about
				// the choice through onPaymentSelected.
				selectedPaymentItem = new SelectedPayment("add_card");
				if (listener != null) {
					listener.onPaymentSelected(null);
				}
			} else {
				showCardLimitError();
			}
		}
	}

	/**
	 * Обрабатывает выбор Google Pay как способа оплаты.
	 *
	 * @param v - view, по которой было совершено нажатие
	 */
	private void onGooglePayClicked(View v) {
		if (listElementsClickable) {
			// Rebuilding restyles every row from the new id, because each row's look is derived
			// from selectedPaymentItem.
			selectedPaymentItem = new SelectedPayment("google_pay");
			refreshPaymentOptions();
		}
	}

	/**
	 * Установить текст поля значения чаевых.
	 *
	 * @param requirement - текущий выбранный параметр чаевых
	 * @param amountView  - поле ввода
	 * @param separator   - сепаратор
	 */
	private void setTipsText(@NonNull Requirement requirement, @NonNull EditText amountView, @NonNull String separator) {
		// A null value leaves the field untouched.
		if (requirement.getValue() != null) {
			// установка текста
			if (requirement.getValue().isDecimalValue()) {
				// проверка и замена сепаратора в зависимости от локали
				String nowSeparatorExp = "[.]";
				String nowSeparator = ".";

				Requirement.Value value = requirement.getValue();
				// Goes through float, so the text is Java's float form with a dot, e.g. 2.5
				// becomes "2.5".
				String doubleToStr = String.valueOf((float) value.getDecimalValue());

				if (!TextUtils.isEmpty(doubleToStr)) {
					// The dot is swapped only when the locale separator differs from it and is not
					// already present, e.g. "2.5" becomes "2,5" for a comma locale. A run of zeros
					// from HtmlUtils.repeat is then appended when the fraction is shorter than
					// getTypeNumFracLen.
					if (!doubleToStr.contains(separator) && (!separator.equalsIgnoreCase(nowSeparator))) {
						doubleToStr = doubleToStr.replaceAll(nowSeparatorExp, separator);

						int indexSep = doubleToStr.indexOf(separator);
						int fracLen = doubleToStr.substring(indexSep + 1).length();
						int typeFracLen = value.getTypeNumFracLen();

						if (fracLen < value.getTypeNumFracLen()) {
							doubleToStr += HtmlUtils.repeat("0", typeFracLen - indexSep);
						}
					}
				}

				// Setting the text fires the TextWatcher, which bounds the value and stores it
				// again.
				amountView.setText(doubleToStr);
			} else {
				// установка целочисленного значения
				long longValue = requirement.getValue().getNumberValue();
				// Whole-number values are shown without grouping.
				String amountText = String.valueOf(longValue);
				amountView.setText(amountText);
			}
		}
	}

	/**
	 * Переводит текущее значение чаевых к заданному формату отображения.
	 *
	 * @param newValue - текущий параметр чаевых
	 */
	private void updateTipsText(@NonNull EditText editText, @NonNull Requirement newValue) {
		// Does nothing until tips and its value exist; the type of tips, not only that of
		// newValue, chooses the format.
		if (tips == null || tips.getValue() == null) {
			return;
		}
		// утановка текста по заданному формату форматирования чаевых
		Requirement.Value value = newValue.getValue();
		if (value != null) {
			String text;
			if (value.isDecimalValue()) {
				if (tips.getValue().isDecimalValue()) {
					float fl = (float) value.getDecimalValue();
					text = String.valueOf(fl);
					// When NumberUtils.getFractionLength reports zero, the value is cast to int
					// and formatted by integerFormat; otherwise AmountFormatter receives
					// decimalFormat and that length.
					int fracLen = NumberUtils.getFractionLength(fl);

					if (fracLen > 0) {
						decimalFormat.setMinimumFractionDigits(0);
						AmountFormatter amountFormatter = new AmountFormatter(decimalFormat, fracLen);
						text = amountFormatter.format(text, fl);
					} else {
						text = integerFormat.format((int) fl);
					}
				} else {
					// A decimal newValue shown against a whole-number tips type falls back to the
					// number value of tips.
					text = String.valueOf(tips.getValue().getNumberValue());
				}
			} else {
				text = String.valueOf(value.getNumberValue());
			}

			// Also fires the TextWatcher.
			editText.setText(text);
		}
	}

	/**
	 * Переводит текущее значение суммы к заданному формату отображения.
	 */
	private void updateAmountText() {
		// Falls through to "0" when tips or its value is missing, or when the sum is zero or
		// negative.
		if (tips != null) {
			Requirement.Value value = tips.getValue();
			if (value != null) {
				double sum = value.getDecimalValue();
				if (sum > 0) {
					int intSum = (int) sum;
					// A whole sum prints as an integer with US digits, e.g. 150.0 shows "150".
					if (sum - intSum == 0) {
						String text = String.format(Locale.US, "%d", intSum);
						amountView.getEditText().setText(text);
						return;
					} else {
						PaymentController paymentController = PaymentController.getInstance();
						String currencyFormat = paymentController.getGatewayCode();
						String text;
						// A fractional sum is formatted with the gateway code as the pattern, e.g.
						// 150.5 with "%.2f" shows "150.50".
						text = String.format(currencyFormat, sum);
						amountView.getEditText().setText(text);
						return;
					}
				}
			}
		}

		// Each setText in this method triggers the watcher, which clamps and stores the amount.
		amountView.getEditText().setText("0");
	}

	/**
	 * Добавляет опцию для ввода новой карты.
	 */
	private void addAddCardItem() {
		// A new row is created on every rebuild, and the field points at the latest one, which
		// updateAddCardItem styles.
		addCardItem = new PaymentOptionsItemView(getContext());
		addCardItem.setClickListener((v) -> onAddCardClicked(v));
		addCardItem.setRemoveCardImageVisibility(false);
		addCardItem.setRippleBackground();
		cardsContainer.addView(addCardItem);
		// Starts enabled; onSberPayClicked may dim it later.
		updateAddCardItem(true);
	}

	private void showCardLimitError() {
		if (listener != null) {
			listener.showMessage(R.string.activity_add_card_limit);
		}
	}

	/**
	 * Добавляет сохраненные карты в список.
	 */
	private void addSavedCards() {
		// Old rows are dropped because refreshPaymentOptions has just cleared the container.
		cardItems.clear();

		final PaymentController paymentController = PaymentController.getInstance();
		final List<CardForStorage> paymentArray = paymentController.getCardsStorage();

		if (paymentArray == null || paymentArray.isEmpty()) {
			return;
		}

		for (CardForStorage card : paymentArray) {
			// The gateway token is passed in as the commission text for each row.
			addCardItem(card, paymentController.getGatewayToken(), card.isSberPayCard());
		}
	}

	/**
	 * Добавляет элемент для оплаты через Google Pay.
	 */
	private void addGooglePayItem() {
		googlePayItem = new PaymentOptionsItemView(getContext());
		googlePayItem.setTitle("Google Pay");
		googlePayItem.setRemoveCardImageVisibility(false);
		googlePayItem.setClickListener((v) -> onGooglePayClicked(v));

		// Styled before being added; updateGooglePayItem may also pick this option as the default.
		updateGooglePayItem();
		cardsContainer.addView(googlePayItem);
	}

	/**
	 * Обновляет все опции оплаты, перестраивая список элементов в контейнере.
	 */
	private void refreshPaymentOptions() {
		// Order matters: the googlePayItem row is added and styled first, so when nothing is
		// chosen yet it takes the default before any card can; without it, the first saved card
		// becomes the default.
		cardsContainer.removeAllViews();

		if (isGooglePayAvailable()) {
			addGooglePayItem();
		}

		// The sberPayItem row, the saved cards and the add-card row appear only when card payment
		// is available.
		if (isCardPaymentAvailable()) {
			addSberPayItem();

			addSavedCards();

			addAddCardItem();
		}

		cardsContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Устанавливает текст и иконку элемента оплаты картой.
	 *
	 * @param cardItem - кнопка оплаты
	 * @param card     - данные карты
	 */
	private void bindCardItem(final PaymentOptionsItemView cardItem, CardForStorage card) {
		if (cardItems.isEmpty()) {
			return;
		}

		// The first card bound claims the default when nothing is chosen yet, for example after
		// showCardsUpdating has set "update".
		if (selectedPaymentItem.getId().equals("") || selectedPaymentItem.getId().equals("update")) {
			selectedPaymentItem = new SelectedPayment(card.getCardId());
			selectedPaymentItem.setSelected(card.isSberPayCard());
		}

		// Ids are compared as strings, and marker ids never equal a card id, so every card looks
		// unselected while a marker is chosen.
		boolean isSelected = selectedPaymentItem.getId().equals(card.getCardId());
		Drawable icon;
		// Selected rows get the plain brand icon, and unselected rows get it tinted with the
		// disabled color.
		if (card.isBrandVisa()) {
			icon = isSelected ? ContextCompat.getDrawable(getContext(), R.drawable.ic_visa) : BitmapUtils.getTintedDrawable(R.drawable.ic_visa, R.color.icon_disabled_color);
		} else if (card.isBrandMasterCard()) {
			icon = isSelected ? ContextCompat.getDrawable(getContext(), R.drawable.ic_mastercard) : BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.icon_disabled_color);
		} else if (card.isSberPayCard()) {
			icon = isSelected ? ContextCompat.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04) : BitmapUtils.getTintedDrawable(R.drawable.ic_sberpay_logo_04, R.color.icon_disabled_color);
		} else {
			icon = isSelected ? BitmapUtils.getIconDrawable(R.drawable.ic_bank_card) : BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color);
		}

		cardItem.setIconAndLayout(icon, false, false);
		cardItem.setActiveTitle(isSelected);
		final Drawable checkIcon = isSelected ? BitmapUtils.getAccentDrawable(R.drawable.icon_radio_button_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
		cardItem.setCheckIcon(checkIcon);
		// Unselected rows are dimmed to 0.35 alpha.
		cardItem.setAlpha(isSelected ? 1.0f : 0.35f);
	}

	/**
	 * Обновляет внешний вид кнопки Google Pay в зависимости от того, выбрана ли она.
	 */
	private void updateGooglePayItem() {
		if (googlePayItem != null) {
			// Runs before any card in a rebuild, so an empty or "update" choice resolves to
			// google_pay here.
			if (selectedPaymentItem.getId().equals("") || selectedPaymentItem.getId().equals("update")) {
				selectedPaymentItem = new SelectedPayment("google_pay");
			}
			boolean isSelected = this.selectedPaymentItem.getId().equals("google_pay");
			googlePayItem.setActiveTitle(isSelected);
			Drawable selectIcon = isSelected ? BitmapUtils.getAccentDrawable(R.drawable.icon_radio_button_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
			googlePayItem.setCheckIcon(selectIcon);
			// When unselected, the row uses a tinted copy of the mark on a white background.
			Drawable drawable = (isSelected)
					? ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray) :
					BitmapUtils.getTintedDrawableWithBackground(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color, Color.parseColor("#FFFFFF"));
			googlePayItem.setIconAndLayout(drawable, true, false);
			googlePayItem.setAlpha(isSelected ? 1.0f : 0.35f);
		}
	}

	/**
	 * Возвращает максимально допустимое количество десятичных знаков из форматированного числа.
	 */
	private double getMaxDecimals() {
		// Returns 0 when the gateway code is empty, does not match, or its digits fail to parse;
		// parse failures are logged. Example: "%.2f" gives 2.0.
		double decimals = 0;

		final String amountFormat = PaymentController.getInstance().getGatewayCode();
		if (!amountFormat.isEmpty()) {
			String sDecimals;
			final Matcher matcher = formatDecimalsPattern.matcher(amountFormat);
			if (matcher.matches() && (matcher.groupCount() == 1)) {
				sDecimals = matcher.group(1);
				if (sDecimals != null && !sDecimals.isEmpty()) {
					try {
						decimals = Double.parseDouble(sDecimals);
					} catch (NumberFormatException ex) {
						Logger2.getInstance().logException(ex);
					}
				}
			}
		}

		return decimals;
	}

	private PropertyAnimation.EndListener getStartListener() {
		// Tells the host that a selection happened, with a null value; passed to the dialogs as
		// the start listener.
		return () -> notifyCardSelected();
	}

	/**
	 * Создает новый элемент карты для добавления в интерфейс.
	 *
	 * @param card      - карта для отображения
	 * @param commision - комиссия
	 */
	private void addCardItem(CardForStorage card, String commision, boolean isSberPayCard) {
		PaymentOptionsItemView cardItem = new PaymentOptionsItemView(getContext());
		// The click handler captures this card and its flag, so onCardSelected gets the exact
		// row's data.
		cardItem.setClickListener((v) -> onCardSelected(card, isSberPayCard, v));
		cardItem.setTitle(card.getNumber());

		// The commission line is left out for empty text or "0".
		if (!TextUtils.isEmpty(commision) && !commision.equals("0")) {
			cardItem.setComment(String.format(getContext().getString(R.string.select_payment_options_card_commission), commision));
		}

		cardItem.setRemoveCardImageVisibility(false);
		cardItems.add(cardItem);

		cardsContainer.addView(cardItem);
		// Binding runs after the row is added to cardItems, because bindCardItem returns early on
		// an empty list.
		bindCardItem(cardItem, card);
	}

	/**
	 * Метод проверяет, включено ли разрешить добавление новой карты.
	 * Если обе проверки выполнены, возвращает true, иначе — false.
	 *
	 * @return - true/false
	 */
	private boolean canAddCard() {
		PaymentController paymentController = PaymentController.getInstance();
		// Zero from getPaymentRetries means no cap. Example: a cap of 2 with 1 stored card allows
		// adding; with 2 cards it does not.
		return isCardPaymentAvailable() && (paymentController.getPaymentRetries() == 0 || paymentController.getCardsCount() < paymentController.getPaymentRetries());
	}

	/**
	 * Проверяет, включена ли оплата картой (баланс).
	 * Если оба условия выполнены, возвращает true, иначе — false.
	 *
	 * @return true, если оплата картой доступна, иначе false
	 */
	private boolean isCardPaymentAvailable() {
		// Requires balance payment to be enabled and cash not to be denied for the order.
		return PaymentController.getInstance().isBalanceEnabled() && !PaymentController.getInstance().isCashDeniedForOrder();

	}

	/**
	 * Проверяет, доступна ли оплата через Google Pay.
	 *
	 * @return true, если оплата через Google Pay разрешена, иначе false
	 */
	private boolean isGooglePayAvailable() {
		// Decided solely by the controller's cash-payment flag.
		return PaymentController.getInstance().isCashPaymentAllowed();
	}

	/**
	 * Обновляет внешний вид кнопки "SberPay":
	 * задает название, иконку, прозрачность и состояние кликабельности
	 * в зависимости от переданного флага.
	 *
	 * @param enabled - флаг доступности кнопки
	 */
	private void updateSberPayItem(boolean enabled) {
		// Does nothing while the row is hidden or has not been created.
		if (sberPayItem != null) {
			sberPayItem.setTitle(R.string.add_sber_pay);
			Drawable icon = ColorResolver.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04);
			if (enabled) {
				if (icon != null) {
					// mutate() keeps the alpha change off other users of the shared drawable
					// state; 255 is fully opaque.
					icon = icon.mutate();
					icon.setAlpha(255);
					sberPayItem.setIconAndLayout(icon, true, true);
				}
				sberPayItem.setActiveTitle(true);
				Drawable checkIcon = BitmapUtils.getAccentDrawable(R.drawable.ic_add_bank_card);
				sberPayItem.setCheckIcon(checkIcon);
				// Clickability follows the flag, so a dimmed row ignores taps.
				sberPayItem.setClickable(true);
			} else {
				if (icon != null) {
					icon = icon.mutate();
					icon.setAlpha(75);
					sberPayItem.setIconAndLayout(icon, true, true);
				}
				sberPayItem.setActiveTitle(false);
				Drawable checkIcon = BitmapUtils.getColorFilteredDrawable(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color);
				sberPayItem.setCheckIcon(checkIcon);
				sberPayItem.setClickable(false);
			}
		}
	}

	/**
	 * afterTextChanged normalises and bounds the text, stores the parsed number in tips and
	 * updates the action button; onTextChanged strips leading zeros and, for Arabic digits,
	 * localises the text.
	 */
	private TextWatcher createTextWatcher() {
		return new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String data = s.toString();
				// Empty input is replaced with "0". The watcher is still attached at this point,
				// so a nested call handles "0" before the rest of this call runs.
				if (data.isEmpty()) {
					amountView.getEditText().setText("0");
				} else {
					// Missing or non-positive bounds become 0 and Integer.MAX_VALUE.
					double minimum = (tips == null
							|| tips.getValue() == null
							|| tips.getValue().getTypeNumMinValue() <= 0) ? 0 : tips.getValue().getTypeNumMinValue();
					double maximum = (tips == null
							|| tips.getValue() == null
							|| tips.getValue().getTypeNumMaxValue() <= 0) ? 2_147_483_647 : tips.getValue().getTypeNumMaxValue();
					double maxDecimals = getMaxDecimals();

					// Detached so the setText calls below do not re-enter this method; it is
					// reattached after the branches.
					amountView.getEditText().removeTextChangedListener(textWatcher);
					// Brings the decimal separator to a dot: in Latin-digit locales the locale
					// separator is replaced, and otherwise each character in the \D class becomes
					// a dot.
					if (LocaleUtils.usesLatinDigits()) {
						if (!decimalSeparator.equals(".")) {
							data = data.replace(decimalSeparator, ".");
						}
					} else {
						if (!decimalSeparator.equals(".")) {
							data = data.replaceAll("[\\D]", ".");
						}
					}
					// Leading Arabic-Indic zeros are removed.
					if (LocaleUtils.usesArabicDigits() && data.startsWith("٠")) {
						data = data.replaceFirst("^٠+", "");
					}

					if (data.contains(".")) {
						try {
							// A doubled dot collapses, e.g. "1..5" becomes "1.5".
							if (data.contains("..")) {
								data = data.replace("..", ".");
							}
							// символ точки (разделитель дробной части) удаляется, если мы находимся в целочисленном формате.
							if (maxDecimals == 0 && data.endsWith(".")) {
								// With no decimals allowed, a trailing dot is dropped, e.g. "12."
								// becomes "12".
								data = data.substring(0, data.length() - 1);
							}
							// One digit past the limit is cut, e.g. a limit of 2 turns "1.234"
							// into "1.23".
							if (maxDecimals > 0 && (data.substring(data.indexOf(".") + 1).length() >= (maxDecimals + 1))) {
								data = data.substring(0, data.length() - 1);
							}

							// удаляет все, что идет после второй точки в строке (если она есть).
							Matcher m = fractionPattern.matcher(data);
							if (m.find() && m.groupCount() == 1) {
								data = m.group(1);
							}

							// приведение к округленному значению
							// в зависимости от языка, отображение текста округленного значения
							double dataDouble = Double.parseDouble((LocaleUtils.usesLatinDigits()) ? (data != null) ? data : "" : NumberUtils.normalizeDigits(data));
							dataDouble = NumberUtils.round(dataDouble, 2);
							if (LocaleUtils.usesArabicDigits()) {
								data = NumberUtils.localizeDigits(data);
							}
							// Out-of-range values are replaced by the bound, formatted with the
							// gateway code; e.g. 5 against a minimum of 10 shows the minimum.
							if (dataDouble < minimum) {
								amountView.getEditText().setText(String.format(PaymentController.getInstance().getGatewayCode(), minimum));
							} else if (dataDouble > maximum) {
								amountView.getEditText().setText(String.format(PaymentController.getInstance().getGatewayCode(), maximum));
							} else {
								// For an in-range value, the dot goes back to the locale separator
								// before display.
								if (!decimalSeparator.equals(".") && data != null) {
									data = data.replaceAll("\\.", decimalSeparator);
								}
								amountView.getEditText().setText(data);
							}
						} catch (NumberFormatException | NullPointerException e) {
							// Unparseable text clears the field; because the watcher is detached,
							// clearing it does not re-enter.
							amountView.getEditText().setText("");
						}
					} else {
						if (data.isEmpty()) {
							data = "0";
							if (LocaleUtils.usesArabicDigits()) {
								data = NumberUtils.localizeDigits(data);
							}
						}
						try {
							// Whitespace is removed before parsing, e.g. "1 000" gives 1000.
							// Values beyond the int range throw, which clears the field and logs
							// the error.
							int number = Integer.parseInt(data.replaceAll("\\s", ""));
							if (number < minimum) {
								amountView.getEditText().setText(String.format(PaymentController.getInstance().getGatewayCode(), minimum));
							} else if (number > maximum) {
								amountView.getEditText().setText(String.format(PaymentController.getInstance().getGatewayCode(), maximum));
							} else {
								// Latin locales show the parsed number, which also drops leading
								// zeros; other locales show the original digits in localised form.
								if (LocaleUtils.usesLatinDigits()) {
									amountView.getEditText().setText(String.valueOf(number));
								} else {
									amountView.getEditText().setText(NumberUtils.localizeDigits(data));
								}
							}
						} catch (NumberFormatException | NullPointerException e) {
							amountView.getEditText().setText("");
							Logger2.getInstance().logException(e);
						}
					}

					amountView.getEditText().addTextChangedListener(textWatcher);
				}

				// The cursor moves to the end after any rewrite.
				if (amountView.getEditText().getText() != null && !amountView.getEditText().getText().toString().isEmpty()) {
					amountView.getEditText().setSelection(amountView.getEditText().getText().length());
				}
				// установка значений для валидации
				try {
					double awardDouble = 0;
					String sAward = amountView.getEditText().getText().toString();
					if (!sAward.isEmpty()) {
						// Reads back the final field text, turns a comma or the Arabic decimal
						// separator into a dot, and stores the result as the tip's current value;
						// an empty field stores 0.
						awardDouble = Double.parseDouble((LocaleUtils.usesLatinDigits()) ? sAward.replace(",", ".") : NumberUtils.normalizeDigits(sAward.replace("٫", ".")));
					}
					if (tips != null && tips.getValue() != null) {
						tips.getValue().setCurrentValue(awardDouble);
					}
				} catch (NumberFormatException e) {
					Logger2.getInstance().logException(e);
				}

				// Button state is pushed only while the view is shown.
				if (listener != null && isShown()) {
					listener.setActionButtonEnabled(hasValidAmount());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// конвертация с фильтрацией нулей
				String convertStr = s.toString();
				// For Arabic digits the text is rewritten once in localised form. That setText
				// re-enters this method, which sees ignoreTextChange set, clears it and returns,
				// and the outer call then continues with the original string.
				if (LocaleUtils.usesArabicDigits()) {
					if (ignoreTextChange) {
						ignoreTextChange = false;
						return;
					} else {
						ignoreTextChange = true;
						amountView.getEditText().setText(NumberUtils.localizeDigits(convertStr));
					}
				}
				// A run of two or more zeros collapses to "0", and leading zeros before nonzero
				// digits are cut, e.g. "007" becomes "7"; any other text returns early without
				// touching the listener.
				Matcher matcherAll = zeroRunPattern.matcher(convertStr);
				Matcher matcher0plus = leadingZerosPattern.matcher(convertStr);
				if (matcherAll.matches()) {
					amountView.getEditText().removeTextChangedListener(textWatcher);
					amountView.getEditText().setText("0");
				} else if (matcher0plus.matches() && (matcher0plus.groupCount() == 1)) {
					amountView.getEditText().removeTextChangedListener(textWatcher);
					convertStr = matcher0plus.group(1);
					amountView.getEditText().setText(convertStr);
				} else {
					return;
				}

				// Reattached only on the two paths that removed it.
				amountView.getEditText().addTextChangedListener(textWatcher);
				amountView.getEditText().setSelection(amountView.getEditText().length());
			}

		};
	}

	/**
	 * Инициализирует представление View для вкладки "Award":
	 * загружает макет, находит элементы интерфейса и настраивает слушателей событий.
	 */
	private void initView() {
		// Order matters: the layout must be inflated before bindViews, and tips must be loaded
		// before setupTipButton captures it.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_award_view, this, true);
		loadOrderTips();
		bindViews();
		setupAmountInput();
		// The steppers receive the tips reference as it is now; if it is null, they get no click
		// handler.
		setupTipButton(plusButton, amountView.getEditText(), RequirementAdapter.StepDirection.ADD, tips, decimalSeparator);
		setupTipButton(minusButton, amountView.getEditText(), RequirementAdapter.StepDirection.SUB, tips, decimalSeparator);
	}

	/**
	 * Добавляет элемент оплаты через SberPay, если она доступна и разрешена.
	 * Также управляет скрытием SberPay и настройкой внешнего вида кнопки.
	 */
	private void addSberPayItem() {
		// A hidden row leaves sberPayItem null, so later updates skip it.
		boolean shouldHideSberPay = PaymentController.getInstance().isSberPayHidden();
		if (shouldHideSberPay) {
			sberPayItem = null;
			return;
		}

		final PaymentController paymentController = PaymentController.getInstance();
		// Offered only when payment is ready, no such card is stored yet, and both inherited
		// checks pass.
		boolean isSberPayAvailableInWebView = paymentController.isPaymentReady() && !paymentController.hasSberPayCard();
		if (isSberPayAvailableInWebView && isSberPayAvailable() && canPayWithSber()) {
			sberPayItem = new PaymentOptionsItemView(getContext());
			updateSberPayItem(true);
			sberPayItem.setClickListener((v) -> onSberPayClicked(paymentController, v));
			sberPayItem.setRemoveCardImageVisibility(false);
			sberPayItem.setRippleBackground();
			cardsContainer.addView(sberPayItem);
		}
	}

	private void setupTipButton(View button,
								EditText editText,
								RequirementAdapter.StepDirection direction,
								Requirement tips,
								String separator) {
		// Every argument, including the tips value, must be non-null for a handler to be set.
		if (button != null &&
				editText != null &&
				direction != null &&
				tips != null &&
				tips.getValue() != null) {
			button.setOnClickListener((t) ->
					onTipStepClicked(tips, direction, editText, separator, t));
		}
	}

	private void setupAmountInput() {
		amountView.setAttrName(getResources().getString(R.string.award_amount_hint));
		// Created once and kept in a field, because the watcher removes and re-adds itself by this
		// reference.
		textWatcher = createTextWatcher();
		amountView.getEditText().addTextChangedListener(textWatcher);
		confirmedMessage.setText(R.string.award_success_msg);
	}

	/**
	 * Забирает из макета layout_award_view все необходимые элементы (view)
	 * и сохраняет их в поля
	 */
	private void bindViews() {
		// The stepper buttons are looked up inside amountView; the other views come from this
		// layout.
		amountView = findViewById(R.id.award_view_award);
		cardsContainer = findViewById(R.id.award_view_cards_container);
		minusButton = amountView.findViewById(R.id.value_minus);
		plusButton = amountView.findViewById(R.id.value_plus);
		confirmedImage = findViewById(R.id.transfer_confirmed_img);
		confirmedMessage = findViewById(R.id.transfer_confirmed_img_msg);
		scroller = findViewById(R.id.payment_options_list_scroller);
		whiteFlap = findViewById(R.id.white_flap);
		loadProgress = findViewById(R.id.load_progress);
	}

	/**
	 * Загружает данные о чаевых (Tips) для текущего заказа.
	 */
	private void loadOrderTips() {
		// Tips come from the active order's crew group, through the crew type cache and the
		// requirements repository; with no active order, tips stays null.
		OrderProvider orderProvider = OrderProvider.getInstance();
		CreatedOrder activeOrder = orderProvider.getActiveOrder();

		if (activeOrder != null) {
			int crewGroupId = activeOrder.getCrewGroupId();
			CrewTypesCache crewTypesCache = CrewTypesCache.getInstance();
			CrewType crewType = crewTypesCache.findCrewType(crewGroupId);
			RequirementsRepository requirementsRepository = RequirementsRepository.getInstance();
			tips = requirementsRepository.getRequirementForCrew(crewType);
		}
	}

	/**
	 * Проверяет, корректно ли заполнено поле суммы.
	 * Возвращает true, если поле суммы не пустое, есть сохраненные карты или SberPay
	 * и сумма чаевых больше нуля.
	 *
	 * @return true, если сумма и способ оплаты настроены корректно, иначе false
	 */
	private boolean hasValidAmount() {
		// Blank text fails at once. Otherwise a saved card or a hasSberPayCard card must exist,
		// and the tip value must be above zero.
		boolean isAnyAmountPresent = !TextUtils.isEmpty(amountView.getEditText().getText().toString().trim());
		if (!isAnyAmountPresent) {
			return false;
		}

		boolean hasSberPayCard = PaymentController.getInstance().hasSberPayCard();
		List<CardForStorage> paymentArray = PaymentController.getInstance().getCardsStorage();
		boolean hasSavedCards = paymentArray != null && !paymentArray.isEmpty();

		if (hasSavedCards || hasSberPayCard) {
			return tips != null && tips.getValue().getDecimalValue() > 0;
		}

		return false;
	}

	/**
	 * Обработка выбора карты пользователем.
	 *
	 * @param data       - данные карты
	 * @param isSberPay  - SberPay или нет
	 * @param itemCardVw - элемент View
	 */
	private void onCardSelected(CardForStorage data, boolean isSberPay, View itemCardVw) {
		// The chosen card id and its flag replace the selection, and the list is then rebuilt to
		// restyle every row.
		if (listElementsClickable) {
			selectedPaymentItem = new SelectedPayment(data.getCardId());
			selectedPaymentItem.setSelected(isSberPay);
			refreshPaymentOptions();
		}
	}

	/**
	 * Снова делает доступными кнопки добавления SberPay и новой карты.
	 */
	private void enableAddItems() {
		// Target of the end listener: restores both add rows after a dialog.
		updateSberPayItem(true);
		updateAddCardItem(true);
	}

	@Override
	public void refresh() {
		// Rebuilds the options before computing the button state, then rewrites the amount text,
		// which passes through the watcher again.
		amountView.refreshAttr();
		refreshPaymentOptions();
		if (listener != null && isShown()) {
			listener.setActionButtonEnabled(hasValidAmount());
		}
		updateAmountText();
	}

	public void scheduleScrollDown() {
		// Posted on the scroller with a 500 ms delay.
		scroller.postDelayed(() -> scrollDown(), 500L);
	}

	public void showCardsUpdating() {
		// The "update" marker makes the next rebuild pick a default again.
		selectedPaymentItem = new SelectedPayment("update");

		Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color);

		updatingCardItem.setIconAndLayout(icon, false, false);
		updatingCardItem.setTitle(R.string.select_payment_options_updating_cards);
		updatingCardItem.setActiveTitle(false);
		updatingCardItem.setCardProgress(true);
		updatingCardItem.setRemoveCardImageVisibility(false);
		updatingCardItem.setVisibility(View.VISIBLE);
		// Added only once; refreshPaymentOptions removes it along with the other rows.
		if (cardsContainer.indexOfChild(updatingCardItem) == -1) {
			cardsContainer.addView(updatingCardItem);
		}
	}

	public void showConfirmation() {
		amountView.setVisibility(View.GONE);
		scroller.setVisibility(View.GONE);
		cardsContainer.setVisibility(View.GONE);

		confirmedImage.setVisibility(View.VISIBLE);
		confirmedMessage.setVisibility(View.VISIBLE);
		// The success image animates only when its drawable supports animation.
		if (confirmedImage.getDrawable() instanceof Animatable) {
			((Animatable) confirmedImage.getDrawable()).start();
		}
	}

	public void hideConfirmation() {
		// Reverses the visibility changes of showConfirmation.
		amountView.setVisibility(View.VISIBLE);
		scroller.setVisibility(View.VISIBLE);
		cardsContainer.setVisibility(View.VISIBLE);

		confirmedImage.setVisibility(View.GONE);
		confirmedMessage.setVisibility(View.GONE);
	}

	public double getAwardAmount() {
		if (tips == null) {
			return 0;
		}
		Requirement.Value val = tips.getValue();
		if (val == null) {
			return 0;
		}
		// Negative values are reported as 0; getTipsValue does not clamp.
		return Math.max(val.getDecimalValue(), 0);
	}

	public PropertyAnimation.EndListener getEndListener() {
		return () -> enableAddItems();
	}

	@Override
	protected ClientInfo getSelectedClientInfo() {
		OrderProvider orderProvider = OrderProvider.getInstance();
		CreatedOrder activeOrder = orderProvider.getActiveOrder();
		// Looks up the order's client by id; a missing order, a non-positive id, or no match falls
		// back to the current client.
		if (activeOrder != null) {
			int clientId = activeOrder.getClientId();
			if (clientId > 0) {
				ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
				List<ClientInfo> clientInfoList = clientInfoManager.getClients();
				if (clientInfoList != null && !clientInfoList.isEmpty()) {
					for (ClientInfo clientInfo : clientInfoList) {
						if (clientInfo != null && clientInfo.getId() == clientId) {
							return clientInfo;
						}
					}
				}
			}
		}
		return ClientInfoManager.getInstance().getCurrentClient();
	}

	public SelectedPayment getSelectedPaymentItem() {
		return selectedPaymentItem;
	}

	public Requirement getTips() {
		return tips;
	}

	public double getTipsValue() {
		if (tips == null) {
			return 0.0;
		}
		Requirement.Value tipsValue = tips.getValue();
		return tipsValue != null ? tipsValue.getDecimalValue() : 0;
	}

	/**
	 * Обновляет внешний вид кнопки "Add Card":
	 * устанавливает заголовок, иконку, цвет и активность
	 * в зависимости от состояния доступности.
	 *
	 * @param enabled - добавление карты
	 */
	public void updateAddCardItem(boolean enabled) {
		// Does nothing before the first rebuild creates the row.
		if (addCardItem != null) {
			if (enabled) {
				addCardItem.setTitle(R.string.select_payment_options_add_card);
				addCardItem.setIconAndLayout(BitmapUtils.getIconDrawable(R.drawable.ic_add_card), false, false);
				addCardItem.setActiveTitle(true);
				Drawable checkIcon = BitmapUtils.getAccentDrawable(R.drawable.ic_add_bank_card);
				addCardItem.setCheckIcon(checkIcon);
				addCardItem.setClickable(true);
			} else {
				Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color);
				addCardItem.setIconAndLayout(icon, false, false);
				addCardItem.setActiveTitle(false);
				Drawable checkIcon = BitmapUtils.getColorFilteredDrawable(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color);
				addCardItem.setCheckIcon(checkIcon);
				addCardItem.setClickable(false);
			}
		}
	}

	/**
	 * Zeroes only the stored value; the field text keeps its content until updateAmountText runs
	 * in refresh.
	 */
	public void resetTipsValue() {
		if (tips != null && tips.getValue() != null) {
			tips.getValue().setCurrentValue(0.0);
		}
	}

	/**
	 * Gates every click handler and both steppers, although the add-card path still clears the
	 * pending flag while locked.
	 */
	public void setListElementsClickable(boolean listElementsClickable) {
		this.listElementsClickable = listElementsClickable;
	}

	public void setListener(AwardListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows or hides the spinner together with the white overlay.
	 */
	public void showProgress(boolean show) {
		loadProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		whiteFlap.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
