// Stand-in for the Flutter engine's accessibility string attribute: the range start to end of a
// text, and its type.
package io.flutter.view;

import app.spans.SpanTypes;

public class StringAttribute {
    public int start;
    public int end;
    public SpanTypes.Type type;

    public StringAttribute(int start, int end, SpanTypes.Type type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }
}
