/*
 * Gives subclasses a connection timeout read from an integer resource on every call, with no
 * caching.
 */
package app.network;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public abstract class ConnectionTimeoutBase {
    protected int getConnectionTimeout() {
        return TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
    }
}
