package app.funds.model;

/**
 * Вспомогательный интерфейс
 */
public interface TriFunction extends kotlin.Function<Object> {
    /**
     * Функция с тремя параметрами
     * @param a первый параметр
     * @param b второй параметр
     * @param c третий параметр
     */
    Object invoke(Object a, Object b, Object c);
}
