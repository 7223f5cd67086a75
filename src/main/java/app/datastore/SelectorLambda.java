/*
 * Seed of the weekly date sequence: yields the captured first date.
 */
package app.datastore;

import java.time.LocalDate;

import kotlin.jvm.functions.Function0;

public final class SelectorLambda implements Function0<LocalDate> {
    public final int kind;
    public final LocalDate date;

    public SelectorLambda(int kind, LocalDate date) {
        this.kind = kind;
        this.date = date;
    }

    @Override
    public final LocalDate invoke() {
        return date;
    }
}
