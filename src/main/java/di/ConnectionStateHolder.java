package di;

import requirements.RequirementsRepository;

/**
 * Hands the app's RequirementsRepository to the component (the component names it ConnectionState).
 */
public class ConnectionStateHolder {

    public RequirementsRepository provideConnectionState() {
        return RequirementsRepository.getInstance();
    }
}
