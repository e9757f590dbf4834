package family.payments;

import java.util.ArrayList;
import java.util.List;

import app.base.Action;
import app.funds.model.ArgCallback;
import app.funds.model.Callback;
import app.model.FamilyMember;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * View side of the family screen, held in FamilyActivity's view field and switched between the
 * four DisplayMode states.
 */
public interface FamilyView {
   void clearInvite();

   FamilyView.DisplayMode getDisplayMode();

   FamilyMember getFamilyMember();

   String getFamilyMemberName();

   String getFamilyMemberPhone();

   ArrayList getSelectedItems();

   void hideKeyboard();

   boolean isInviteEnabled();

   boolean isLoading();

   void onEdit();

   void onInvite();

   void refresh();

   void setCommonLoadProgress(boolean visible);

   void setDisplayMode(FamilyView.DisplayMode mode);

   void setEditable(boolean editable);

   void setFamilyMember(FamilyMember member);

   void setInviteMemberButtonState(boolean enabled);

   void setInviteMemberSendHandler(Callback handler);

   void setInviteMemberSendState(boolean sending);

   void setInviteVisible(boolean visible);

   void setMemberAvailable(ArgCallback familyMember, boolean available);

   void setPaymentSubtitle(String subtitle);

   void setRefreshing(boolean refreshing);

   void setSelectedItems(List items);

   void setSendInviteButtonText(String text);

   void setTopBar(TopBarView topBar, Action action);

   void showInvite(String text, boolean enabled, Callback handler);

   void setDeleteVisible(boolean visibility);

   void showMember(ArgCallback familyMember, String PhoneNumber);

   /**
    * Thirteen positional parameters, five of them booleans and five Strings; a swapped pair still
    * compiles, so callers must keep this exact order.
    */
   void showMemberDetails(ArgCallback familyMember, Callback refresh, boolean show, String title, String subtitle, String invite, boolean query, boolean member, boolean tariff, List tariffs, boolean isEditable, String payment, String paymentText);

   void showMemberRole(ArgCallback familyMember, boolean query);

   void showMembers(List familyMembers, ArgCallback client, ArgCallback driver);

   void showError(String error);

   void setTopBarTitle(String payment);

   void hideMembers();

   /**
    * Read and set through getDisplayMode and setDisplayMode.
    */
   enum DisplayMode {
      MAIN,
      INVITE,
      EDIT,
      REQUEST
   }
}
