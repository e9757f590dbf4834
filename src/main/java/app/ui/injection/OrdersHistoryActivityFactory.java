/*
 * Equips an OrdersHistoryActivity with a presenter and a view, both built from one RouteModule and
 * set through OrdersHistoryInjector. The builder takes the module, build returns an
 * OrdersHistoryMembersInjector, and its injectMembers method is the entry point for each activity.
 */
package app.ui.injection;

import app.di.OrdersHistoryPresenterProvider;
import app.di.OrdersHistoryViewProvider;
import app.di.RouteModule;

import dagger.internal.Preconditions;

import ordershistory.OrdersHistoryInjector;

import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

public abstract class OrdersHistoryActivityFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private RouteModule module;

        private Builder() {
        }

        public Builder setModule(RouteModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public OrdersHistoryMembersInjector build() {
            // Fails with IllegalStateException when setModule was skipped, because null was
            // already refused in setModule.
            Preconditions.checkBuilderRequirement(module, RouteModule.class);
            return new Injector(module);
        }
    }

    private static final class Injector implements OrdersHistoryMembersInjector {
        private final RouteModule routeModule;
        private final Injector injector = this;

        private Injector(RouteModule module) {
            this.routeModule = module;
        }

        @Override
        public void injectMembers(OrdersHistoryActivity activity) {
            // Delegates to injectMembers2, whose different name avoids clashing with this public
            // injectMembers of the same parameter type.
            injectMembers2(activity);
        }

        private OrdersHistoryActivity injectMembers2(OrdersHistoryActivity activity) {
            // The presenter is set first, then the view, each from the module stored at build.
            OrdersHistoryInjector.setPresenter(activity, OrdersHistoryPresenterProvider.providePresenter(routeModule));
            OrdersHistoryInjector.setView(activity, OrdersHistoryViewProvider.provideView(routeModule));
            return activity;
        }
    }
}
