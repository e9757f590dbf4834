// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// downloads through the SDK's HTTP core, which is native: here every download fails.
package ru.alneria.sdk.http

import ru.alneria.sdk.Context
import ru.alneria.sdk.ErrorFuture
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeException

internal object HttpGlobal {
    fun `$downloadData`(context: Context, url: String): Future<ByteArray> =
        ErrorFuture(NativeException("the SDK's HTTP core is native"))
}
