/*
 * Declares what the funds top-up screen can do: set up the header and top bar, take and clear the
 * amount, show or hide the keyboard, and show the payment list and set button state. Callbacks are
 * Kotlin function types, so a caller passes Function0 or Function1 lambdas that return Unit.
 */
package app.funds.filling;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import app.base.Action;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface FundsFillingScreen {

    void setupHeader(View container, ProgressBar progressBar, TextView client_balance_label);
    EditText getCurrentValueEditText();
    PaymentItem getSelectedPaymentItem();
    void setSelectedPaymentItem(PaymentItem item);
    void clearAmount();
    void setAmount(String value);
    void setEditTextEnabled(boolean enabled);
    void setSubmitVisible(boolean visible);
    void setInputEnabled(boolean enabled);
    void hideKeyboard();
    void showKeyboard();
    void setActionButtonVisible(boolean visible);
    void showPaymentMethod(Function0<Unit> listener);
    void setCardFieldEnabled(boolean enabled);
    void setupTopBar(TopBarView topBar, Action action);
    void showOrderInfo(Function1<View, Unit> listener);

    /**
     * Takes a callback that receives the chosen PaymentItem, three visibility flags and two
     * enabled flags (the third flag has no enabled partner), the stored cards, the balance label
     * text, and a handler called on errors.
     */
    void showFundsData(Function1<PaymentItem, Unit> listener, boolean visible1, boolean enabled1, boolean visible2, boolean enabled2, boolean visible3, List<CardForStorage> dataList, String clientBalanceLabel, Function0<Unit> errorHandler);

    void setLoadingVisible(boolean b);
    void setHintVisible(boolean b);
    void setActionButtonText(String setupRightTopButton);
    void setActionButtonEnabled(boolean b);
    void setClientInfo(ClientInfo clientInfo);
    void setListElementClickable(boolean b);
    void refreshBalance();

    void resetForm();
}
