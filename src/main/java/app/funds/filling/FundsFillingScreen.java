package app.funds.filling;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import app.base.Action;
import app.funds.model.Callback;
import model.ValueHandler;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Operations the funds filling activity exposes for showing balance, amount input and the payment
 * method.
 */
public interface FundsFillingScreen {

    void setupHeader(View container, ProgressBar progressBar, TextView client_balance_label);
    EditText getCurrentValueEditText();
    PaymentItem getSelectedPaymentItem();
    void setSelectedPaymentItem(PaymentItem item);
    void clearAmount();
    void setAmount(String value);
    void setEditTextEnabled(boolean enabled);
    void setTopButtonEnabled(boolean enabled);
    /**
     * Enable setters exist both per control and for all input together, so callers can lock the
     * whole form in one call.
     */
    void setInputEnabled(boolean enabled);
    void hideKeyboard();
    void showKeyboard();
    void setSaveEnabled(boolean enabled);
    void showPaymentMethod(Callback cb);
    void setCardFieldEnabled(boolean enabled);
    void setupTopBar(TopBarView topBar, Action action);
    void showOrderInfo(ValueHandler handler);

    /**
     * The flags come in visible and enabled pairs for the first two blocks, and only a visibility
     * flag for the third.
     */
    void showFundsData(ValueHandler handler, boolean visible1, boolean enabled1, boolean visible2, boolean enabled2, boolean visible3, List dataList, String clientBalanceLabel, Callback cb);

    void setLoadingVisible(boolean b);
    void setHintVisible(boolean b);
    void setActionButtonText(String setupRightTopButton);
    void setActionButtonEnabled(boolean b);
    void setClientInfo(ClientInfo clientInfo);
    void setListElementClickable(boolean b);
    void refreshBalance();

    /**
     * Returns the form to its initial state, unlike clearAmount, which resets only the amount.
     */
    void resetForm();
}
