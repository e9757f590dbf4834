package di;

import requirements.RequirementsRepository;

/**
 * Hands the app's RequirementsRepository to the component.
 */
public class RequirementsRepositoryHolder {

    public RequirementsRepository provideRequirementsRepository() {
        return RequirementsRepository.getInstance();
    }
}
