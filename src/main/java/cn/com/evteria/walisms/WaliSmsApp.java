/*
 * Application object that keeps a static reference to itself, creates the app's singleton caches
 * and managers in onCreate, loads area data if it is not already loaded, and starts the background
 * services. It owns a shake detector whose support is probed and cached in preferences, plus one
 * Releasable that is released whenever it is replaced or cleared. onTerminate removes the WebView
 * cache files and databases, saves preferences, and releases the detector, font, contact cache and
 * listener.
 */
package cn.com.evteria.walisms;

import android.app.Application;
import android.content.Intent;
import android.hardware.SensorManager;
import android.webkit.CacheManager;

import cn.com.evteria.area.AreaLoader;
import cn.com.evteria.area.AreaManager;
import cn.com.evteria.area.MightyContactNative;
import cn.com.evteria.walisms.service.InitSchedule;
import cn.com.evteria.walisms.service.MmsService;
import cn.com.evteria.walisms.service.SecureService;
import cn.com.evteria.walisms.service.SmsService;
import cn.com.evteria.walisms.service.WaliSmsService;

import com.evteria.walisms.ui.PreferenceStore;

import java.io.File;

import unnamed.ContactCache;
import unnamed.ContactCache2;
import unnamed.FontManager;
import unnamed.PatternHolder;
import com.evteria.walisms.ui.SmileyManager;
import unnamed.SettingsManager;
import unnamed.ShakeDetector;
import unnamed.ThreadDraftCache;
import unnamed.WHInfoCache;

public class WaliSmsApp extends Application {

    private Releasable releaseListener;
    private ShakeDetector sensorMonitor;
    /**
     * Set by the constructor, which the platform runs once per process, so getInstance returns
     * null only before the Application exists.
     */
    private static WaliSmsApp instance;
    /**
     * Created in onCreate with this application and not used afterwards, until onTerminate drops
     * it.
     */
    private CrashLogHandler startupTask;

    public WaliSmsApp() {
    	instance = this;
    }
    
    public static WaliSmsApp getInstance ( ) {
    	return instance;
    }
    
    /**
     * Deletes only the files directly inside the WebView cache base directory, then the directory,
     * then the two WebView database files; the databases are removed even if the directory is
     * missing.
     */
    private void clearWebCache() {
    	File webviewCacheDir = CacheManager.getCacheFileBaseDir();

        if (webviewCacheDir != null && webviewCacheDir.exists()
                && webviewCacheDir.isDirectory()) {
            File[] files = webviewCacheDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f != null) {
                        f.delete();
                    }
                }
            }
            webviewCacheDir.delete();
        }

        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");
    }

    /**
     * At most one Releasable is held: the previous one is released before being replaced. Passing
     * the object already held releases it and then keeps it.
     */
    public void setReleaseListener(Releasable listener) {
        if (releaseListener != null) {
            releaseListener.release();
        }
        this.releaseListener = listener;
    }

    public void clearReleaseListener() {
        if (this.releaseListener != null) {
            releaseListener.release();
            releaseListener = null;
        }
    }

    public static interface Releasable {
        public void release();
    }

    /**
     * Null until startSensorMonitor or checkSensorSupport creates a detector, and null again after
     * stopSensorMonitor.
     */
    public ShakeDetector getSensorMonitor () {
        return sensorMonitor;
    }

    /**
     * start sensor monitor
     *
     */
    public void startSensorMonitor ( ) {
        // Nothing happens without a sensor service; an existing detector is registered again only
        // if it is not registered, so repeated calls don't register it twice.
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if ( sensorManager != null ) {
            if ( sensorMonitor == null ) {
                sensorMonitor = new ShakeDetector(this);
                sensorMonitor.register();
            } else if ( !sensorMonitor.isRegistered() ) {
                sensorMonitor.register();
            }
        }
    }

    public boolean checkSensorSupport ( ) {
        boolean support = true;
        final PreferenceStore preferences = PreferenceStore.getInstance(this);
        // not_support_sensor caches the probe. A value of 2 means unsupported and stops any
        // monitor; 1 means supported and returns true without creating or registering a detector.
        // Any other value, 0 by default, registers a detector, asks isSupported and stores 1 or 2.
        final int value = preferences.getInt("not_support_sensor", 0);

        if ( 2 == value ) {
            support = false;
            stopSensorMonitor();
        } else if ( 1 != value ){
            if ( sensorMonitor == null ) {
                SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                if ( sensorManager != null ) {
                    sensorMonitor = new ShakeDetector(this);
                    sensorMonitor.register();
                    support = sensorMonitor.isSupported();
                    if ( support ) {
                        preferences.putString("not_support_sensor", "1");
                    } else {
                        preferences.putString("not_support_sensor", "2");
                    }
                    preferences.save();
                } else {
                    // A missing sensor service counts as unsupported and is stored as 2, so later
                    // calls skip probing.
                    support = false;
                    preferences.putString("not_support_sensor", "2");
                    preferences.save();
                }
            } else {
                if ( !sensorMonitor.isRegistered() ) {
                    sensorMonitor.register();
                }

                support =  sensorMonitor.isSupported();
                if ( support ) {
                    preferences.putString("not_support_sensor", "1");
                } else {
                    preferences.putString("not_support_sensor", "2");
                }
                preferences.save();
            }
        }

        return support;
    }

    /**
     * stop sensor monitor
     *
     */
    public void stopSensorMonitor ( ) {
        if ( sensorMonitor != null ) {
            // Nulling the field lets the next start or probe build a fresh detector.
            sensorMonitor.clearListeners();
            sensorMonitor.unregister();
            sensorMonitor = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        this.startupTask = new CrashLogHandler(this);

        ContactCache2.init(this);
        PreferenceStore.getInstance ( this );

        WHInfoCache.getInstace();
        ThreadDraftCache.init(this);
        PatternHolder.getInstance(this);
        ContactCache.getInstance(this);

        FontManager.getInstance ( this );

        SettingsManager.getInstance(this);
        AreaManager.getInstance().init( 2131099648, 2131099650, 2131099649 );
        AreaLoader loader = new AreaLoader(this);
        if ( !loader.isLoaded() ) {
            loader.load();
        }

        MightyContactNative.load();

		SmileyManager.getInstance(this);

        startService(new Intent(this, InitSchedule.class));
        startService(new Intent(this, SmsService.class));
        startService(new Intent(this, MmsService.class));
        Intent serviceIntent = new Intent(this, WaliSmsService.class);
        serviceIntent.putExtra("method", "boot_complete");
        startService(serviceIntent);

        startService(new Intent(this, SecureService.class));
    }

    /** {@inheritDoc} */
    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, never on production
        // devices, so this cleanup cannot be relied on to run.
        clearWebCache();
        PreferenceStore.getInstance(this).save();
    	PreferenceStore.getInstance(this).save();
        stopSensorMonitor();
        FontManager.getInstance(this).resetTypeface();
        ContactCache cache = ContactCache.getInstance(this);
        if ( cache != null )
            cache.release();
        clearReleaseListener();
        this.sensorMonitor = null;
        this.startupTask = null;
        super.onTerminate();
    }
}
