package di;

import clientinfo.ClientInfoManager;

/**
 * Hands the app's ClientInfoManager to the component.
 */
public class ClientInfoManagerHolder {

    public ClientInfoManager provideClientInfoManager() {
        return ClientInfoManager.getInstance();
    }
}
