// Stand-in for the Flutter engine's locale string attribute: a locale range whose language tag
// is d.
package io.flutter.view;

import app.spans.SpanTypes;

public class j_2 extends l_2 {
    public String d;

    public j_2(int a, int b, String d) {
        super(a, b, SpanTypes.Type.LOCALE);
        this.d = d;
    }
}
