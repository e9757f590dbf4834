package ru.alneria.sdk

/**
 * Maps ids to objects so the native side can refer to them by number.
 */
internal class ReferenceManager {
    /**
     * Хранилище ссылок.
     * Объекты могут храниться вечно и отдаваться ядру используя уникальное значение (маппинг $objects)
     * При желании, ядро может освободить ссылку
     */
    private var maxId = 0L
    private val objects: HashMap<Long, Any> = HashMap()

    fun addObject(value: Any): Long {
        synchronized(this) {
            // Ids start at 1 and are never reused, so 0 never names an object.
            objects[++maxId] = value
            return maxId
        }
    }

    fun getObject(id: Long): Any {
        synchronized(this) {
            // Throws if the id was never added or has been removed.
            return objects[id]!!
        }
    }

    fun removeObject(id: Long) {
        synchronized(this) {
            objects.remove(id)
        }
    }
}
