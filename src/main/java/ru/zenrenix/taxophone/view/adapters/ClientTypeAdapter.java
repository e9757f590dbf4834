/*
 * Shows ClientInfo entries as cards, where an entry with id -100 or -200 gets the alternate
 * add-account layout and every other entry gets the client layout. getItemViewType maps each
 * entry's id to a view type, onCreateViewHolder inflates a layout for that type, and the holder
 * keeps the type so that bind either fills in the client's name and description or sets a fixed
 * title, description and icon. Selection highlighting compares each client with the one
 * ClientInfoManager reports as selected at bind time. setClients swaps the list reference without
 * notifying the RecyclerView.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import clientinfo.ClientInfoManager;
import recycler.BaseRecyclerAdapter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class ClientTypeAdapter extends BaseRecyclerAdapter {
    /**
     * Null until setClients is first called; getItemCount and getItemViewType treat null as an
     * empty list.
     */
    private List<ClientInfo> clients;

    @Override
    public int getItemCount() {
        return clients != null ? clients.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the default, also for a null entry. For example, an entry whose id is -200
        // yields type 2, and one whose id is -100 yields type 1.
        if (clients != null) {
            ClientInfo info = clients.get(position);
            if (info != null) {
                // placeholder entries shown with the "add" layout
                switch (info.getId()) {
                    case -200: return 2;
                    case -100: return 1;
                }
            }
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ClientTypeViewHolder) holder, position);
    }

    public void bindViewHolder(ClientTypeViewHolder viewHolder, int position) {
        // Marking the holder non-recyclable on each bind keeps RecyclerView from returning it to
        // its pool of reusable holders.
        viewHolder.setIsRecyclable(false);
        viewHolder.bind(position);
    }

    @Override
    public ClientTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // Types 1 and 2 share one layout; only the title and icon that the holder sets differ
        // between them.
        if (viewType == 1 || viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_client_type_add_acc_view, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_client_type_view, parent, false);
        }

        return new ClientTypeViewHolder(v, viewType);
    }

    public void setClients(List<ClientInfo> clients) {
        // A null argument is replaced by an empty list, so the field is null only before the first
        // call.
        if (clients == null)
            clients = new ArrayList<>();

        this.clients = clients;
    }

    public class ClientTypeViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView nameView;
        private final TextView descriptionView;
        private final TextView fakeAccountTitleView;
        private final TextView fakeAccountDescriptionView;
        private final ImageView fakeAccountIcon;
        /**
         * Fixed when the holder is created. bind uses it instead of re-reading the entry's id, and
         * the fake-account title and icon choose their resources from it.
         */
        private final int viewType;

        public ClientTypeViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            // All six ids are looked up in whichever layout was inflated, and findViewById returns
            // null for an id the layout lacks, so which of these fields are set depends on the
            // view type.
            this.rootView = itemView.findViewById(R.id.root_view);
            this.nameView = itemView.findViewById(R.id.client_type_name);
            this.descriptionView = itemView.findViewById(R.id.client_type_desc);
            this.fakeAccountIcon = itemView.findViewById(R.id.fake_account_img);
            this.fakeAccountTitleView = itemView.findViewById(R.id.fake_account_title);
            this.fakeAccountDescriptionView = itemView.findViewById(R.id.fake_account_desc);
        }

        private void bindClientInfo(ClientInfo info) {
            this.nameView.setText(info.getName());

            // ENTITY clients get the entity description. Any other type gets the individual one,
            // which is switched to the family message when the client has employees or is a family
            // account for a simple user.
            switch (info.getClientType()) {
                case ENTITY: this.descriptionView.setText(R.string.activity_balance_item_client_type_entity); break;
                default:
                    int descId = R.string.activity_balance_item_client_type_individual;
                    if (info.hasEmployees() || info.isFamilyAccountForSimpleUser()) {
                        descId = R.string.nav_item_favorites_family_msg;
                    }
                    this.descriptionView.setText(descId);
                    break;
            }
        }

        private void applySelection(ClientInfo clientInfo, ClientInfo selectedClientInfo) {
            Context context = TaxophoneApplication.instance();

            // With no selected client, the background and text colors are left as the layout or an
            // earlier bind set them.
            if (selectedClientInfo != null) {
                // ClientInfo.equals decides the match, so the highlighted card is whichever entry
                // equals the selected client.
                if (selectedClientInfo.equals(clientInfo)) {
                    this.rootView.setBackgroundResource(R.drawable.rounded_corners_background_account);
                    this.nameView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                    this.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                } else {
                    this.rootView.setBackgroundResource(R.drawable.rounded_corners_background_account_unselected);
                    this.nameView.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                    this.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                }
            }
        }

        private void bindFakeAccountIcon() {
            // Type 1 gets the add-family icon and type 2 the pin-edit icon, both tinted with the
            // toolbar action color. Type 0 leaves the icon untouched, and a missing icon view ends
            // the method early.
            if (viewType == 1) {
                if (fakeAccountIcon == null)
                    return;

                fakeAccountIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_add_family, R.color.auth_view_toolbar_action_color));
            } else if (viewType == 2) {
                if (fakeAccountIcon == null)
                    return;

                fakeAccountIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_pre_screen_position_pin_edit_default, R.color.auth_view_toolbar_action_color));
            }
        }

        private void bindFakeAccountTitle() {
            if (viewType == 1) {
                fakeAccountTitleView.setText(R.string.favorite_addr_activity_new_addr_add);
            } else if (viewType == 2) {
                fakeAccountTitleView.setText(R.string.sp_trans_incorrect_time_hint_btn_msg);
            }
            // Both placeholder types show the same family message as their description.
            fakeAccountDescriptionView.setText(R.string.nav_item_favorites_family_msg);
        }

        void bind(int position) {
            // A missing list or a position outside it leaves the row as it was inflated.
            if (clients == null || position < 0 || position >= clients.size())
                return;

            ClientInfo clientInfo = clients.get(position);
            ClientInfo selectedInfo = ClientInfoManager.getInstance().getSelectedClient();

            // A null entry leaves the row unbound, and bindItemView is skipped for it as well.
            if (clientInfo != null) {
                if (viewType == 0) {
                    this.bindClientInfo(clientInfo);
                    this.applySelection(clientInfo, selectedInfo);
                    bindItemView(this.rootView, position);
                } else {
                    this.bindFakeAccountIcon();
                    this.bindFakeAccountTitle();
                    bindItemView(this.rootView, position);
                }
            }
        }
    }
}
