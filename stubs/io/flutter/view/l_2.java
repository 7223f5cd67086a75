// Stand-in for the Flutter engine's accessibility string attribute: the range a (start) to b (end)
// of a text, and its type c.
package io.flutter.view;

import app.spans.SpanTypes;

public class l_2 {
    public int a;
    public int b;
    public SpanTypes.Type c;

    public l_2(int a, int b, SpanTypes.Type c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
