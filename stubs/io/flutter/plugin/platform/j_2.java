// Stand-in for a Flutter engine platform helper whose e(flag) a posted DispatchRunnable (kind 5)
// calls with false; it keeps the last flag it was given.
package io.flutter.plugin.platform;

public class j_2 {
    public boolean flag = true;

    public void e(boolean flag) {
        this.flag = flag;
    }
}
