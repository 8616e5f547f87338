/*
 * Runs MainActivity the way a device launch would and records the result twice: as a text dump of
 * the visible view tree and as a PNG. The start method prepares storage and permissions before the
 * activity exists, so they are in place whenever it asks for them. It then draws the window
 * several times while letting the main looper catch up, and finally hands the decor view to print,
 * which walks the tree depth first. Nothing is asserted; the output is for a person to read.
 */
package com.minolin.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ServerStandIn;

/**
 * Starts the app as Android would: storage mounted, the two permissions that MainActivity asks for
 * granted, the launcher activity built with the manifest's Application. Prints what the main screen
 * shows and writes it to target/start.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServerStandIn.startOnce();
        // Set before the activity is built, so its start-up already sees mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() drives the activity through create, start, postCreate, resume and visible, so by
        // the next line the decor view is attached, laid out and has a real size.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // createBitmap fails on a zero width or height, so this line depends on setup() having
        // laid out the window.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Five rounds of about half a second each: the sleep gives other threads real time, and
        // idle() then runs what they posted to the main thread. Each round redraws the same
        // bitmap, so the saved image is the fifth drawing, made before the last idle. Anything
        // that last idle changes shows in the text dump but not in the PNG.
        for (int i = 0; i < 5; i++) {
            root.draw(new Canvas(shot));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Walked after the last idle, so the dump shows the latest state.
        print(root, "");
        // A relative path, so the file lands under the working directory; FileOutputStream does
        // not create the target folder.
        File out = new File("target/start.png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            // The quality of 100 is ignored for PNG, which is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("screenshot: " + out.getPath());
    }

    /**
     * Prints one line per visible view, depth first, adding two spaces of indent per level. A view
     * that is not VISIBLE is skipped together with all its children, even children that are
     * visible themselves.
     */
    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        // A view without an id prints no id part. For other views the id's resource entry name is
        // used, and getResourceEntryName throws if the id is not a resource.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        // Any TextView subclass, such as a Button, also prints its text in quotes.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // For example, a TextView with id title showing Hello at 200 by 48 pixels, two levels
        // down, prints as four spaces then TextView #title "Hello" 200x48.
        System.out.println(indent + v.getClass().getSimpleName() + id + text + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
