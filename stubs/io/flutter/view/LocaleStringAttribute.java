// Stand-in for the Flutter engine's locale string attribute: a locale range whose language tag
// is locale.
package io.flutter.view;

import app.spans.SpanTypes;

public class LocaleStringAttribute extends StringAttribute {
    public String locale;

    public LocaleStringAttribute(int start, int end, String locale) {
        super(start, end, SpanTypes.Type.LOCALE);
        this.locale = locale;
    }
}
