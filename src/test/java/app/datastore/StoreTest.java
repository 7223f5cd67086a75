/*
 * Tests the store-side code on Robolectric, so Android classes such as Context, SpannableString
 * and the spans behave as on a device. fileStore follows one FileStore from its first read through
 * an update and a failure; prefsLambdas calls each PrefsLambda kind, the success check and
 * LoadTask directly; toSpannable builds spans from a ShareChannel. The suspending calls all go
 * through run, which blocks the test thread until the coroutine finishes and returns its value.
 */
package app.datastore;

import static org.junit.Assert.*;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesKeys;
import app.coroutine.LambdaContinuation;
import app.reminder.LoadTask;
import app.spans.SpanTypes;
import io.flutter.plugins.sharedpreferences.SharedPreferencesHolder;
import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.ExecutorsKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Each lambda gets the runBlocking continuation as c and hands it straight to the suspending
     * call, so the value that call finishes with becomes run's return value.
     */
    private static Object run(Function2<CoroutineScope, Continuation<? super Object>, Object> body) throws Exception {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, body);
    }

    /** A body on LambdaContinuation that answers the name of the thread it runs on. */
    static final class ThreadName extends LambdaContinuation implements Function2 {
        /**
         * The 2 passed to LambdaContinuation is the arity, matching the two-argument Function2
         * that runBlocking calls.
         */
        ThreadName(Continuation continuation) {
            super(2, continuation);
        }

        @Override
        public Object invoke(Object scope, Object continuation) {
            // runBlocking calls invoke; invoke binds a fresh instance to the continuation and runs
            // its body at once with Unit as the resumed value.
            return ((ThreadName) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public Continuation create(Object scope, Continuation continuation) {
            return new ThreadName(continuation);
        }

        @Override
        public Object invokeSuspend(Object result) {
            // The body returns the name of the current thread, so the caller can see which
            // dispatcher ran it.
            return Thread.currentThread().getName();
        }
    }

    /**
     * Any state that is not a ValueState throws ClassCastException here, which fails the test.
     */
    private static byte[] data(FlowState state) {
        return ((ValueState) state).data;
    }

    // Library unit 1: the file store initializes once, answers its state, fails with -1, re-reads on update;
    // bodies on the coroutine base run on their dispatcher
    @Test
    public void fileStore() throws Exception {
        File file = File.createTempFile("store", ".pb");
        file.deleteOnExit();
        // The file starts with the two bytes {1, 2}, the content the first read must cache.
        Files.write(file.toPath(), new byte[] {1, 2});
        FileStore store = new FileStore(file);
        AtomicInteger inits = new AtomicInteger();
        // The task only counts its runs, so inits shows how many times the initializer really ran.
        Function2<File, Continuation<Object>, Object> task = (f, c) -> inits.incrementAndGet();
        store.initializer.payload = Collections.singletonList(task);
        run((s, c) -> store.initializer.runIfNeeded(c));
        assertArrayEquals(new byte[] {1, 2}, data(store.cache.currentState()));
        // Rewriting the file after the first read shows what a second runIfNeeded does: it runs no
        // task again (inits stays 1) and the cache still holds {1, 2}.
        Files.write(file.toPath(), new byte[] {3});
        run((s, c) -> store.initializer.runIfNeeded(c));
        assertEquals(1, inits.get());
        assertArrayEquals(new byte[] {1, 2}, data(store.cache.currentState()));
        // StoreTask kind 2 answers the cached ValueState.
        assertTrue(run((s, c) -> new StoreTask(store, 2).invoke(null, c)) instanceof ValueState);

        run((s, c) -> Coordinator.schedule(store.coordinator(), c));
        // After the coordinator is scheduled, emitting through UpdateCollector kind 0 re-reads the
        // file, so the cache now holds {3} at version 1.
        run((s, c) -> new UpdateCollector(0, store).emit(1, c));
        assertArrayEquals(new byte[] {3}, data(store.cache.currentState()));
        assertEquals(1, store.cache.currentState().version);

        FailureState failure = new FailureState(new Exception());
        store.cache.tryUpdate(failure);
        // Once the cache holds a FailureState, StoreTask answers that same object rather than
        // reading again.
        assertSame(failure, run((s, c) -> new StoreTask(store, 2).invoke(null, c)));

        FileStore dir = new FileStore(file.getParentFile());
        // A FileStore pointed at a directory cannot be read, and StoreTask answers an
        // ErrorStateWithCode with version -1.
        assertEquals(-1, ((ErrorStateWithCode) run((s, c) -> new StoreTask(dir, 2).invoke(null, c))).version);

        ExecutorService one = Executors.newSingleThreadExecutor(r -> new Thread(r, "one"));
        try {
            // runBlocking on a dispatcher built from the one-thread executor answers "one", so the
            // body ran there and not on the test thread.
            assertEquals("one", BuildersKt.runBlocking(ExecutorsKt.from(one), new ThreadName(null)));
        } finally {
            one.shutdown();
        }
    }

    // Library unit 2: preference lambdas, the success check and the preferences file
    @Test
    public void prefsLambdas() {
        ValueState five = new ValueState(new byte[0], 5);
        // PrefsLambda kind 0 holding version 5 answers true for ValueStates at version 3 or 5, and
        // false for version 6 and for a PendingState.
        assertEquals(true, new PrefsLambda(five, null, 0).invoke(new ValueState(new byte[0], 3), null));
        assertEquals(true, new PrefsLambda(five, null, 0).invoke(five, null));
        assertEquals(false, new PrefsLambda(five, null, 0).invoke(new ValueState(new byte[0], 6), null));
        assertEquals(false, new PrefsLambda(five, null, 0).invoke(new PendingState(1), null));

        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesHolder holder = new SharedPreferencesHolder(context);
        holder.getPreferences().edit().putString("k", "1").putString("j", "2").commit();
        // With the holder and key "k" it answers true and removes only "k"; "j" stays.
        assertEquals(true, new PrefsLambda(holder, "k", null).invoke(null, null));
        assertFalse(holder.getPreferences().contains("k"));
        assertTrue(holder.getPreferences().contains("j"));

        MutablePreferences prefs = PreferencesFactory.createMutable();
        prefs.set(PreferencesKeys.stringKey("a"), "1");
        prefs.set(PreferencesKeys.stringKey("b"), "2");
        prefs.set(PreferencesKeys.stringKey("c"), "3");
        // Kind 2 removes the listed keys "a" and "b", leaving only "c"; with a null list it clears
        // every key.
        new PrefsLambda(Arrays.asList("a", "b"), null, 2).invoke(prefs, null);
        assertEquals(Collections.singleton(PreferencesKeys.stringKey("c")), prefs.asMap().keySet());
        new PrefsLambda(null, null, 2).invoke(prefs, null);
        assertTrue(prefs.asMap().isEmpty());

        SuccessCheckContinuation check = new SuccessCheckContinuation(2, null);
        // The success check answers false only for a FailureState; an ErrorStateWithCode and a
        // ValueState both count as true.
        assertEquals(false, check.invoke(new FailureState(new Exception()), null));
        assertEquals(true, check.invoke(new ErrorStateWithCode(new Exception(), -1), null));
        assertEquals(true, check.invoke(five, null));

        // LoadTask kind 1 answers the preferences file under the app's files directory.
        assertEquals(new File(context.getFilesDir(), "datastore/FlutterSharedPreferences.preferences_pb"),
                new LoadTask(1, context, null).invoke());
    }

    // Library unit 3: accessibility text spans
    @Test
    public void toSpannable() {
        ShareChannel channel = new ShareChannel();
        // A fresh ShareChannel has no text in owner, so toSpannable answers null.
        assertNull(channel.toSpannable());
        channel.owner = "hello world";
        channel.key = "de";
        // owner is the text, key the whole text's locale, payload the attribute list and extra the
        // link.
        channel.payload = Arrays.asList(new StringAttribute(0, 5, SpanTypes.Type.SPELLOUT), new LocaleStringAttribute(6, 11, "fr"));
        channel.extra = "https://example.org";
        SpannableString text = channel.toSpannable();
        TtsSpan[] tts = text.getSpans(0, 11, TtsSpan.class);
        assertEquals(1, tts.length);
        // The SPELLOUT attribute over 0 to 5 becomes a single verbatim TtsSpan over exactly that
        // range.
        assertEquals("android.type.verbatim", tts[0].getType());
        assertEquals(0, text.getSpanStart(tts[0]));
        assertEquals(5, text.getSpanEnd(tts[0]));
        URLSpan url = text.getSpans(0, 11, URLSpan.class)[0];
        assertEquals("https://example.org", url.getURL());
        // The link span ends at 11, the end of "hello world".
        assertEquals(11, text.getSpanEnd(url));
        LocaleSpan[] locales = text.getSpans(0, 11, LocaleSpan.class);
        assertEquals(2, locales.length);
        for (LocaleSpan span : locales) {
            boolean whole = text.getSpanStart(span) == 0;
            // Two LocaleSpans: the one starting at 0 uses the key "de" for the whole text, the
            // other uses the attribute's "fr" from 6 to 11.
            assertEquals(whole ? "de" : "fr", span.getLocale().toLanguageTag());
            assertEquals(whole ? 0 : 6, text.getSpanStart(span));
            assertEquals(11, text.getSpanEnd(span));
        }
    }
}
