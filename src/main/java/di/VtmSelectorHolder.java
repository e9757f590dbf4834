package di;

import tellato.VtmSelector;

/**
 * Hands the app's VtmSelector to the component.
 */
public class VtmSelectorHolder {

    public VtmSelector provideVtmSelector() {
        return VtmSelector.getInstance();
    }
}
