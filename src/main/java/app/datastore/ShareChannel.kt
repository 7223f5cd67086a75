/*
 * Acts as a general-purpose holder whose four untyped slots are cast differently by each method,
 * so every caller must fill them with the types that method expects or a ClassCastException
 * follows. As a method channel it pairs a messenger, channel name, codec and optional task queue
 * to send calls and install handlers. As a ResultSink it records a success value or an error
 * triple. Other methods use the owner activity to queue, read and share backup files, build
 * spanned text, or run a once-only initialization guarded by a mutex and a completion signal.
 */
package app.datastore

import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import androidx.core.content.FileProvider
import app.channel.CallCodec
import app.channel.Messenger
import app.channel.ReplyHandler
import app.channel.StandardCodec
import app.logging.Logger
import app.meetings.MeetingHelper
import app.operations.ResultSink
import app.reminder.CallAdapter
import app.reminder.Incoming
import app.reminder.InviteCrypto
import app.reminder.NativeRequest
import app.reminder.PassphraseCipher
import app.reminder.PickerResult
import app.spans.SpanTypes
import app.tasks.TaskQueue
import channel.CallHandler
import channel.CallResult
import hu.alvavan.connect.MainActivity
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.view.LocaleStringAttribute
import io.flutter.view.StringAttribute
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holder with four untyped slots; depending on the caller they carry a method
 * channel, the incoming-file queue, span text, an operation result or the
 * one-shot initialization of a [FileStore].
 */
class ShareChannel : ResultSink {

    /**
     * First slot holds the messenger, the activity, the span text, the success result or the
     * initialization mutex, depending on use.
     */
    @JvmField
    var owner: Any? = null

    /**
     * Second slot holds the channel name, the error code, the locale tag, a task queue, or the
     * completion signal checked by runIfNeeded.
     */
    @JvmField
    var key: Any? = null

    /**
     * Third slot holds the codec, the error message, span attributes, the pending activity request
     * or the list of init tasks.
     */
    @JvmField
    var payload: Any? = null

    /**
     * Fourth slot holds the task queue, the error details, the incoming-file queue, a URL, a
     * logger or the FileStore.
     */
    @JvmField
    var extra: Any? = null

    /**
     * The queue may be null, in which case setMethodCallHandler installs an unqueued handler.
     */
    constructor(messenger: Messenger, name: String, codec: CallCodec, queue: TaskQueue?) {
        owner = messenger
        key = name
        payload = codec
        extra = queue
    }

    /**
     * Uses the standard codec and no task queue.
     */
    constructor(messenger: Messenger, name: String) : this(messenger, name, StandardCodec.INSTANCE, null)

    constructor()

    /**
     * Overwrites key, payload and extra with a fixed error code, the message and the details;
     * owner keeps any earlier success value.
     */
    override fun error(data: Any?, message: String?) {
        key = "sqlite_error"
        payload = message
        extra = data
    }

    /**
     * Only owner changes, so an earlier recorded error stays alongside the result.
     */
    override fun success(result: Any?) {
        owner = result
    }

    /** Queues the file or link carried by [intent]; at most 8 entries are kept. */
    fun queueIncoming(intent: Intent): Boolean {
        // Stays null for any other action, so such intents are never queued.
        var uri: Uri? = null
        when (intent.action) {
            Intent.ACTION_VIEW -> uri = intent.data
            Intent.ACTION_SEND -> {
                // The typed getParcelableExtra exists from API 33; older releases need the untyped
                // call plus a safe cast, which yields null for a non-Uri extra.
                val stream: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                }
                // Falls back to the clip data only when it holds exactly one item, so several
                // shared items are not queued.
                uri = stream ?: intent.clipData
                    ?.takeIf { it.itemCount == 1 }
                    ?.getItemAt(0)
                    ?.uri
            }
        }
        if (uri != null) {
            // Only ACTION_VIEW URIs are checked as backup links; a shared stream is never treated
            // as a link.
            val isLink = intent.action == Intent.ACTION_VIEW && InviteCrypto.isInviteUri(uri)
            // Non-link URIs must use the content scheme, so file or http URIs return false.
            if (isLink || uri.scheme == "content") {
                @Suppress("UNCHECKED_CAST")
                val queue = extra as ArrayDeque<Incoming>
                // When the queue already holds 8 entries the new one is dropped and false is
                // returned.
                if (queue.size < 8) {
                    queue.addLast(Incoming(isLink, uri))
                    return true
                }
            }
        }
        return false
    }

    fun toSpannable(): SpannableString? {
        // Without text there is nothing to span, so null is returned.
        val text = owner as String? ?: return null
        val string = SpannableString(text)
        @Suppress("UNCHECKED_CAST")
        val attributes = payload as List<StringAttribute>?
        if (attributes != null) {
            for (attribute in attributes) {
                // Ordinal 0 marks a range to be read verbatim and ordinal 1 applies a locale,
                // which requires the attribute to be a LocaleStringAttribute for the cast; other
                // ordinals add nothing.
                when (SpanTypes.ordinal(attribute.type)) {
                    0 -> string.setSpan(
                        TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
                        attribute.start,
                        attribute.end,
                        0
                    )
                    1 -> {
                        val locale = Locale.forLanguageTag((attribute as LocaleStringAttribute).locale)
                        string.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    }
                }
            }
        }
        // A non-empty URL spans the whole text, from 0 to its length.
        val url = extra as String?
        if (url != null && url.isNotEmpty()) {
            string.setSpan(URLSpan(url), 0, text.length, 0)
        }
        // The whole-text locale span is added after the ranged ones, so both can cover the same
        // characters.
        val localeTag = key as String?
        if (localeTag != null && localeTag.isNotEmpty()) {
            val locale = Locale.forLanguageTag(localeTag)
            string.setSpan(LocaleSpan(locale), 0, text.length, 0)
        }
        return string
    }

    /** Reads the initial data, under the coordinator lock when init tasks are present. */
    suspend fun initialize() {
        // extra must hold the FileStore and payload the optional list of init tasks.
        val store = extra as FileStore
        val tasks = payload as List<*>?
        val initData = if (tasks == null || tasks.isEmpty()) {
            store.readDataOrRecover(false)
        } else {
            store.coordinator().lock(InitTasksBlock(store, this))
        }
        // The cache is offered the result whichever path produced it.
        store.cache.tryUpdate(initData)
    }

    fun libraryFile(context: Context): File {
        // fails fast when no queue is set
        key as TaskQueue
        // mapLibraryName adds the platform prefix and suffix, giving "libflutter.so" on Android.
        val fileName = System.mapLibraryName("flutter")
        // getDir creates the directory when missing, but the returned file may not exist.
        return File(context.getDir("lib", Context.MODE_PRIVATE), fileName)
    }

    /**
     * Encodes the call with the codec in payload and sends it on the channel named by key; without
     * a callback no reply handler is passed.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: CallResult?) {
        (owner as Messenger).send(
            key as String,
            (payload as CallCodec).encode(NativeRequest(method, arguments)),
            if (callback == null) null else ReplyHandler(1, this, callback)
        )
    }

    @Suppress("DEPRECATION")
    fun launchForResult(requestCode: Int, result: CallResult, bytes: ByteArray?, intent: Intent) {
        // Only one request may be pending; a second call before the first is cleared throws
        // IllegalStateException.
        check(payload as PickerResult? == null)
        payload = PickerResult(requestCode, result, bytes)
        try {
            (owner as MainActivity).startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            // Clears the pending request when the launch fails, so a later call can start again.
            payload = null
            throw e
        }
    }

    fun log(format: String, vararg args: Any?) {
        // Locale.US keeps digits and separators independent of the device locale.
        val message = String.format(Locale.US, format, *args)
        if (extra as Logger? != null) {
            FlutterJNI.log(message)
        }
    }

    fun readBackup(uri: Uri): ByteArray {
        // openInputStream may return null, which checkNotNull turns into IllegalStateException.
        val stream = checkNotNull((owner as MainActivity).contentResolver.openInputStream(uri))
        return stream.use {
            // The read is capped before anything is unpacked.
            var bytes = MeetingHelper.readBytesLimited(it, 4259840)
            // ZIP local file header "PK\u0003\u0004": unpack first
            if (bytes.size >= 4 && bytes[0].toInt() == 80 && bytes[1].toInt() == 75 &&
                bytes[2].toInt() == 3 && bytes[3].toInt() == 4
            ) {
                bytes = MeetingHelper.unzip(bytes)
            }
            // The size is checked after unpacking, so it applies to the content rather than to the
            // archive.
            MeetingHelper.requireValidSize(bytes)
            // either a known format or the "LSC\u0002" header
            require(
                PassphraseCipher.hasMagicHeader(bytes) ||
                    (bytes.size > 4 && bytes[0].toInt() == 76 && bytes[1].toInt() == 83 &&
                        bytes[2].toInt() == 67 && bytes[3].toInt() == 2)
            )
            // The possibly unpacked bytes are returned; a format mismatch has already thrown
            // IllegalArgumentException.
            bytes
        }
    }

    /** Runs [initialize] once; later calls return as soon as it has completed. */
    suspend fun runIfNeeded() {
        @Suppress("UNCHECKED_CAST")
        val done = key as CompletableDeferred<Unit>
        // Fast path without locking once initialization has completed.
        if (done.isCompleted) return
        (owner as Mutex).withLock {
            // Rechecked under the lock, because another caller may have finished while this one
            // waited.
            if (done.isCompleted) return
            // If initialize throws, done stays incomplete and the next call retries.
            initialize()
            done.complete(Unit)
        }
    }

    fun setMethodCallHandler(handler: CallHandler?) {
        val name = key as String
        val queue = extra as TaskQueue?
        val messenger = owner as Messenger
        // With a task queue the handler runs on that queue; a null handler unregisters it on
        // either path.
        if (queue != null) {
            messenger.setQueuedMessageHandler(name, if (handler != null) CallAdapter(14, this, handler) else null, queue)
            return
        }
        messenger.setMessageHandler(name, if (handler != null) CallAdapter(14, this, handler) else null)
    }

    /**
     * Shares a backup through the share sheet, limited to apps that can also
     * handle mailto:. Reports false when no such app exists.
     */
    @Throws(IOException::class)
    fun shareBackup(content: ByteArray, title: String?, fileName: String?, result: CallResult) {
        val activity = owner as MainActivity
        // An oversized backup throws before any app lookup or file write.
        MeetingHelper.requireValidSize(content)
        // only a plain ".lsc" name without path separators or control characters is used
        val safeName = fileName?.takeIf { name ->
            name.endsWith(".lsc") &&
                name.toByteArray(Charsets.UTF_8).size <= 200 &&
                name.none { it == '/' || it == '\\' || Character.isISOControl(it) }
        } ?: "ExampleApp.lsc"
        val intent = Intent(Intent.ACTION_SEND).setType("application/vnd.alvavan.connect.lsc")
        val mailProbe = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        val pm = activity.packageManager
        @Suppress("DEPRECATION")
        val mailApps = pm.queryIntentActivities(mailProbe, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName }.toHashSet()
        @Suppress("DEPRECATION")
        val resolvers = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // Keeps only share targets whose package also answers mailto:, such as a mail app that
        // accepts the file type.
        val mailChoosers = resolvers.filter { it.activityInfo.packageName in mailApps }
        // Returns before anything is written to the cache directory.
        if (mailChoosers.isEmpty()) {
            result.success(false)
            return
        }

        // Files shared earlier are removed once they are older than a day.
        val sharedDir = File(activity.cacheDir, "shared_backups").apply { mkdirs() }
        val staleBefore = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS
        sharedDir.listFiles()
            ?.filter { it.lastModified() < staleBefore }
            ?.forEach { it.deleteRecursively() }
        // A random directory per share keeps equal file names from overwriting a file another app
        // may still be reading.
        val dir = File(sharedDir, UUID.randomUUID().toString()).apply { mkdir() }
        val file = File(dir, safeName)
        file.outputStream().use { it.write(content) }
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider".
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            file
        )
        intent.apply {
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TITLE, file.name)
            putExtra(
                Intent.EXTRA_SUBJECT,
                file.name.removeSuffix(".lsc"),
            )
            // The ClipData carries the uri so the read grant reaches the app picked in the
            // chooser.
            clipData = ClipData.newUri(activity.contentResolver, file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val mailPackages = mailChoosers.map { it.activityInfo.packageName }.distinct()
        // With exactly one mail package the intent is bound to it; with several, the chooser lists
        // them all.
        if (mailPackages.size == 1) {
            intent.setPackage(mailPackages.single())
        }

        // Apps that cannot send mail are left out of the chooser.
        val othersExcluded = resolvers
            .filter { it.activityInfo.packageName !in mailApps }
            .map {
                ComponentName(
                    it.activityInfo.packageName,
                    it.activityInfo.name
                )
            }
            .toTypedArray()
        val chooser = Intent.createChooser(intent, title)
        // Exclusions go on the chooser, not the inner intent, so non-mail share targets are
        // hidden.
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, othersExcluded)
        activity.startActivity(chooser)
        // Reports true once the chooser is started, not once the file has been sent.
        result.success(true)
    }
}
