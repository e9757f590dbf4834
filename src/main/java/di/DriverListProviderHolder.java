package di;

import app.transport.special.JaldaToService;

/**
 * Hands the app's JaldaToService to the component.
 */
public class DriverListProviderHolder {

    public JaldaToService provideDriverListProvider() {
        return JaldaToService.getInstance();
    }
}
