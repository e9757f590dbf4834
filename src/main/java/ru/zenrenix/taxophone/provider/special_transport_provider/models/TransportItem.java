package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Date;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

/**
 * One vehicle of a bundle being requested: its crew type, the car and driver the server offered
 * (none when added by hand), its work period and whether it is available.
 */
public class TransportItem {
    public CrewType crewType;
    public CrewInfo crewInfo;
    public Date startTime;
    public Date finishTime;
    public boolean status;

    public TransportItem(CrewType crewType, CrewInfo crewInfo, Date startTime, Date finishTime, boolean status) {
        this.crewType = crewType;
        this.crewInfo = crewInfo;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.status = status;
    }

    public TransportItem(CrewType crewType) {
        this(crewType, null, null, null, true);
    }
}
