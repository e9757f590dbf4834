/*
 * Untyped consumer whose accept may throw IOException or any of three order-creation response
 * exceptions, which callers must catch or declare.
 */
package app.rx.action;

import java.io.IOException;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

public interface ThrowingConsumer {
    void accept(Object object) throws IOException, OrderForCreatingResponse.ErrorResponseException,
            OrderForCreatingResponse.RejectedResponseException, OrderForCreatingResponse.InvalidResponseException;
}
