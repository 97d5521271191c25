package cn.com.evteria.walisms;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import host.Host;
import host.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program in its host: registers the platform stand-ins, lets Robolectric create the
 * application from the manifest, launches the manifest's launcher activity by its intent, runs what the
 * app started, prints the texts on screen and writes target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    /** Starts the launcher activity the way the home screen does and runs it until it is idle. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(SmsActivity.class, intent).setup().get();
        settle();
        // On a first start the guide shows; a tap on its last page (id 18) opens the list.
        View lastGuidePage = activity.findViewById(18);
        if (lastGuidePage != null) {
            lastGuidePage.performClick();
            settle();
        }
        return activity;
    }

    private static final Map<String, Service> services = new HashMap<>();
    private static Application servicesApp;

    /** Creates (once) and starts each service the app asked for, as the system would. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesApp) { // a new test: the services of the last application are gone
            services.clear();
            servicesApp = app;
        }
        Intent next;
        while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            try {
                Service service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(next, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper, background loopers, started services and delayed messages until idle. */
    public static void settle() {
        // Background threads (queries, name lookups) post back to the main looper; it is settled
        // once it has stayed idle for a while, or after a few seconds at most.
        int quiet = 0;
        for (int i = 0; i < 100 && quiet < 10; i++) {
            runStartedServices();
            ShadowLooper main = Shadows.shadowOf(android.os.Looper.getMainLooper());
            boolean idle = main.isIdle();
            main.idleFor(Duration.ofSeconds(2));
            for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != android.os.Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        Shadows.shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // a looper that quit meanwhile has nothing left to run
                    }
                }
            }
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Settles until the activity's window shows the text (work on background threads may lag), or 10 s pass. */
    public static List<String> waitForText(Activity activity, String text) {
        long end = System.currentTimeMillis() + 10000;
        List<String> texts = texts(activity.getWindow().getDecorView());
        while (!texts.contains(text) && System.currentTimeMillis() < end) {
            settle();
            texts = texts(activity.getWindow().getDecorView());
        }
        return texts;
    }

    /** Settles until the condition holds (worker threads included), for up to twenty seconds. */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
        return condition.getAsBoolean();
    }

    /** The text of the last SMS handed to SmsManager, or "" before any. */
    public static String lastSms() {
        org.robolectric.shadows.ShadowSmsManager.TextMultipartParams params =
                Shadows.shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        return params == null ? "" : String.join("", params.getParts());
    }

    /** The first view of the given type in a view tree, or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row view at a list position, laying the window out first so that the rows exist. */
    public static View row(android.widget.AbsListView list, int position) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a list row as a finger does. */
    public static void tapRow(android.widget.AbsListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        settle();
    }

    /** Long-presses a list row and taps the entry with the given label in the context menu shown. */
    public static void pickFromContextMenu(android.widget.AbsListView list, int position, int label) {
        pickFromContextMenu(row(list, position), label);
    }

    /** Long-presses a view (a list row, a message) and taps the entry with the given label in the context menu shown. */
    public static void pickFromContextMenu(View pressed, int label) {
        if (pressed == null || !pressed.performLongClick()) {
            throw new AssertionError("no context menu on " + pressed);
        }
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView items = menu.getListView();
        String text = pressed.getContext().getString(label);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    /** The visible texts of a view tree, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Lays out and draws the activity's window into a PNG file. */
    public static void capture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        settle();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        Host.register();
        StandInServer.start();
        long now = System.currentTimeMillis();
        Host.contacts.addContact("Li Lei", "13800138000");
        Host.telephony.receiveSms("13800138000", "Dinner at seven?", now - 3600000);
        Host.telephony.receiveSms("10086", "Your balance is 12.50", now - 60000);
        Activity activity = launch();
        waitForText(activity, "Li Lei  (1)");
        capture(activity, new File("target/screens/start.png"));
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        System.out.println("screen: target/screens/start.png");
    }
}
