/*
 * Its test method builds MainActivity, moves it forward with the static run helper between
 * scripted taps, then prints and saves each visible window. Other tests reuse the static helpers.
 * run pumps the main looper and starts requested services. roots lists the visible window roots.
 * find and tap locate and click a view by its text, and print and save dump a window.
 */
package com.dravetor.ptorrent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android would, under Robolectric: builds MainActivity (with a VIEW intent
 * for -Dptorrent.open=FILE_OR_MAGNET), starts the services it asks for, taps the texts given in
 * (or described by) -Dptorrent.click=A,B,..., runs for -Dptorrent.seconds, prints what each window shows and saves
 * target/screen.png (and target/screen-N.png for dialogs on top).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class Launch {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MainActivity.class);
        String open = System.getProperty("ptorrent.open", "");
        if (!open.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW);
            // Text starting with magnet: is passed on as a URI as it is; anything else is treated
            // as a file path and made absolute.
            intent.setData(open.startsWith("magnet:") ? Uri.parse(open) : Uri.fromFile(new File(open).getAbsoluteFile()));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        run(app, 2000);
        // With no click property, split gives one empty label, which is skipped below.
        for (String label : System.getProperty("ptorrent.click", "").split(",")) {
            if (label.isEmpty())
                continue;
            View view = find(label);
            System.out.println(view == null ? "[launch] no view shows: " + label : "[launch] tap: " + label);
            if (view != null)
                tap(view);
            run(app, 1000);
        }
        run(app, Long.parseLong(System.getProperty("ptorrent.seconds", "3")) * 1000);
        List<View> roots = roots();
        roots.remove(activity.getWindow().getDecorView());
        // The activity's own window moves to index 0 so it is saved as screen.png; the other
        // windows keep their relative order.
        roots.add(0, activity.getWindow().getDecorView());
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            System.out.println("[launch] window " + i + ":");
            print(root);
            save(root, new File("target", i == 0 ? "screen.png" : "screen-" + i + ".png"));
        }
        activity.finish();
    }

    /**
     * Runs the main looper, draws the windows (which moves animations such as the drawer's on) and
     * starts whatever services were asked for, for ms of the main looper's time (and as much real
     * time at least).
     */
    public static void run(Application app, long ms) throws InterruptedException {
        // Works in 100 ms steps, so 1500 ms makes 15 rounds; a value that is not a multiple of 100
        // rounds up to the next step.
        for (long t = 0; t < ms; t += 100) {
            Intent service;
            // Drains every queued start request; each one gets a new MyService instance, created
            // and started with flags 0 and start id 1.
            while ((service = shadowOf(app).getNextStartedService()) != null)
                Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            for (View root : roots())
                root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
            // The real sleep gives the app's background threads time, since idleFor only moves the
            // looper's clock.
            Thread.sleep(100);
        }
    }

    static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            // Roots that are missing or not shown are left out, so find and print only see what is
            // on screen.
            if (root != null && root.isShown())
                roots.add(root);
        }
        return roots;
    }

    public static View find(String label) {
        List<View> roots = roots();
        // Searches the last listed root first, so a window listed after the activity wins over
        // matching text beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), label);
            if (v != null)
                return v;
        }
        return null;
    }

    /**
     * Clicks the view, or the list row that holds it.
     */
    public static void tap(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            // The first ancestor sitting directly in an AdapterView is the row; the click goes
            // through the list with that row's position and id, so the list's item listener runs.
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    static View find(View v, String label) {
        if (!v.isShown())
            return null;
        // Matches the exact text or content description; && binds tighter than ||, so the text
        // test needs a TextView, while the description test applies to any view.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString()) || label.equals(String.valueOf(v.getContentDescription())))
            return v;
        // Depth-first with children in order; hidden subtrees are skipped by the check above.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void print(View v) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }

    static void save(View root, File file) throws Exception {
        // Creates target if it is missing; the path is relative to the working directory.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[launch] screenshot: " + file.getPath());
    }
}
