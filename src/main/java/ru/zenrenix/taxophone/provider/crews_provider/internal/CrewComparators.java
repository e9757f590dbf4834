/*
 * Static helpers over the crew lists that the crew screens hold as raw lists. Most methods first
 * narrow their input to its CrewInfo elements through crewsOf, so other items are ignored and a
 * null list acts as empty. Matching, merging and lookups rest on CrewInfo.equals, which compares
 * only crew ids, so a crew from a new poll is found as the same crew even when its data changed.
 * mergeCrewLists updates the caller's list in place, while the filters and sorts return new lists
 * and leave their input as it was.
 */
package ru.zenrenix.taxophone.provider.crews_provider.internal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import app.tracking.CrewTypesCache;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;

/**
 * Lists of crews: merging polls, filtering, ordering and looking crews up (by crew id).
 */
public abstract class CrewComparators {

    private static final String STATE_FREE = "free";

    /**
     * Ascending by the distance the server sent; crews at equal distance keep their relative
     * order, since Collections.sort is stable.
     */
    private static final Comparator<CrewInfo> BY_DISTANCE = (c1, c2) -> Double.compare(c1.getDistance(), c2.getDistance());

    /**
     * Builds a new list of only the CrewInfo elements, in their original order; a null list gives
     * an empty one.
     */
    private static List<CrewInfo> crewsOf(List list) {
        List<CrewInfo> result = new ArrayList<>();
        if (list != null) {
            for (Object item : list) {
                if (item instanceof CrewInfo) {
                    result.add((CrewInfo) item);
                }
            }
        }
        return result;
    }

    /** The drivers' names, e.g. "Ivan, Petr". */
    public static String formatNames(List crews) {
        List<String> names = new ArrayList<>();
        for (CrewInfo crew : crewsOf(crews)) {
            if (crew.getDriverName() != null && !crew.getDriverName().isEmpty()) {
                names.add(crew.getDriverName());
            }
        }
        return String.join(", ", names);
    }

    /**
     * Brings the list up to the new poll: crews gone from it are dropped, known ones take the new
     * data (keeping the track points still to be shown), new ones are added.
     */
    public static void mergeCrewLists(List existing, List fresh) {
        if (existing == null || fresh == null) return;
        List<CrewInfo> newCrews = crewsOf(fresh);
        Iterator iterator = existing.iterator();
        List stale = new ArrayList();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            // contains matches by crew id, so a crew still in the poll stays here even if its data
            // changed; anything that is not a CrewInfo is dropped as well.
            if (!(item instanceof CrewInfo) || !newCrews.contains(item)) {
                stale.add(item);
            }
        }
        existing.removeAll(stale);
        for (CrewInfo crew : newCrews) {
            int index = existing.indexOf(crew);
            if (index >= 0) {
                CrewInfo old = (CrewInfo) existing.get(index);
                // The old crew's queue still holds the points not yet shown; the poll's points are
                // appended at its tail, skipping those already queued (same coordinates and time),
                // so a point sent twice is not replayed.
                Queue<KeyPoint> points = old.getCrewKeyPoints();
                for (KeyPoint point : crew.getCrewKeyPoints()) {
                    if (!points.contains(point)) {
                        points.offer(point);
                    }
                }
                // The fresh object takes over the same queue instance and replaces the old entry
                // at its index, so the list order is kept.
                crew.setCrewKeyPoints(points);
                existing.set(index, crew);
            } else {
                existing.add(crew);
            }
        }
    }

    public static CrewInfo findCrewAt(List crews, int position) {
        List<CrewInfo> list = crewsOf(crews);
        // position counts only CrewInfo elements; anything outside 0..size-1, negatives included,
        // gives null rather than an exception.
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    /** The crews with a known position. */
    public static List filterCrews(List crews) {
        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : crewsOf(crews)) {
            // A crew with either coordinate exactly 0 is left out.
            if (crew.withCoordinates()) {
                result.add(crew);
            }
        }
        return result;
    }

    public static List filterFreeCrews(List crews) {
        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : crewsOf(crews)) {
            if (STATE_FREE.equals(crew.getState())) {
                result.add(crew);
            }
        }
        return result;
    }

    /** Nearest first. */
    public static List sortByDistance(List crews) {
        List<CrewInfo> result = crewsOf(crews);
        Collections.sort(result, BY_DISTANCE);
        return result;
    }

    public static List sortCrewList(List crews) {
        return sortByDistance(crews);
    }

    public static List sortDefault(List crews) {
        return sortByDistance(crews);
    }

    /** The crews on a route, by route number. */
    public static List sortByRoute(List crews) {
        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : crewsOf(crews)) {
            if (crew.getRouteId() != null) {
                result.add(crew);
            }
        }
        // Route numbers compare as text, so "10" sorts before "9", and a null number sorts as the
        // string "null".
        Collections.sort(result, (c1, c2) -> String.valueOf(c1.getRouteNumber()).compareTo(String.valueOf(c2.getRouteNumber())));
        return result;
    }

    /** The crews of a bus crew type. */
    public static List filterBuses(List crews) {
        List<CrewInfo> result = new ArrayList<>();
        for (CrewInfo crew : crewsOf(crews)) {
            // A crew whose group id is not found in the crew types cache is left out.
            CrewType type = CrewTypesCache.getInstance().findCrewType(crew.getCrewGroupId());
            if (type != null && type.isBusType()) {
                result.add(crew);
            }
        }
        return result;
    }

    public static boolean containsCrewItem(List crews, CrewInfo crew) {
        return crew != null && crewsOf(crews).contains(crew);
    }

    public static Integer indexOfCrewItem(List crews, CrewInfo crew) {
        // The index is within the CrewInfo-only view, so it can differ from the raw list's index
        // when other items come first; -1 for a null or absent crew.
        return crew != null ? crewsOf(crews).indexOf(crew) : -1;
    }

    /** The same crews in the same order. */
    public static boolean compareCrewLists(List first, List second) {
        // Equality is by id, so the same crews in the same order match even if positions or states
        // differ; a null list equals an empty one.
        return crewsOf(first).equals(crewsOf(second));
    }

    /** At most maxCount nearest crews to choose from, none when crews are not shown. */
    public static List selectCrewsWithOptions(List crews, boolean showCars, boolean unused, int maxCount) {
        List result = sortByDistance(crews);
        if (!showCars) {
            return new ArrayList();
        }
        // A negative maxCount means no limit; e.g. 5 crews with maxCount 3 give the 3 nearest,
        // copied out of the subList view.
        return maxCount >= 0 && result.size() > maxCount ? new ArrayList(result.subList(0, maxCount)) : result;
    }

    /** Each point's move takes as long as the crew took between it and the point before. */
    public static void processQueueItems(Queue queue) {
        if (queue == null) return;
        Calendar previous = null;
        for (Object item : queue) {
            KeyPoint point = (KeyPoint) item;
            Calendar time = point.getTimeInCalendarFormat();
            // The first point keeps its own duration, having no earlier time to measure from; two
            // points five seconds apart give the second 5000 ms.
            if (previous != null && time != null) {
                // A point stamped earlier than the one before it gets 0 instead of a negative
                // duration.
                point.setDuration(Math.max(time.getTimeInMillis() - previous.getTimeInMillis(), 0L));
            }
            if (time != null) {
                previous = time;
            }
        }
    }

    /** Auction offers, cheapest first. */
    public static Comparator getAuctionComparator() {
        return (o1, o2) -> {
            Double cost1 = ((CrewInfo) o1).getDriverCost();
            Double cost2 = ((CrewInfo) o2).getDriverCost();
            // A missing cost counts as 0, so offers without a price sort ahead of every offer with
            // a positive price.
            return Double.compare(cost1 != null ? cost1 : 0, cost2 != null ? cost2 : 0);
        };
    }
}
