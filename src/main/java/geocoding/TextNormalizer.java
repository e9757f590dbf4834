package geocoding;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Приводит строки адресов к одному виду перед поиском: без крайних и повторных пробелов.
 * Уже обработанные строки запоминаются до clearCache.
 */
public abstract class TextNormalizer {

    private static final Pattern SPACES = Pattern.compile("\\s+");
    /** Номер дома в конце строки: "Ленина, 12к1" даёт "12к1" */
    private static final Pattern HOUSE_AT_END = Pattern.compile("(?:^|[\\s,])(\\d+[\\p{L}\\d/\\-]*)$");

    private static final Map<String, String> cache = new HashMap<>();

    public static synchronized String normalize(String text) {
        if (text == null) {
            return "";
        }
        String normalized = cache.get(text);
        if (normalized == null) {
            normalized = SPACES.matcher(text.trim()).replaceAll(" ");
            cache.put(text, normalized);
        }
        return normalized;
    }

    /** Как normalize, но без запятой в конце: "Ленина," даёт "Ленина" */
    public static String normalizeTitle(String title) {
        String normalized = normalize(title);
        while (normalized.endsWith(",")) {
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        return normalized;
    }

    /** Город из подзаголовка подсказки: последняя часть после запятой */
    public static String extractCity(String subtitle) {
        String normalized = normalizeTitle(subtitle);
        int comma = normalized.lastIndexOf(',');
        return comma < 0 ? normalized : normalized.substring(comma + 1).trim();
    }

    /** Номер дома в конце запроса, или null, если его нет */
    public static String extractHouseNumber(String query) {
        Matcher matcher = HOUSE_AT_END.matcher(normalizeTitle(query));
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String extractHouse(String title) {
        return extractHouseNumber(title);
    }

    public static synchronized void clearCache() {
        cache.clear();
    }
}
