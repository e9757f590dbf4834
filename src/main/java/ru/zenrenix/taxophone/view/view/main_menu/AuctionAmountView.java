/*
 * A panel for entering an auction price: it fills the amount field from the payment and order
 * state, lets the user change it by typing or with plus/minus step buttons, and checks the value
 * against the current crew type's minimum and maximum auction cost. updateViews is the entry
 * point; it reads displayMode, so setDisplayMode must be called first, or the UNKNOWN mode finds
 * no crew type and skips the bounds check, hint and step buttons. Each text change goes through
 * the TextWatcher, which resizes the text and re-runs validation. Results reach the owner through
 * AuctionAmountListener as cost, validity and dismiss events.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.order.OrderProvider;

import app.format.NumberUtils;
import app.format.AmountFormatter;
import app.format.HtmlUtils;
import app.format.DecimalFormats;

import java.text.DecimalFormat;
import java.text.ParseException;

import app.orders2.PaymentController;

import app.tracking.CrewTypesCache;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import base.BaseView;

public class AuctionAmountView
extends BaseView{

	public interface AuctionAmountListener{

		void onCostChanged(double cost);

		void onValidityChanged(boolean hasError);

		void onDismissRequested();

	}

	public enum DisplayMode{
		MAIN_SCREEN,
		SELECT_CREW,
		UNKNOWN
	}

	private enum StepDirection{
		ADDITION,
		SUBTRACTION
	}

	/**
	 * One static formatter shared by every instance; it is passed to each AmountFormatter built
	 * below.
	 */
	public static final DecimalFormat decimalFormat = DecimalFormats.getAmountFormat();
	private FrameLayout draggableContainer;
	private TextView titleView;
	private EditText amountEdit;
	private TextView backToTariffView;

	private TextView hintView;
	private TextView infoView;
	private View plusButton;
	private View minusButton;
	private DisplayMode displayMode = DisplayMode.UNKNOWN;
	private AuctionAmountListener listener;
	/**
	 * Base for the plus/minus steps; it stays null until the watcher or set() records a value, and
	 * stepping then starts from 0.
	 */
	private Double lastValue;
	/**
	 * Cleared around programmatic text changes so that onTextChanged does not overwrite lastValue
	 * with an intermediate value.
	 */
	private boolean listenerEnabled = true;
	/**
	 * False while the field shows the error state; isAmountAccepted reads it.
	 */
	private boolean valid = true;

	public AuctionAmountView(Context context){
		super(context);
		setupView();
	}

	/**
	 * Обновляет визуальные признаки ошибки и уведомляет слушателя о состоянии ошибки.
	 */
	private void refreshValidation(){
		// Without a crew type there are no bounds, so the field is not recoloured and the minus
		// button is not touched.
		CrewType crew = getCurrentCrewType();
		if(crew != null){
			double minCost = crew.getMinAuctionCost();
			double maxCost = crew.getMaxAuctionCost();
			double value = getValue();
			setButtonEnabled(minusButton, !(value > 0.0D));
			// A bound of 0 or less counts as unset; with min 100 and max 0, a value of 5000
			// passes, while 50 is flagged.
			boolean error = value > maxCost && maxCost > 0.0D || value < minCost && minCost > 0.0D;
			setErrorState(error);
			setInfo(error);
		}
	}

	private void notifyDismissed(){
		if(listener != null){
			listener.onDismissRequested();
		}
	}

	private void setupView(){
		LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_amnt_view, this, true);
		findViews();
		setupAmountWatcher();
		setupStepButtons();
		setupBackButton();
	}

	private void findViews(){
		titleView = findViewById(R.id.view_title);
		amountEdit = findViewById(R.id.request_view_amnt);
		hintView = findViewById(R.id.request_view_hint);
		hintView.setGravity(Gravity.CENTER_HORIZONTAL);
		minusButton = findViewById(R.id.auction_amount_minus);
		plusButton = findViewById(R.id.auction_amount_plus);
		infoView = findViewById(R.id.auction_info);
		infoView.setVisibility(View.GONE);
		draggableContainer = findViewById(R.id.draggable_container);
		backToTariffView = findViewById(R.id.back_to_tariff);
		backToTariffView.setText(R.string.auction_back_to_tariff);
		backToTariffView.setPaintFlags(backToTariffView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	private boolean isCostCalculationEnabled(){
		return PaymentController.getInstance().isAuctionOrder();
	}

	private boolean isAmountEmpty(){
		// Only a non-null empty text counts as empty; a null Editable returns false.
		return amountEdit.getText() != null && amountEdit.getText().toString().isEmpty();
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent event){
		if(actionId == EditorInfo.IME_ACTION_DONE){
			amountEdit.clearFocus();
			hideKeyboard(v);
		}
		// Every editor action is reported as handled, but only DONE drops focus and hides the
		// keyboard.
		return true;
	}

	private void onBackToTariffClick(View v){
		// Acts only when the auction is unavailable: it restores the preliminary cost, which
		// reports that cost, then reports 0 as the final cost, then asks to be dismissed.
		if(!OrderProvider.getInstance().isAuctionAvailable()){
			applyPreliminaryCost();
			if(listener != null){
				listener.onCostChanged(0.0D);
			}
			notifyDismissed();
		}
	}

	private double getAuctionCost(){
		// In SELECT_CREW mode the payment options total takes precedence; with no options, and in
		// other modes, the stored auction cost is used.
		if(displayMode == DisplayMode.SELECT_CREW){
			PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
			if(options != null){
				return options.getTotalSum();
			}
		}
		return PaymentController.getInstance().getAuctionCost();
	}

	private CrewType getCurrentCrewType(){
		// MAIN_SCREEN uses the selected crew type, and SELECT_CREW looks one up by the active
		// order's crew group id; UNKNOWN, or no active order, gives null.
		if(displayMode == DisplayMode.MAIN_SCREEN){
			return CrewTypesCache.getInstance().getSelectedCrewType();
		}
		if(displayMode == DisplayMode.SELECT_CREW){
			CreatedOrder order = OrderProvider.getInstance().getActiveOrder();
			if(order != null){
				int crewGroupId = order.getCrewGroupId();
				return CrewTypesCache.getInstance().findCrewType(crewGroupId);
			}
		}
		return null;
	}

	private double getDefaultRequestAmount(){
		// On the main screen a positive stored auction cost wins; otherwise the minimum from
		// getMinValue is used, which may be 0.
		if(displayMode == DisplayMode.MAIN_SCREEN){
			double auctionCost = PaymentController.getInstance().getAuctionCost();
			if(auctionCost > 0.0D){
				return auctionCost;
			}
			return getMinValue();
		}
		// Every mode other than MAIN_SCREEN, UNKNOWN included, reads the payment options total; if
		// they are null it falls back to the stored auction cost.
		PaymentOptions options = PaymentController.getInstance().getPaymentOptions();
		if(options == null){
			return PaymentController.getInstance().getAuctionCost();
		}
		return options.getTotalSum();
	}

	private String getHeader(){
		return HtmlUtils.format(getResources().getString(R.string.auction_your_price_msg));
	}

	private String getHint(){
		CrewType crew = getCurrentCrewType();
		if(crew != null){
			double minCost = crew.getMinAuctionCost();
			double maxCost = crew.getMaxAuctionCost();
			String costFormat = PaymentController.getInstance().getGatewayKey();
			// Each part is included only for a positive bound and is formatted with the string
			// from getGatewayKey as a number format.
			String minFormatted = minCost > 0.0D ? String.format(getResources().getString(R.string.auction_min_hint), String.format(costFormat, minCost)) : "";
			String maxFormatted = maxCost > 0.0D ? String.format(getResources().getString(R.string.auction_max_hint), String.format(costFormat, maxCost)) : "";
			// Trimming removes the joining space when one part is empty; if both bounds are unset
			// the result is empty and null is returned.
			String hint = String.format("%s %s", minFormatted, maxFormatted).trim();
			if(!hint.isEmpty()){
				return hint;
			}
		}
		return null;
	}

	private void onSubtractClick(View v){
		dismissEditor();
		amountEdit.clearFocus();
		applyStep(StepDirection.SUBTRACTION);
	}

	private void onAddClick(View v){
		dismissEditor();
		amountEdit.clearFocus();
		applyStep(StepDirection.ADDITION);
	}

	private boolean isStepAvailable(){
		CrewType crew = getCurrentCrewType();
		return crew != null && crew.getAuctionCostStep() > 0.0D;
	}

	private void applyStep(StepDirection direction){
		CrewType crew = getCurrentCrewType();
		if(crew != null){
			double minCost = crew.getMinAuctionCost();
			double maxCost = crew.getMaxAuctionCost();
			double step = crew.getAuctionCostStep();
			double base = lastValue != null ? lastValue : 0.0D;
			// The result is clamped at 0; with a base of 30 and a step of 50, minus gives 0 rather
			// than -20, and plus from a null base gives 50.
			double newValue = Math.max(0.0D, direction == StepDirection.ADDITION ? base + step : base - step);
			if(newValue <= 0.0D){
				setErrorState(false);
				setInfo(false);
				setButtonEnabled(minusButton, true);
			}
			else{
				boolean error = newValue < minCost || newValue > maxCost;
				setErrorState(error);
				setInfo(error);
				setButtonEnabled(minusButton, false);
			}
			String costFormat = PaymentController.getInstance().getGatewayKey();
			// setText fires the TextWatcher, so afterTextChanged validates the new text again with
			// its own rule, which skips unset bounds.
			amountEdit.setText(String.format(costFormat, newValue));
		}
	}

	private void setupAmountWatcher(){
		amountEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				titleView.setText(getHeader());
				// The value is recorded only when a listener is attached and the change does not
				// come from set() or clearAmount().
				if(listener != null && listenerEnabled){
					lastValue = getValue();
				}
			}

			@Override
			public void afterTextChanged(Editable s){
				int length = s.toString().length();
				int textSize;
				// Longer text gets a smaller font: 12 characters select the small size, 17 or more
				// the extra-small size, and 10 or fewer the normal size.
				if(length > 16){
					textSize = (int)getResources().getDimension(R.dimen.auction_amount_text_size_extra_small);
				}
				else if(length > 10){
					textSize = (int)getResources().getDimension(R.dimen.auction_amount_text_size_small);
				}
				else{
					textSize = (int)getResources().getDimension(R.dimen.auction_amount_text_size);
				}
				amountEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				CrewType crew = getCurrentCrewType();
				if(crew != null){
					double minCost = crew.getMinAuctionCost();
					double maxCost = crew.getMaxAuctionCost();
					double value = getValue();
					setButtonEnabled(minusButton, !(value > 0.0D));
					boolean error = value > maxCost && maxCost > 0.0D || value < minCost && minCost > 0.0D;
					setErrorState(error);
					setInfo(error);
				}
			}
		});
		amountEdit.setOnEditorActionListener(this::onEditorAction);
	}

	private void setupBackButton(){
		backToTariffView.setOnClickListener(this::onBackToTariffClick);
	}

	private void applyPreliminaryCost(){
		double cost;
		OrderPreliminaryInfo info = OrderProvider.getInstance().getPreliminaryInfo();
		CrewType crew = CrewTypesCache.getInstance().getSelectedCrewType();
		// The preliminary per-crew-group cost needs both the preliminary info and a selected crew
		// type; otherwise it falls back to the mode's default amount.
		if(info != null && crew != null){
			cost = info.getCostForCrewGroup(crew).getCost();
		}
		else{
			cost = getDefaultRequestAmount();
		}
		// A negative cost leaves the field unchanged, but the listener below still receives it.
		if(cost >= 0.0D){
			AmountFormatter formatter = new AmountFormatter(decimalFormat, PaymentController.getInstance().getBonusCalcState());
			final String costStr = String.valueOf(cost);
			formatter.format(costStr, cost);
			amountEdit.setText(formatter.format(costStr, cost));
		}
		if(listener != null){
			listener.onCostChanged(cost);
		}
	}

	private void applyDefaultAmount(){
		double cost = getDefaultRequestAmount();
		if(cost >= 0.0D){
			AmountFormatter formatter = new AmountFormatter(decimalFormat, PaymentController.getInstance().getBonusCalcState());
			final String costStr = String.valueOf(cost);
			formatter.format(costStr, cost);
			amountEdit.setText(formatter.format(costStr, cost));
		}
	}

	private void setupStepButtons(){
		minusButton.setBackground(BitmapUtils.getTintedStateDrawable(R.drawable.ic_sub_value, R.color.accent, R.color.accent_darken));
		minusButton.setOnClickListener(this::onSubtractClick);
		plusButton.setBackground(BitmapUtils.getTintedStateDrawable(R.drawable.ic_add_value, R.color.accent, R.color.accent_darken));
		plusButton.setOnClickListener(this::onAddClick);
	}

	private void setButtonEnabled(View button, boolean disabledFlag){
		if(button != null){
			boolean enabled;
			// A disabled button is dimmed to 45% opacity and can be neither clicked nor focused.
			if(disabledFlag){
				button.setAlpha(0.45F);
				enabled = false;
			}
			else{
				button.setAlpha(1.0F);
				enabled = true;
			}
			button.setEnabled(enabled);
			button.setFocusable(enabled);
			button.setClickable(enabled);
		}
	}

	private void set(double cost){
		// The watcher is muted while the text is written, and lastValue is set directly to the
		// exact cost, not to a value parsed back from the formatted text.
		listenerEnabled = false;
		int mode = PaymentController.getInstance().getBonusCalcState();
		AmountFormatter formatter = new AmountFormatter(decimalFormat, mode);
		final String costStr = String.valueOf(cost);
		formatter.format(costStr, cost);
		amountEdit.setText(formatter.format(costStr, cost));
		lastValue = cost;
		listenerEnabled = true;
	}

	private void setErrorState(boolean error){
		Context context = getContext();
		if(error){
			amountEdit.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.error_mark_color)));
			amountEdit.setTextColor(ContextCompat.getColor(getContext(), R.color.error_mark_color));
			valid = false;
		}
		else{
			amountEdit.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.accent)));
			amountEdit.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
			valid = true;
		}
		if(listener != null){
			// An empty field is never reported as an error, even when the error colours are
			// applied.
			listener.onValidityChanged(error && !isAmountEmpty());
		}
	}

	private void setInfo(boolean error){
		if(error){
			infoView.setText(R.string.auction_cost_error_msg);
			infoView.setTextColor(ContextCompat.getColor(getContext(), R.color.error_mark_color));
		}
		else{
			infoView.setText(R.string.auction_view_desc);
			infoView.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
		}
		infoView.setVisibility(View.VISIBLE);
	}

	@Override
	public void updateViews(){
		boolean showBackButton = !OrderProvider.getInstance().isAuctionAvailable() && displayMode == DisplayMode.MAIN_SCREEN;
		backToTariffView.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
		draggableContainer.setVisibility(displayMode == DisplayMode.SELECT_CREW ? View.VISIBLE : View.GONE);
		titleView.setText(getHeader());
		hintView.setText(getHint());
		double currentValue = getValue();
		double auctionCost = getAuctionCost();
		// A positive auction cost replaces a different value in the field; if the field shows 300
		// and the cost is 350, set(350) writes 350 and records it.
		if(currentValue != auctionCost && auctionCost > 0.0D){
			set(auctionCost);
		}
		// When the order is not an auction order, the default amount overwrites whatever was set
		// above.
		if(isAmountEmpty() || !isCostCalculationEnabled()){
			applyDefaultAmount();
		}
		String costFormat = PaymentController.getInstance().getGatewayKey();
		// A bare "0" is replaced by the minimum cost; any other text is reparsed and rewritten
		// with the format string so that it is displayed in one way.
		if(amountEdit.getText() != null && amountEdit.getText().toString().equals("0")){
			double minCost = getMinValue();
			amountEdit.setText(String.format(costFormat, minCost));
		}
		else{
			amountEdit.setText(String.format(costFormat, getValue()));
		}
		if(isStepAvailable()){
			minusButton.setVisibility(View.VISIBLE);
			plusButton.setVisibility(View.VISIBLE);
		}
		else{
			minusButton.setVisibility(View.GONE);
			plusButton.setVisibility(View.GONE);
		}
		// Validation runs last, so it sees the final text.
		refreshValidation();
	}

	public void clearAmount(){
		listenerEnabled = false;
		// Clearing with the watcher muted leaves lastValue at its previous amount.
		amountEdit.setText(null);
		listenerEnabled = true;
	}

	public void dismissEditor(){
		hideKeyboard(amountEdit);
		amountEdit.clearFocus();
	}

	/**
	 * Back while the panel is shown closes the editor and is consumed; the caller then leaves the
	 * auction screen.
	 */
	public boolean onBackPressed(){
		if(!isShown()){
			return false;
		}
		dismissEditor();
		return true;
	}

	public boolean isAmountAccepted(){
		// An empty field is accepted even when the last validation marked it invalid.
		return valid || isAmountEmpty();
	}

	public View getDraggableView(){
		return draggableContainer;
	}

	public View getEditView(){
		return amountEdit;
	}

	/**
	 * Возвращает минимальное значение стоимости или 0, если оно не задано.
	 */
	public double getMinValue(){
		double minCost = OrderProvider.getInstance().getCostForCrewType();
		// Values of 0 or less are reported as 0.
		return minCost > 0.0D ? minCost : 0.0D;
	}

	/**
	 * Возвращает значение, актуальное на данный момент.
	 */
	public double getValue(){
		if(amountEdit.getText() != null){
			String amountStr = amountEdit.getText().toString();
			if(!amountStr.isEmpty()){
				// Parsing uses the separators reported by NumberUtils; a parse failure is logged
				// and reads as 0.
				char dec = NumberUtils.getDecimalSeparator().charAt(0);
				char group = NumberUtils.getGroupingSeparator().charAt(0);
				try{
					Number amount = NumberUtils.parse(amountStr, group, dec);
					if(amount != null){
						double value = amount.doubleValue();
						// Negative amounts read as 0, so callers never receive a value below 0.
						return value > 0.0D ? value : 0.0D;
					}
				}
				catch(ParseException e){
					ErrorLogger.getInstance().logException(e);
				}
			}
		}
		return 0.0D;
	}

	public boolean canEditAmount(){
		return true;
	}

	public void setDisplayMode(DisplayMode mode){
		displayMode = mode;
	}

	public void setListener(AuctionAmountListener listener){
		this.listener = listener;
	}
}
