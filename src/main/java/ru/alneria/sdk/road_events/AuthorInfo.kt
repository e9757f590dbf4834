/*
 * Pairs an author's type with their name.
 */
package ru.alneria.sdk.road_events

data class AuthorInfo(val type: AuthorType, val name: String) {


    companion object;
}
