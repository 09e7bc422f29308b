/*
 * Drives the whole app from a JUnit run for manual tries. It builds the main activity, connects a
 * PageBridge to its Cordova web view and replays the calls given in the calls system property. It
 * then watches results and started activities until the app has been quiet for three seconds.
 */
package com.velvavio.hongkehui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric: builds MainActivity, lists the plugins of config.xml, sends
 * each call of -Dcalls (a JSON array of [service, action, args]) through the Cordova bridge, and
 * prints every result and every activity the app starts, bringing up those of this app.
 * Run: mvn -B test -Dtest=Launcher -Dcalls='[["MWebView","open",[{"url":"http://127.0.0.1:8080/"}]]]'
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageBridge page = new PageBridge(activity);
        PluginManager plugins = page.cordovaWebView().getPluginManager();
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(activity);
        for (PluginEntry entry : config.getPluginEntries()) {
            // For each config.xml entry, prints the class the plugin manager returns for its
            // service name.
            System.out.println("plugin " + entry.service + " -> " + plugins.getPlugin(entry.service).getClass().getName()
                    + (entry.onload ? " (onload)" : ""));
        }
        // Without -Dcalls the array is empty, so nothing is sent and only the plugin list and any
        // activity the app starts on its own are printed.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            String id = page.exec(call.getString(0), call.getString(1), call.getJSONArray(2).toString());
            System.out.println("call " + id + ": " + call);
        }
        // Index into page.received of the next result to print; it carries over between rounds, so
        // no result is printed twice.
        int printed = 0;
        // A three second quiet window, pushed forward whenever something happens; end caps the
        // whole wait at sixty seconds.
        long quietUntil = System.currentTimeMillis() + 3000;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < quietUntil && System.currentTimeMillis() < end) {
            boolean active = !page.poll().isEmpty();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                active = true;
                System.out.println("started " + started + " " + started.getExtras());
                // Only activities of this app's package are built, with the started intent, so
                // that their onCreate runs; intents to other apps are only printed.
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(activity.getPackageName())) {
                    Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                }
            }
            for (; printed < page.received.size(); printed++) {
                System.out.println("result " + page.received.get(printed));
            }
            // A round with a new result or a started activity restarts the quiet window; three
            // seconds with neither ends the loop.
            if (active) {
                quietUntil = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(50);
        }
    }
}
