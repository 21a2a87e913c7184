@file:JvmName("HostScannerKt")

package org.valrotor.server

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

// Applies f to every element concurrently and waits for all results, keeping their order
fun <T, R> List<T>.pmap(f : suspend (T) -> R) = runBlocking {
    // All jobs start before any await, so none waits on another.
    map { async { f(it) } }
        .map { it.await() }
}
