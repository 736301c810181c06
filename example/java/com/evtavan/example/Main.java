package com.evtavan.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the example app under Robolectric, which stands for Android, and plays Capacitor's JS
 * side: each line of standard input is a call such as
 * {"callbackId":"1","pluginId":"PushNotifications","methodName":"getDeviceAppStore","options":{}},
 * and each answer and event is printed as one JSON line.
 */
public class Main {
    public static void main(String[] args) {
        // JUnitCore runs App as a test so that Robolectric sets up its Android environment first.
        // Failure traces go to stderr, and the exit code is 0 only when the run passed.
        Result result = new JUnitCore().run(App.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric reads the example's manifest and resources. */
    public static class ExampleRunner extends RobolectricTestRunner {
        public ExampleRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            // These paths are relative to the working directory, so the program must be started
            // from the project root.
            properties.setProperty("android_merged_manifest", "example/AndroidManifest.xml");
            properties.setProperty("android_resource_apk", "target/example-resources.ap_");
            properties.setProperty("android_custom_package", "com.evtavan.example");
            return properties;
        }
    }

    @RunWith(ExampleRunner.class)
    public static class App {
        @Test
        public void run() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            // The loop ends when readLine gives null at the end of input. Blank lines are skipped
            // and never reach the bridge.
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                if (!line.isBlank()) {
                    activity.bridge.postMessage(line);
                    // Runs the work queued on the main looper, so each call's answers are printed
                    // before the next line is read.
                    ShadowLooper.idleMainLooper();
                }
            }
        }
    }
}
