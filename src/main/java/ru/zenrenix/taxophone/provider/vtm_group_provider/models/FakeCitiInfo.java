/*
 * Adds no members to CityInfo; only its separate type distinguishes it.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

@Keep
public final class FakeCitiInfo extends CityInfo {}
