// Stand-in for Firebase Remote Config (not served here): there is no backend, so every fetch fails
// and the typed getters answer from the XML defaults (0, 0.0 or false for unknown keys).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> mDefaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads a {@code <defaultsMap>} of {@code <entry><key/><value/></entry>} elements. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = application().getResources().getXml(resourceId)) {
            String key = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    mDefaults.put(key, parser.getText().trim());
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new Exception("No Remote Config backend"));
    }

    public double getDouble(String key) {
        String value = mDefaults.get(key);
        return value == null ? 0.0 : Double.parseDouble(value);
    }

    public long getLong(String key) {
        String value = mDefaults.get(key);
        return value == null ? 0L : Long.parseLong(value);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(mDefaults.get(key));
    }

    /** The real SDK learns the application context at start-up; the stand-in asks the framework. */
    private static Context application() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
