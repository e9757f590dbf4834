/*
 * Performs the order-history network calls through ApiClient: loading a list of orders and
 * deleting one order. Both expect a JSON envelope whose integer "code" is 0 on success. loadOrders
 * then maps data.orders to OrdersHistoryItem objects with Gson. Failures are reported to callers
 * as IOException. All members are static.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.internal;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import app.logging.Logger2;

import auth.AuthManager;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateFetcher;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import api.ApiClient;

public abstract class OrdersHistoryLoader
{
	public static List<OrdersHistoryItem> loadOrders(final String orderId, final boolean showByOrderNumber,
			final String dateFrom, final int durationDays) throws IOException
	{
		// Fails before any network call when no auth token is present.
		if (!AuthManager.getInstance().hasToken())
			throw new IOException("Для выполнения запроса необходима авторизация");

		// Отправляем запрос
		final Response<JsonObject> response = ApiClient.getInstance()
				.getOrdersHistory(orderId, showByOrderNumber, dateFrom, durationDays);

		// An HTTP failure, a missing body and a non-zero code each end in an IOException with no
		// message.
		if (response == null || !response.isSuccessful())
			throw new IOException();

		final JsonObject result = response.body();
		if (result == null)
			throw new IOException();

		// Проверяем код ответа
		if (result.get("code").getAsInt() != 0)
			throw new IOException();

		// Парсим JSON
		final JsonObject data = result.get("data").getAsJsonObject();
		final JsonArray ordersArray = data.get("orders").getAsJsonArray();
		// Gson already skips transient and static fields by default; adding FINAL means final
		// fields of OrdersHistoryItem are not filled from the JSON either.
		final GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC, Modifier.FINAL);
		final Gson gson = gsonBuilder.create();
		// The anonymous TypeToken subclass keeps the generic list type, so Gson builds
		// OrdersHistoryItem objects rather than plain maps.
		return gson.fromJson(ordersArray, new TypeToken<ArrayList<OrdersHistoryItem>>()
		{
		}.getType());
	}

	/**
	 * A null item gives an empty object, and order_id is added only for a positive id. For
	 * example, id 0 sends {} and id 42 sends {"order_id":42}.
	 */
	private static JsonObject createOrderBody(@Nullable OrdersHistoryItem order)
	{
		try {
			final JsonObject body = new JsonObject();

			if (order == null) {
				return body;
			}

			if (order.getOrderId() > 0L) {
				body.addProperty("order_id", order.getOrderId());
			}

			return body;
		} catch (JsonSyntaxException jsonSyntaxException) {
			Logger2.getInstance().logException(jsonSyntaxException);
		}

		return null;
	}

	/**
	 * The order id in the path is required, while the history item only shapes the optional body.
	 */
	public static void deleteOrder(@Nullable final String orderId,
			@Nullable final OrdersHistoryItem orderHistoryItem
	) throws IOException {
		// Создаем тело запроса
		final JsonObject body = createOrderBody(orderHistoryItem);

		// Проверяем orderId
		if (orderId == null || orderId.isEmpty()) {
			Logger2.getInstance().debug(OrderStateFetcher.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
			throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
		}

		// Отправляем запрос
		Response<JsonObject> response = ApiClient.getInstance().deleteOrderFromHistory(orderId, body);

		// Unlike loadOrders, the HTTP status is not checked; any response with a body goes on to
		// the code check.
		if (response == null || response.body() == null) {
			Logger2.getInstance().debug(OrderStateFetcher.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
			throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
		}

		JsonObject result = response.body();

		// Проверяем код ответа
		try {
			// Only code 0 returns normally. A non-zero code, or a code that is not a readable
			// number (logged here), falls through to the same IOException.
			if (result.get("code").getAsInt() == 0)
				return;
		} catch (JsonParseException | IllegalStateException e) {
			Logger2.getInstance().logException(e);
		}

		throw new IOException("Ошибка удаления заказа из истории. Проверьте параметры запроса");
	}
}
