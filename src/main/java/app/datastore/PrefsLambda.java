/*
 * The kind field fixes which of three bodies runs, and invoke, create and invokeSuspend all switch
 * on it the same way. invoke passes the call argument to create, which builds a fresh instance:
 * kinds 0 and 2 copy input and take the argument as owner, while kind 1 reuses its own owner and
 * key. invokeSuspend then rethrows a failed resume result and runs the chosen body. The instance
 * given to invoke acts only as a template, and the work runs on the copy.
 */
package app.datastore;

import java.util.List;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

import app.coroutine.LambdaContinuation;

import io.flutter.plugins.sharedpreferences.SharedPreferencesHolder;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

// Merged coroutine lambdas selected by kind: a state version check, a shared preference removal
// and a removal of preference keys.
public final class PrefsLambda extends LambdaContinuation implements Function2 {
    /**
     * 0, 1, or any other value for the key-removal body; it is set once in a constructor.
     */
    public final int kind;
    public Object owner;
    public final Object input;

    /**
     * Kind 1 constructor: owner holds the preferences source and input holds the key to remove.
     */
    public PrefsLambda(SharedPreferencesHolder sharedPrefs, String key, Continuation continuation) {
        super(2, continuation);
        this.kind = 1;
        this.owner = sharedPrefs;
        this.input = key;
    }

    /**
     * Used for kinds 0 and 2, where owner stays unset until create fills it with the argument
     * passed to invoke.
     */
    public PrefsLambda(Object input, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.input = input;
    }

    @Override
    public final Object invoke(Object argument, Object continuation) {
        switch (kind) {
            case 0: {
                FlowState fromVersion = (FlowState) argument;
                PrefsLambda prefsLambda = (PrefsLambda) create(fromVersion, (Continuation) continuation);
                return prefsLambda.invokeSuspend(Unit.INSTANCE);
            }
            case 1: {
                CoroutineScope scopeHolder = (CoroutineScope) argument;
                // For this kind create ignores scopeHolder, so the argument only fills the call
                // shape.
                PrefsLambda prefsLambda = (PrefsLambda) create(scopeHolder, (Continuation) continuation);
                return prefsLambda.invokeSuspend(Unit.INSTANCE);
            }
            default: {
                MutablePreferences preferenceStore = (MutablePreferences) argument;
                PrefsLambda prefsLambda = (PrefsLambda) create(preferenceStore, (Continuation) continuation);
                return prefsLambda.invokeSuspend(Unit.INSTANCE);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (kind) {
            case 0: {
                ResultKt.throwOnFailure(obj);
                FlowState flowState = (FlowState) this.owner;
                // input must be a ValueState. The result is true when owner is a ValueState whose
                // version is not newer: owner 3 against input 5 gives true, owner 6 gives false.
                // Any other state, such as a FailureState, gives false without reading input.
                return Boolean.valueOf(flowState instanceof ValueState && ((ValueState) flowState).version <= ((ValueState) this.input).version);
            }
            case 1: {
                ResultKt.throwOnFailure(obj);
                // Yields the boolean returned by commit for this single-key removal.
                return Boolean.valueOf(((SharedPreferencesHolder) this.owner).getPreferences().edit().remove((String) this.input).commit());
            }
            default: {
                MutablePreferences preferenceStore = (MutablePreferences) this.owner;
                ResultKt.throwOnFailure(obj);
                List<String> list = (List) this.input;
                // Removes the given keys, or every key when no list is given.
                if (list != null) {
                    // remove and clear check that the store is not frozen before every
                    // single-key removal and before the clear. An empty list removes nothing;
                    // only null clears every key.
                    for (String str : list) {
                        Preferences.Key preferenceKey = new Preferences.Key(str);
                        preferenceStore.remove(preferenceKey);
                    }
                } else {
                    preferenceStore.clear();
                }
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public final Continuation create(Object argument, Continuation continuation) {
        switch (kind) {
            case 0: {
                PrefsLambda lambda = new PrefsLambda((FlowState) this.input, continuation, 0);
                lambda.owner = argument;
                return lambda;
            }
            case 1:
                return new PrefsLambda((SharedPreferencesHolder) this.owner, (String) this.input, continuation);
            default: {
                PrefsLambda lambda = new PrefsLambda((List) this.input, continuation, 2);
                lambda.owner = argument;
                return lambda;
            }
        }
    }
}
