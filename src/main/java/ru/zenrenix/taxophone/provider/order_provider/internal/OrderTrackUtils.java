package ru.zenrenix.taxophone.provider.order_provider.internal;

import app.format.DateUtils2;
import app.order.OrderProvider;
import app.crews.CrewsManager;
import ordertime.TimeProvider;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewTracksResponse;
import ru.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

public abstract class OrderTrackUtils {

    /**
     * Проверка времени трека и при необходимости корректировка
     *
     * @param trackStr строка трека
     * @return исправленная строка трека
     */
    public static String clampRequestTime(String trackStr) {
        // The parsed time is shifted by TimeProvider before being compared with the device clock.
        Date trackHistoryDate = DateUtils2.parseDate(trackStr);
        trackHistoryDate = TimeProvider.getInstance().adjustDate(trackHistoryDate);

        long currentTime = new Date().getTime();

        // если время трека отстает от текущего больше чем на 1 минуту, берем текущее время минус 1 минуту
        if (currentTime - trackHistoryDate.getTime() > 1 * 60 * 1000) {
            Date modifyDate = new Date();
            // вычитаем 1 минуту
            modifyDate.setTime(currentTime - 60 * 1000);
            trackStr = DateUtils2.formatDate(modifyDate);
        }

        return trackStr;
    }

    /**
     * поправка времени в очереди ключевых точек, чтоб не погнать авто по Солнцу
     *
     * @param keyPoints       - очередь анимаций для коррекции
     * @param limit           - целевая суммарная длительность очереди
     * @param requestDuration - сколько занял последний запрос по обновлению состояния заказа и потребуется добавить к общему времени очереди анимаций
     */
    public static void scaleKeyPointDurations(Queue keyPoints, float limit, long requestDuration) {

        if (keyPoints == null)
            return;

        long totalDuration = 0;

        for (Object keyPoint : keyPoints)
            if (keyPoint != null)
                totalDuration += ((KeyPoint) keyPoint).getDuration();

        // The request duration is spread across the gaps between points, using size minus 1 when
        // there are more than two points. Example: 900 ms over 4 points gives 300 ms added to each
        // point.
        long addDuration = requestDuration / (keyPoints.size() > 2 ? keyPoints.size() - 1 : 1);
        float scale;

        // With a limit of 10000 and a total of 4000, scale = 1.5 * 2.5 = 3.75, so the queue is
        // stretched to about 15000 ms. A zero total is left unscaled to avoid division by zero.
        if (totalDuration > 0 && totalDuration < limit) {
            // если меньше лимита, растягиваем анимацию до лимита, умноженного на 1.5
            scale = 1.5f * (limit / (float) totalDuration);
            // The cast assumes every element is a KeyPoint; a null element is skipped in the sum
            // but would throw here.
            for (Object keyPoint : keyPoints) {
                ((KeyPoint) keyPoint).setDuration((long) (((KeyPoint) keyPoint).getDuration() * scale));
                ((KeyPoint) keyPoint).setDuration(((KeyPoint) keyPoint).getDuration() + addDuration);
            }
        } else if (totalDuration > 0 && totalDuration > (limit * 1.25) && keyPoints.size() > 2) {
            // если больше лимита, сожмем анимацию, число берется с небольшим запасом, не менее 3 фрагментов
            scale = limit / (float) totalDuration;
            for (Object keyPoint : keyPoints) {
                ((KeyPoint) keyPoint).setDuration((long) (((KeyPoint) keyPoint).getDuration() * scale));
                ((KeyPoint) keyPoint).setDuration(((KeyPoint) keyPoint).getDuration() + addDuration);
            }
        }
    }

    /** переносит ключевые точки трека экипажа из старого заказа в новый и корректирует их длительности */
    public static void mergeCrewTracks(CreatedOrder oldOrder, CreatedOrder newOrder) {
        if (oldOrder == null)
            return;
        if (newOrder == null)
            return;

        CrewInfo oldCrew = oldOrder.getAssignedCrew();

        if (oldCrew == null || oldCrew != null && !oldCrew.withCoordinates())
            return;

        CrewInfo newCrew = newOrder.getAssignedCrew();

        if (newCrew == null || newCrew != null && !newCrew.withCoordinates())
            return;

        CrewTracksResponse tracksResponse = newOrder.getCrewTracks();

        Queue<KeyPoint> oldQueue = oldCrew.getCrewKeyPoints();

        if (tracksResponse != null) {
            List<KeyPoint> points = tracksResponse.getCrewKeyPoints();
            if (points != null) {
                for (KeyPoint keyPoint : points) {
                    // Points are de-duplicated with equals, so a point repeated between polls is
                    // not queued twice.
                    if (!oldQueue.contains(keyPoint))
                        oldQueue.offer(keyPoint);
                }

                if (!points.isEmpty()) {    // корректировка координат экипажа по последней точке
                    KeyPoint keyPoint = points.get(points.size() - 1);

                    // A coordinate of exactly 0 is treated as "no position" and does not move the
                    // crew.
                    if (keyPoint != null && keyPoint.getLatitude() != 0 && keyPoint.getLongitude() != 0) {
                        newCrew.setLatitude(keyPoint.getLatitude());
                        newCrew.setLongitude(keyPoint.getLongitude());
                    }
                }
            }
        }

        // The queue is processed before scaling and then handed to the new crew object, so the
        // animation continues from the old order's points.
        CrewsManager.getInstance().processQueue(oldQueue);
        scaleKeyPointDurations(oldQueue, 10000.0F, OrderProvider.getInstance().getLastUpdateTime());
        newCrew.setCrewKeyPoints(oldQueue);
    }
}
