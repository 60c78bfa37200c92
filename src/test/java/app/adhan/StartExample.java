/*
 * Replays a calls file against the app for trying it out by hand. The file's path comes from the
 * calls system property, and the test reads it line by line. Blank lines are skipped, "wait MS"
 * advances the main looper, and any other line is sent as a method call. Each reply is printed as
 * it arrives, and so is every call Java makes back.
 */
package app.adhan;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with a calls file (-Dcalls=FILE), one line each: "CHANNEL METHOD [JSON]" or
 * "wait MS". Prints each reply and every call that Java sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Screens screens = new Screens();
        // This replaces the recording listener that Screens set, so screens.received stays empty
        // here, and calls from Java are printed instead.
        screens.activity.getFlutterEngine().getDartExecutor().setListener((channel, method, arguments) ->
                System.out.println("call: " + channel + " " + method + " " + arguments));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of 3 keeps a JSON argument that contains spaces in one piece, so "p create
            // {"a": 1}" splits into p, create and the whole JSON text.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty()) {
                continue;
            }
            if (parts[0].equals("wait")) {
                Screens.step(Long.parseLong(parts[1]));
                continue;
            }
            Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println(screens.call(parts[0], parts[1], arguments));
        }
    }

    /**
     * Only JSON objects are turned into HashMaps, with their values converted recursively; any
     * other value, arrays included, is returned as JSONTokener gave it.
     */
    private static Object toJava(Object json) throws Exception {
        if (!(json instanceof JSONObject)) {
            return json;
        }
        JSONObject object = (JSONObject) json;
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(object.get(key)));
        }
        return map;
    }
}
