/*
 * Declares the family screen's view, whose DisplayMode switches among main, invite, edit and
 * request layouts. Getters read the member form: name, phone, the two notification checkboxes and
 * the selected items. Show and set methods render payments, employees, invites and progress, and
 * receive callbacks that report user actions back.
 */
package family.payments;

import java.util.ArrayList;
import java.util.List;

import app.base.Action;
import app.funds.model.ArgCallback;
import app.funds.model.Callback;
import app.model.FamilyMember;
import app.model.ItemId;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface FamilyView {
   void clearFocus();

   void clearMemberForm();

   FamilyView.DisplayMode getDisplayMode();

   FamilyMember getFamilyMember();

   String getFamilyMemberName();

   String getFamilyMemberPhone();

   ArrayList<ItemId> getSelectedItems();

   void hideKeyboard();

   boolean isNotifyCreateOrderChecked();

   boolean isNotifyFinishOrderChecked();

   void setAddCardEnabled(boolean enabled);

   void setCommonLoadProgress(boolean visible);

   void setDisplayMode(FamilyView.DisplayMode mode);

   void setFamilyMember(FamilyMember member);

   void setInteractionBlocked(boolean blocked);

   void setInviteMemberButtonState(boolean enabled);

   void setInviteMemberSendHandler(Callback handler);

   void setInviteMemberSendState(boolean sending);

   /**
    * The handler receives the new checkbox state; checked sets the initial one.
    */
   void setNotifyCreateOrder(ArgCallback<Boolean> handler, boolean checked);

   void setNotifyFinishOrder(ArgCallback<Boolean> handler, boolean checked);

   void setPaymentSubtitle(String subtitle);

   void setSelectedItems(List<ItemId> items);

   void setSendInviteButtonText(String text);

   void setTopBar(TopBarView topBar, Action action);

   void setupMemberForm(ArgCallback<FamilyMember> memberChanged, String phoneMask);

   void setupPaymentItems();

   void showCardsLoading();

   void showInvite(String text, boolean enabled, Callback handler);

   void setDeleteVisible(boolean visibility);

   /**
    * Takes two Integer callbacks, one for selecting an employee and one for removing.
    */
   void showEmployees(List<ClientInfo.Employee> employees, ArgCallback<Integer> selected, ArgCallback<Integer> remove);

   void showMainLayout();

   void showMemberSaveResult(boolean success);

   /**
    * Renders the whole payment block in one call, with callbacks for choosing an item and for
    * funds filling.
    */
   void showPayments(ArgCallback<ItemId> itemSelected, Callback fundsFilling, boolean cashlessAccount, String clientName, String balanceSummary, String balanceText, boolean cashlessAvailable, boolean cashlessNotice, boolean canAddCard, List<CardForStorage> cards, boolean bonusUsed, String bonusText, String paymentMethod);

   void showMessage(String message);

   void setTopBarTitle(String payment);

   enum DisplayMode {
      MAIN,
      INVITE,
      EDIT,
      REQUEST
   }
}
