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

    /** Creates (once) and starts each service the app asked for, as the system would. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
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
        for (int i = 0; i < 20; i++) {
            runStartedServices();
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != android.os.Looper.getMainLooper()) {
                    Shadows.shadowOf(looper).idle();
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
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
        capture(activity, new File("target/screens/start.png"));
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        System.out.println("screen: target/screens/start.png");
    }
}
