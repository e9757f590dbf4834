/*
 * Builds SQL WHERE clauses for address text search by splicing quoted LIKE patterns directly into
 * the string. Each builder uppercases the street text, splits it on single spaces, and requires
 * every word to appear somewhere in the target name column. It can then append a condition on the
 * house text. Quote characters in user text are doubled first. The clauses expect the query to
 * alias streets as s, houses as h and POIs as p.
 */
package app.geocoding.local;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;

abstract class WhereClauseBuilder {
    /**
     * Example: street "Main Road" and house "5" give WHERE s.upper_name LIKE "%MAIN%" AND
     * s.upper_name LIKE "%ROAD%" AND h.name LIKE "5%". A null address returns null, and an empty
     * street gives the match-all pattern LIKE "%".
     */
    static String streetHouseClause(HeuristicAddress address) {
        StringBuilder builder = new StringBuilder();
        StringBuilder houseClause = new StringBuilder();
        if(address == null) {
            return null;
        } else {
            if(TextUtils.isEmpty(address.getStreet())) {
                builder.append("s.upper_name");
                builder.append(" LIKE \"%\"");
            } else {
                // Splitting on one space means a double space yields an empty word, whose pattern
                // "%%" matches any name.
                String[] streetWords = address.getStreet().toUpperCase().split(" ");

                for(int i = 0; i < streetWords.length; ++i) {
                    if(i != 0) {
                        String nameClause = builder.toString();
                        builder = new StringBuilder(nameClause);
                        builder.append(" AND ");
                        builder.append("s.upper_name");
                        builder.append(" LIKE \"%");
                        builder.append(escapeQuotes(streetWords[i]));
                        builder.append("%\"");
                    } else {
                        builder = new StringBuilder();
                        builder.append("s.upper_name");
                        builder.append(" LIKE \"%");
                        builder.append(escapeQuotes(streetWords[i]));
                        builder.append("%\"");
                    }
                }
            }

            // The house text gets no leading wildcard, so it must match the start of the house
            // name: "12" matches "12A" but not "112".
            if(!TextUtils.isEmpty(address.getHouse())) {
                houseClause.append(" AND ");
                houseClause.append("h.name");
                houseClause.append(" LIKE \"");
                houseClause.append(escapeQuotes(address.getHouse()));
                houseClause.append("%\"");
            }

            // With no house, houseClause stays empty, so the result ends with the street
            // conditions.
            return String.format("WHERE %1$s%2$s", builder, houseClause);
        }
    }

    /**
     * Matches street words against the POI name. A house value adds one more substring match on
     * that same POI name column.
     */
    static String poiClause(HeuristicAddress address) {
        StringBuilder builder = new StringBuilder();
        StringBuilder houseClause = new StringBuilder();
        if(address == null) {
            return null;
        } else {
            if(TextUtils.isEmpty(address.getStreet())) {
                builder.append("p.upper_name");
                builder.append(" LIKE \"%\"");
            } else {
                String[] streetWords = address.getStreet().toUpperCase().split(" ");

                for(int i = 0; i < streetWords.length; ++i) {
                    if(i != 0) {
                        String nameClause = builder.toString();
                        // Each later word rebuilds the clause with a leading space, which only
                        // adds whitespace to the SQL.
                        builder = new StringBuilder(" ");
                        builder.append(nameClause);
                        builder.append(" AND ");
                        builder.append("p.upper_name");
                        builder.append(" LIKE ");
                        builder.append("\"%");
                        builder.append(escapeQuotes(streetWords[i]));
                        builder.append("%\"");
                    } else {
                        builder = new StringBuilder();
                        builder.append("p.upper_name");
                        builder.append(" LIKE \"%");
                        builder.append(escapeQuotes(streetWords[i]));
                        builder.append("%\"");
                    }
                }
            }

            if(!TextUtils.isEmpty(address.getHouse())) {
                houseClause.append(" AND ");
                houseClause.append("p.upper_name");
                houseClause.append(" LIKE \"%");
                houseClause.append(escapeQuotes(address.getHouse()));
                houseClause.append("%\"");
            }

            return String.format("WHERE %1$s%2$s", builder, houseClause);
        }
    }

    /**
     * Street words are matched the same way as in streetHouseClause. Later words are built with
     * the extra leading space that poiClause also uses.
     */
    static String streetHouseClauseStrict(HeuristicAddress address) {
        StringBuilder builder = new StringBuilder();
        StringBuilder houseClause = new StringBuilder();
        if(address == null) {
            return null;
        } else {
            if(TextUtils.isEmpty(address.getStreet())) {
                builder.append("s.upper_name");
                builder.append(" LIKE \"%\"");
            } else {
                String[] streetWords = address.getStreet().toUpperCase().split(" ");

                for(int i = 0; i < streetWords.length; ++i) {
                    if(i != 0) {
                        String nameClause = builder.toString();
                        builder = new StringBuilder(" ");
                        builder.append(nameClause);
                        builder.append(" AND ");
                        builder.append("s.upper_name");
                        builder.append(" LIKE ");
                        builder.append("\"%");
                        builder.append(escapeQuotes(streetWords[i]));
                        builder.append("%\"");
                    } else {
                        builder = new StringBuilder();
                        builder.append("s.upper_name");
                        builder.append(" LIKE \"%");
                        builder.append(escapeQuotes(streetWords[i]));
                        builder.append("%\"");
                    }
                }
            }

            if(!TextUtils.isEmpty(address.getHouse())) {
                houseClause.append(" AND ");
                houseClause.append("s.upper_name");
                houseClause.append(" LIKE \"%");
                houseClause.append(escapeQuotes(address.getHouse()));
                houseClause.append("%\"");
            }

            return String.format("WHERE %1$s%2$s", builder, houseClause);
        }
    }

    // Doubles quote characters so user text stays inside its quoted SQL literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }
}
