/*
 * Answers the attribute error dialog's three callbacks for SelectCrewActivity, using the activity,
 * order provider and order state given at construction. Confirm clears the requirements of the
 * updated order's crew type, reloads preliminary info and resets the order view's update
 * indicators. Retry turns off custom validation on the updated order, stores it back and calls the
 * activity's onAccelerated. Error codes are passed straight to the activity.
 */
package ru.zenrenix.taxophone.view.activities;

import app.order.OrderProvider;
import dialogs.AttributeErrorDialog;
import requirements.RequirementsRepository;


import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

/**
 * Handles the answers to the attribute error dialog for SelectCrewActivity, working directly on its order
 * view and save retry.
 */
class OrderUpdateListener implements AttributeErrorDialog.Listener {
    final SelectCrewActivity activity;
    final OrderProvider session;
    final OrderState orderState;

    OrderUpdateListener(SelectCrewActivity activity, OrderProvider session, OrderState orderState) {
        this.activity = activity;
        this.session = session;
        this.orderState = orderState;
    }

    @Override
    public void onConfirm() {
        // The updated order may be absent, in which case no crew requirements are cleared but the
        // view is still reset below.
        UpdatedOrder updatedOrder = session.getUpdatedOrder();
        if (updatedOrder != null) {
            CrewType currentCrew = updatedOrder.getUsedCrewType();
            RequirementsRepository.getInstance().clearCrewRequirements(currentCrew);
        }

        activity.loadPreliminaryInfo();

        // The updated-now flag is cleared before the completion check is scheduled and cleared
        // again after the progress indicator is hidden.
        activity.orderContentView.setOrderUpdatedNow(false);
        activity.scheduleCompletionCheck();

        activity.orderContentView.setUpdateProgressVisible(false);
        activity.orderContentView.setOrderUpdatedNow(false);
    }

    @Override
    public void onRetry() {
        // Retry does nothing unless an order state was supplied and it still asks for custom
        // validation.
        if (orderState != null && orderState.needsCustomValidation()) {

            UpdatedOrder updatedOrder = session.getUpdatedOrder();

            if (updatedOrder != null) {
                updatedOrder.setNeedCustomValidate(false);
                // The modified order is written back through the provider singleton, not through
                // the held session reference.
                OrderProvider.getInstance().setUpdatedOrder(updatedOrder);
                activity.onAccelerated();
            }
        }

    }

    @Override
    public void onError(int code) {
        activity.onError(code);
    }
}
