/*
 * Drives the app the way a user's device would, with no input, by keeping its own back stack of
 * ActivityControllers and a loop that ticks every 100 ms. Each tick lets real time and the main
 * looper's clock move on together, opens every activity the app started inside its own package,
 * pops finished activities and resumes the one below, and snapshots the screen when the top
 * activity changes. The run ends when the bottom activity finishes or the time is up.
 */
package com.brinerex.sms_free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start: runs the app as a launcher would, under Robolectric as its host, for -Dseconds
 * (default 20) of real time. It is not part of the test run: mvn test -Dtest=AppStart (README).
 * Each time the foreground activity changes, and at the end, it prints the activity and the texts
 * of its visible views, and saves a PNG of its window under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    /**
     * The top of the deque is the foreground activity; push and pop stand in for the system's back
     * stack.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Numbers the PNGs in the order they were taken, such as 01-SPlashActivity.png.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        // Integer.getInteger reads a system property, so -Dseconds=5 ends the loop 5000 ms from
        // now.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SPlashActivity.class);
        open(launcher);
        show(stack.peek().get());
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            // Sleeping and advancing by the same 100 ms keeps background threads and the app's
            // timers moving at the same pace.
            advance(100);
            // Remembered so a change of foreground during this tick can be detected below.
            Activity top = stack.peek().get();
            // Drains every intent started since the last tick, not only one.
            for (Intent next; (next = nextStartedActivity()) != null; ) {
                // Only explicit intents for this package are run; an intent with no component,
                // such as a share or browser intent, is only logged.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next);
                } else {
                    System.out.println("* started outside the app: " + next);
                }
            }
            // Acts like back navigation: each finishing top is torn down and the activity beneath
            // it is restarted and resumed.
            while (stack.size() > 1 && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart().resume();
            }
            // The last activity finishing means the app has closed, so the run stops early.
            if (stack.size() == 1 && stack.peek().get().isFinishing()) {
                break;
            }
            if (stack.peek().get() != top) {
                // Gives the new screen 500 ms of looper time to lay out and load before it is
                // captured.
                advance(500);
                show(stack.peek().get());
            }
        }
        show(stack.peek().get());
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // A top that is already finishing is not paused here; the loop above tears it down.
        if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
            stack.peek().pause();
        }
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Bitmap.createBitmap rejects a zero width or height, so a window not yet laid out still
        // gets a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // getGlobalVisibleRect is false for a view clipped out of the window, such as a list row
        // scrolled away.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
