/*
 * Shows one Requirement as a single text line, usually "name - value", formatted according to the
 * value's type. setRequirement only stores the requirement. The text is written in
 * updateValueText, which returns unchanged when the requirement or its value is missing. Numbers
 * use integer and decimal formats shared across instances, dates go through TimeProvider, and a
 * boolean shows the bare name only when true. Some branches set no text at all, leaving whatever
 * was shown before.
 */
package ui.special_transport;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.format.AmountFormatter;
import app.format.DecimalFormats;
import app.format.HtmlUtils;
import app.format.NumberUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import ordertime.TimeProvider;

import base.BaseView;

public class RequirementAttributeView extends BaseView {
	/**
	 * Both formats are static and shared by every instance. updateValueText changes
	 * decimalFormat's minimum fraction digits in place, and that setting stays in effect for later
	 * calls.
	 */
	private static final DecimalFormat integerFormat = DecimalFormats.getIntegerFormat();
	private static final DecimalFormat decimalFormat = DecimalFormats.getDecimalFormat();

	private TextView valueView;
	private Requirement requirement;

	public RequirementAttributeView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.layout_menu_special_transport_attr_view, this, true);

		valueView = view.findViewById(R.id.work_attrs_name);
	}

	@Override
	protected void updateValueText() {
		if (requirement == null) {
			return;
		}

		Requirement.Value value = requirement.getValue();

		if (value == null) {
			return;
		}

		switch (value.getValueType()) {
			case NUM: {
				String defaultFormat = "%1$s - %2$s";

				if (value.isDecimalValue()) {
					double valueAsDecimal = value.getDecimalValue();
					String originValue = String.valueOf(valueAsDecimal);

					if (TextUtils.isEmpty(originValue)) {
						return;
					}

					// The digit count comes from the double's own text, without trailing zeros.
					int decimals = Math.max(0, new BigDecimal(originValue).stripTrailingZeros().scale());

					// For 2.25 the stripped scale is 2. For 3.0 or 300.0, stripping gives a scale
					// of 0 or below, which is clamped to 0, so the integer branch prints the
					// value.
					if (decimals > 0) {
						decimalFormat.setMinimumFractionDigits(decimals);
						DecimalFormatSymbols formatSymbols = decimalFormat.getDecimalFormatSymbols();

						AmountFormatter formatter = new AmountFormatter(decimalFormat, decimals);
						String formatValue = formatter.format(originValue,valueAsDecimal);

						// определяем количество знаков в дробной части после форматирования
						int floatValueLength = formatValue.substring(formatValue.indexOf(formatSymbols.getDecimalSeparator()) + 1).length();

						// A result ending in the separator has lost its fraction, so decimals
						// zeros are appended. With decimals 2, "5" plus the separator becomes "5",
						// the separator, then "00".
						if (formatValue.endsWith(NumberUtils.getDecimalSeparator())) {
							String template = "0";
							String separators = HtmlUtils.repeat(template, decimals);
							valueView.setText(String.format(defaultFormat, requirement.getName(), formatValue + separators));

						} else if (floatValueLength < decimals) {
							String template = "0";
							String separators = HtmlUtils.repeat(template, decimals - floatValueLength);
							valueView.setText(String.format(defaultFormat, requirement.getName(), formatValue + separators));

						} else {
							valueView.setText(String.format(defaultFormat, requirement.getName(), formatter.format(originValue,valueAsDecimal)));
						}

					} else {
						// The cast to int saturates at int limits, so whole values beyond that
						// range print as the int bounds.
						valueView.setText(String.format(defaultFormat, requirement.getName(), integerFormat.format((int) valueAsDecimal)));
					}

				} else {
					// Values that are not decimal are read as a long and printed with the integer
					// format.
					long valueAsNumber = value.getNumberValue();
					valueView.setText(String.format(defaultFormat, requirement.getName(), integerFormat.format(valueAsNumber)));
				}

				break;
			}

			case NUM_LIST: {
				double valueAsNumber = value.getDecimalValue();
				int valueAsInteger = (int) valueAsNumber;

				// Whole values such as 4.0 print as integers. A value such as 4.25 gets decimals 2
				// by the same scale rule and goes through AmountFormatter without zero padding.
				if (valueAsNumber - valueAsInteger == 0.0) {
					valueView.setText(String.format("%1$s - %2$s", requirement.getName(), integerFormat.format(valueAsInteger)));
				} else {
					String originValue = String.valueOf(valueAsNumber);

					if (!TextUtils.isEmpty(originValue)) {
						int decimals = Math.max(0, new BigDecimal(originValue).stripTrailingZeros().scale());

						AmountFormatter formatter = new AmountFormatter(decimalFormat, decimals);
						valueView.setText(String.format("%1$s - %2$s", requirement.getName(), formatter.format(originValue,valueAsNumber)));
					}
				}

				break;
			}

			case BOOL: {
				boolean valueAsBoolean = value.getBooleanValue();

				// A false value sets nothing, so the previous text remains.
				if (valueAsBoolean) {
					valueView.setText(requirement.getName());
				}

				break;
			}

			case DATE_TIME:
			case DATE: {
				long valueAsTime = value.getNumberValue();
				// Zero or negative times set nothing. Positive values are treated as epoch
				// milliseconds.
				if (valueAsTime > 0) {
					Date date = new Date(valueAsTime);
					String datetime = "";
					// DATE shows the day only. DATE_TIME adds hours and minutes, and seconds as
					// well when isUseSecondsForDateTime is true.
					if (value.getValueType() == Requirement.ValueType.DATE) {
						datetime = TimeProvider.getInstance().formatDate(date, "dd.MM.yyyy");

					} else {
						String pattern = "dd.MM.yyyy HH:mm";
						if (value.isUseSecondsForDateTime()) {
							pattern = "dd.MM.yyyy HH:mm:ss";
						}

						datetime = TimeProvider.getInstance().formatDate(date, pattern);
					}

					valueView.setText(String.format("%1$s - %2$s", requirement.getName(), datetime));
				}

				break;
			}

			case STR:
			case ENUM: {
				String defaultFormat = "%1$s - %2$s";
				// A null or empty string shows a dash in place of the value.
				String stringValue = TextUtils.isEmpty(value.getStringValue()) ? "—" : value.getStringValue();
				valueView.setText(String.format(defaultFormat, requirement.getName(), stringValue));
				break;
			}
		}
	}

	/**
	 * Only stores the requirement; the text changes when updateValueText next runs.
	 */
	public void setRequirement(Requirement requirement) {
		this.requirement = requirement;
	}
}
