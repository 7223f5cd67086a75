/*
 * The file store base: the states (FlowState, ValueState), the state cache, FileStoreBase with its
 * one-time initializer and coordinator, the coordinator's lock, and InitTasksBlock. The Java
 * suspend functions it reaches (Coordinator.schedule, UpdateCollector.emit,
 * MeetingHelper.readFileOrDiagnose) are resumed by ScheduleContinuation, InvokeContinuation and
 * FileContinuation.
 */
package app.datastore

import app.meetings.MeetingHelper
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A state of a store; of two states the one with the greater [version] is the newer. */
abstract class FlowState(@JvmField val version: Int)

/** The file's bytes as read at [version]. */
class ValueState(@JvmField val data: ByteArray, version: Int) : FlowState(version)

/** The newest state a store has read; a PendingState(-1) until the first read. */
class StateCache {
    @Volatile
    private var state: FlowState = PendingState(-1)

    fun currentState(): FlowState = state

    /**
     * Takes [newState] when its version is newer than the held one; a FailureState is never
     * replaced. Returns the state held afterwards.
     */
    @Synchronized
    fun tryUpdate(newState: FlowState): FlowState {
        val held = state
        if (held !is FailureState && newState.version > held.version) {
            state = newState
        }
        return state
    }
}

/** Runs [block] while holding the coordinator's lock, the lock of the store's file. */
suspend fun <T> Coordinator.lock(block: suspend () -> T): T = mutex.withLock { block() }

/**
 * A store of one file's bytes. [initializer] is its one-time initialization
 * (ShareChannel.runIfNeeded): owner its Mutex, key the CompletableDeferred completed after it,
 * payload the init tasks (a list of `suspend (File) -> Unit`, set before first use) or null,
 * extra this store. [cache] holds the newest state read.
 */
abstract class FileStoreBase(@JvmField val file: File) {
    @JvmField
    val initializer = ShareChannel()

    @JvmField
    val cache = StateCache()

    private val coordinator = Coordinator()

    init {
        initializer.owner = Mutex()
        initializer.key = CompletableDeferred<Unit>()
        initializer.extra = this
    }

    fun coordinator(): Coordinator = coordinator

    /** The first read: runs the initialization once, which puts the file's data in the cache. */
    suspend fun startReading() = ensureInitialized()

    suspend fun ensureInitialized() = initializer.runIfNeeded()

    /**
     * Reads the file, under the coordinator's lock when [requireLock], and offers the result to
     * the cache. Returns the ValueState read, or an ErrorStateWithCode at the current version when
     * the read fails.
     */
    suspend fun readState(requireLock: Boolean): FlowState {
        return try {
            val state = if (requireLock) {
                coordinator.lock { readDataOrRecover(true) }
            } else {
                readDataOrRecover(false)
            }
            cache.tryUpdate(state)
            state
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorStateWithCode(e, coordinator.version)
        }
    }

    /**
     * Reads the file into a ValueState at the coordinator's version, taken before the read so the
     * data is never older than its version. A read that fails without the lock is tried once more
     * under it (a writer may have been replacing the file); with [hasLock] the failure is thrown.
     */
    suspend fun readDataOrRecover(hasLock: Boolean): ValueState {
        val version = coordinator.version
        return try {
            ValueState(readFile(), version)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (hasLock) throw e
            coordinator.lock { readDataOrRecover(true) }
        }
    }

    /** The file's bytes; a missing file reads as empty. */
    private suspend fun readFile(): ByteArray = suspendCoroutineUninterceptedOrReturn<Any?> {
        MeetingHelper.readFileOrDiagnose(file, ByteArray(0), it)
    } as ByteArray
}

/**
 * Runs the init tasks in [channel]'s payload on the store's file, in order, then reads the file.
 * The caller holds the coordinator's lock.
 */
class InitTasksBlock(
    private val store: FileStoreBase,
    private val channel: ShareChannel,
) : suspend () -> FlowState {
    override suspend fun invoke(): FlowState {
        @Suppress("UNCHECKED_CAST")
        val tasks = channel.payload as List<suspend (File) -> Unit>
        for (task in tasks) {
            task(store.file)
        }
        return store.readDataOrRecover(true)
    }
}
