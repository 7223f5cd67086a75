/*
 * Runs one of three coroutine bodies for a FileStore: start reading, follow update notifications
 * after the first initialization, or produce the current state. The third returns a cached final
 * state directly, wraps an initialization failure in ErrorStateWithCode with -1, and otherwise
 * reads the state again.
 */
package app.datastore

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.conflate

/** Coroutine bodies run for a [FileStore]; [kind] selects which one. */
class StoreTask(private val store: FileStore, private val kind: Int) : suspend (Any?) -> Any? {

    override suspend fun invoke(receiver: Any?): Any? {
        return when (kind) {
            0 -> {
                store.startReading()
                Unit
            }
            1 -> {
                // wait for the first initialization, then follow update notifications
                (store.initializer.key as CompletableDeferred<*>).await()
                // conflate keeps only the latest notification while the collector is busy.
                store.coordinator().updateNotifications.conflate().collect(UpdateCollector(0, store))
                Unit
            }
            else -> {
                val cache = store.cache
                if (cache.currentState() is FailureState) {
                    return cache.currentState()
                }
                try {
                    store.ensureInitialized()
                } catch (e: Throwable) {
                    return ErrorStateWithCode(e, -1)
                }
                store.readState(false)
            }
        }
    }
}
