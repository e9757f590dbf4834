package records;

import java.util.Date;

/**
 * A saved address as the address history keeps it.
 */
public interface SavedAddressRecord {

    String getTitle();

    String getSubtitle();

    String getEntranceNumber();

    double getLatitude();

    double getLongitude();

    String getObtainedFrom();

    int getCount();

    Date getLastTripDate();
}
