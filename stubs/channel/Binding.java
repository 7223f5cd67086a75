// Stand-in for a plugin's task binding (library internal): the owner a task was started for (a
// workers.Session where ActionRunnable reads it).
package channel;

public class Binding {
    public final Object owner;

    public Binding(Object owner) {
        this.owner = owner;
    }
}
