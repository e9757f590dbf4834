/*
 * Provides parsing, sorting and display helpers for order history. Server timestamps come as
 * compact yyyyMMddHHmmss strings. They are parsed with Locale.US so digits read the same on any
 * device language, while display output uses the app's locales. History items can be ordered with
 * the item that finished most recently first, and order numbers are rendered with the numero sign.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.internal;

import androidx.annotation.Nullable;

import app.format.LocaleUtils;

import app.language2.LanguageManager;

import app.logging.Logger2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

public class OrdersHistoryFormatter
{
	private SimpleDateFormat createDateFormat()
	{
		// Создаем шаблон формата строки даты
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	}

	/**
	 * The arguments to compareTo are swapped to give a descending order, so an item finished later
	 * sorts before one finished earlier. A null item or an unparseable time counts as equal to the
	 * other item.
	 */
	private static int compareByFinishTime(final SimpleDateFormat dateFormat, final OrdersHistoryItem lhs,
			final OrdersHistoryItem rhs)
	{
		if ((lhs == null) || (rhs == null))
			return 0;

		try
		{
			final Date lhsTime = dateFormat.parse(lhs.getFinishTime());
			final Date rhsTime = dateFormat.parse(rhs.getFinishTime());
			if ((lhsTime != null) && (rhsTime != null))
				return rhsTime.compareTo(lhsTime);
		}
		catch (ParseException e)
		{
			// Неразбираемое время считаем равным
		}

		return 0;
	}

	/**
	 * Returns an empty string when the system locale or the time is missing. Exceptions thrown
	 * while formatting are logged and also give an empty string.
	 */
	public String formatDate(@Nullable Date timeStamp, String pattern) {
		Locale currentLocale = LanguageManager.getInstance().getSystemLocale();
		if (currentLocale == null || timeStamp == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, currentLocale);

		try {
			return format.format(timeStamp);
		} catch (Exception e) {
			Logger2.getInstance().logException(e);
		}
		return "";
	}

	/**
	 * Every comparison made by the returned comparator shares one SimpleDateFormat, which is not
	 * thread-safe, so use the comparator from one thread at a time.
	 */
	public Comparator<OrdersHistoryItem> createFinishTimeComparator()
	{
		final SimpleDateFormat dateFormat = createDateFormat();

		return (lhs, rhs) -> compareByFinishTime(dateFormat, lhs, rhs);
	}

	public String formatCreatedOrderNumber(@Nullable final CreatedOrder order)
	{
		if (order == null){
			return "";
		}

		return String.format("\u2116 %d", order.getOrderId());
	}

	public String formatHistoryOrderNumber(@Nullable final OrdersHistoryItem order)
	{
		if (order == null) {
			return "";
		}

		return String.format("\u2116 %d", order.getOrderId());
	}

	/**
	 * A bad string is logged and replaced by the current time, so the caller always gets a Date
	 * but may show "now" for unreadable input.
	 */
	public Date parseDate(String stringDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Date date;

		try {
			date = dateFormat.parse(stringDate);
		} catch (ParseException e) {
			Logger2.getInstance().logException(e);
			date = new Date();
		}

		return date;
	}

	public String formatDateTime(@Nullable Date date) {

		if (date == null) {
			return "";
		}

		SimpleDateFormat formatter;

		// LocaleUtils decides between dot and slash date separators; in both forms the time comes
		// before the date.
		if (LocaleUtils.usesDotDateFormat()) {
			formatter = new SimpleDateFormat("HH:mm dd.MM.yyyy", LanguageManager.getInstance().getCurrentLocale());
		} else {
			formatter = new SimpleDateFormat("HH:mm dd/MM/yyyy", LanguageManager.getInstance().getCurrentLocale());
		}

		return formatter.format(date);
	}
}
