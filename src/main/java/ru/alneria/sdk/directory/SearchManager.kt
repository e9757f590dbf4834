package ru.alneria.sdk.directory

import ru.alneria.sdk.Context
import ru.alneria.sdk.DgisObjectId
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

/** Менеджер для работы с поиском */
class SearchManager (handle: Long) : NativeObject(handle) {
    /**
     * Instances wrap a native handle; every method delegates to the native layer and returns a
     * Future.
     */
    companion object {
        /**
         * Создать онлайн менеджер для поиска
         *
         * @param sdkContext Контекст SDK
         *
         * @return Менеджер для работы с поиском
         */
        @JvmStatic
        external fun createOnlineManager(sdkContext: Context): SearchManager
    }

    /**
     * Получить директорный объект по идентификатору директорного объекта
     *
     * @param objectId Идентификатор директорного объекта
     */
    external fun searchByDirectoryObjectId(objectId: DgisObjectId): Future<DirectoryObject>

    /**
     * Получить директорный объект по его идентификатору
     *
     * @param objectId Идентификатор директорного объекта
     */
    external fun searchById(objectId: String): Future<DirectoryObject>

    /**
     * Поиск объектов по запросу
     *
     * @param request Поисковый запрос
     */
    external fun search(request: SearchQuery): Future<SearchResult>

    /**
     * Подсказки для пользовательского ввода
     *
     * @param request Запрос подсказок
     */
    external fun suggest(request: SuggestQuery): Future<SuggestResult>
}
