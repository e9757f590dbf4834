package di;

import app.crews.CrewsManager;

/**
 * Hands the app's CrewsManager to the component.
 */
public class CrewsManagerHolder {

    public CrewsManager provideCrewsManager() {
        return CrewsManager.getInstance();
    }
}
