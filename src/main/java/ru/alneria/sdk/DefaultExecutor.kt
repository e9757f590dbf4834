/*
 * Holds the shared executor; DGis.initialize sets it to UiThreadExecutor.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

lateinit var defaultExecutor: Executor
