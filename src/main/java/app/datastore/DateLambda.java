/*
 * Step of the weekly date sequence: the same weekday one week later.
 */
package app.datastore;

import java.time.LocalDate;

import kotlin.jvm.functions.Function1;

public final class DateLambda implements Function1<LocalDate, LocalDate> {
    public final int kind;

    public DateLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public final LocalDate invoke(LocalDate date) {
        return date.plusWeeks(1);
    }
}
