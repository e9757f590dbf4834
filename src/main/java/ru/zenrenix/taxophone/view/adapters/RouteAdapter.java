/*
 * Shows a list of routes in a RecyclerView, one TextView per route. The row whose id matches the
 * route currently selected in RouteManager gets the selected background and white text. The list
 * reference comes in through setRoutes, and each bind reads the current selection afresh, so rows
 * only restyle after a selection change when they are rebound.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import routes.RouteManager;
import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.routes_provider.models.Route;

public class RouteAdapter extends BaseRecyclerAdapter {
    
    private List<Route> routes;
    
    @Override
    public int getItemCount() {
        // A null list counts as zero rows, whether setRoutes has not been called yet or was given
        // null.
        return routes != null ? routes.size() : 0;
    }

    public void bindRouteHolder(RouteViewHolder holder, int position) {
        holder.bindRoute(routes.get(position), position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRouteHolder((RouteViewHolder) holder, position);
    }
    
    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_route, parent, false);
        return new RouteViewHolder(view);
    }
    
    public void setRoutes(List<Route> routes) {
        // Keeps the caller's list itself rather than a copy and does not notify the view, so the
        // caller has to trigger a refresh after changing routes.
        this.routes = routes;
    }
    
    class RouteViewHolder extends RecyclerView.ViewHolder {
        private final TextView routeName;
        
        public RouteViewHolder(View itemView) {
            super(itemView);
            routeName = itemView.findViewById(R.id.route_item_root);
        }

        void bindRoute(Route route, int position) {
            if (route != null) {
                Context context = TaxophoneApplication.getApplication();
                Route selectedRoute = RouteManager.getInstance().getSelectedRoute();
                
                routeName.setText(route.getName());

                // Selection is matched by id rather than by object identity; with no selected
                // route, every row gets the unselected style.
                if (selectedRoute != null && selectedRoute.getId() == route.getId()) {
                    routeName.setBackgroundResource(R.drawable.route_item_back_selected);
                    routeName.setTextColor(ContextCompat.getColor(context, R.color.white));
                } else {
                    routeName.setBackgroundResource(R.drawable.route_item_back_unselected);
                    routeName.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color));
                }
                
                bindItemView(routeName, position);
            }
        }
    }
}
