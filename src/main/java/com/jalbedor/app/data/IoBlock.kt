/*
 * Runs the given suspending block on the IO dispatcher and returns its result.
 */
package com.jalbedor.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> io(block: suspend () -> T): T =
    withContext(Dispatchers.IO) { block() }
