/*
 * Builds LoadActivity, advances the main looper one second so its delayed hand-off runs, and
 * creates HomeActivity from the intent it started. printPages walks the decor view tree and, for
 * each CustomWebView, fetches the last loaded URL straight over HTTP to print its status and page
 * title. The whole window is then drawn into a bitmap and written as PNG.
 */
package com.ixnodex.platform.shalou;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixnodex.platform.shalou.custom.CustomWebView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric from LoadActivity, against the stand-in server that is already
 * running (see README): prints the activity showing after the one-second hand-off and the pages
 * its web tabs load, and saves a screenshot to target/launch.png. A launcher, not a test:
 * mvn test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        // idleFor moves the looper clock ahead, so posts delayed up to one second run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(load).getNextStartedActivity();
        // Robolectric records the started intent but does not launch it, so the next activity is
        // built here from that intent.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Showing: " + home.getClass().getSimpleName());
        printPages(home.getWindow().getDecorView());

        View root = home.getWindow().getDecorView();
        // In NATIVE graphics mode draw renders real pixels; the size comes from the laid-out decor
        // view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }

    private static void printPages(View view) throws Exception {
        if (view instanceof CustomWebView) {
            // The page is fetched again from the JVM, not through the WebView, to see what the
            // server returns.
            String url = shadowOf((CustomWebView) view).getLastLoadedUrl();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            String title = "";
            try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // A horizon of 0 scans the whole stream; the match runs from <title> to the next
                // <, and is null when there is no title.
                title = scanner.findWithinHorizon("<title>[^<]*", 0);
            }
            // getResponseCode reports the response already read above.
            System.out.println("Loaded: " + url + " -> HTTP " + conn.getResponseCode() + " " + title);
        } else if (view instanceof ViewGroup) {
            // Recurses into every child, so web views at any depth are found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printPages(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
