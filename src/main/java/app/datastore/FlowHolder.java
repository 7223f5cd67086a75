/*
 * Immutable bundle of a suspend function, a scope, the current state and a context. The function
 * must also be an a2.i_2, or the cast in the constructor fails.
 */
package app.datastore;

public final class FlowHolder {
    public final a2.i_2 function;
    public final l2.k_2 scope;
    public final FlowState value;
    public final y1.f_2 context;

    public FlowHolder(g2.p_2 function2, l2.k_2 scope, FlowState flowState, y1.f_2 contextElement) {
        this.function = (a2.i_2) function2;
        this.scope = scope;
        this.value = flowState;
        this.context = contextElement;
    }
}
