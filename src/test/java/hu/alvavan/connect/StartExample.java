/*
 * Start example: starts the app under Robolectric and plays the Dart UI. It reads the calls file
 * named by -Dcalls (default examples/calls.txt; one call a line: method name, a space, JSON
 * arguments; blank and # lines skipped; a JSON string "base64:..." stands for a byte[]), optionally
 * launches with -Dintent=<uri> (ACTION_VIEW), sends each call over the method channel and prints its
 * reply and every call the app sent to the Dart side.
 *   mvn -B test -Dtest=StartExample -Dcalls=examples/calls.txt [-Dintent=alvavan-connect://invite/open]
 */
package hu.alvavan.connect;

import android.content.Intent;
import android.net.Uri;

import app.reminder.NativeRequest;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private int printed;

    @Test
    public void run() throws Exception {
        String uri = System.getProperty("intent", "");
        Intent intent = uri.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        DartSide dart = new DartSide(intent);
        System.out.println("started MainActivity" + (intent == null ? "" : " with " + intent));
        printToDart(dart);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Object arguments = space < 0 ? null : fromJson(new JSONTokener(line.substring(space + 1)).nextValue());
            System.out.println("call " + method + " " + DartSide.show(arguments));
            System.out.println("  -> " + dart.call(method, arguments));
            printToDart(dart);
        }
    }

    private void printToDart(DartSide dart) {
        for (; printed < dart.toDart.size(); printed++) {
            NativeRequest call = dart.toDart.get(printed);
            System.out.println("app sent to Dart: " + call.method + " " + DartSide.show(call.arguments));
        }
    }

    /** JSON objects to Map, arrays to List, null to null, "base64:..." to byte[]; numbers stay Integer, Long or Double. */
    static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("base64:")) {
            return Base64.getDecoder().decode(((String) json).substring(7));
        }
        return json == JSONObject.NULL ? null : json;
    }
}
