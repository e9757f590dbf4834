package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import androidx.annotation.Keep;

/**
 * Stands for "no crew type chosen": id 0, no name. Callers tell it apart with instanceof.
 */
@Keep
public class FakeCrewType extends CrewType {

    public FakeCrewType() {
        setCrewTypeId(0);
        setName("");
        setFake(true);
    }
}
