package cn.com.evteria.walisms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.com.evteria.walisms.StartApp;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.QUpdateDialog;
import host.Host;
import host.StandInServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;

/** What the app tells its servers after a start: registration, open-app report, upgrade check, statistics. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServerJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.register();
        StandInServer.start();
        StandInServer.clearReceived();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        StandInServer.offerClientVersion(null);
    }

    private static String body(String host, String path) {
        List<StandInServer.Received> got = StandInServer.received(host, path);
        assertEquals(host + path, 1, got.size());
        return got.get(0).text();
    }

    @Test
    public void firstStartRegistersAndReportsTheOpening() {
        StartApp.launch();
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        StartApp.await(() -> prefs.getString("UID") != null
                && !StandInServer.received("reports.example", "/bizcontrol/ACServlet").isEmpty());
        String uid = prefs.getString("UID");
        assertNotNull(uid);
        String register = body("smsp.example", "/smspcontrol/ls.htm");
        assertTrue(register, register.contains("<MsgType>1</MsgType>") && !register.contains("<UID>"));
        String report = body("reports.example", "/bizcontrol/ACServlet");
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(report, report.contains("<UID>" + uid + "</UID>") && report.contains("<OPEN_APP>" + today + "</OPEN_APP>"));
    }

    @Test
    public void registeredClientChecksForUpgradeAndUploadsYesterdaysStatistics() throws Exception {
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        prefs.putString("UID", "uid-standin-1");
        prefs.save();
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(app.getFilesDir(), "attachment_log")))) {
            out.writeShort(1);
            out.writeUTF(yesterday);
            out.writeShort(1);
            out.writeShort(1011);
            out.writeInt(2);
        }
        StandInServer.offerClientVersion("ANDROIDWLDX_3.9.0");
        StartApp.launch();
        StartApp.await(() -> !StandInServer.received("rpt.example", "/bizcontrol/stat.htm").isEmpty());

        String upgrade = body("oss.example", "/osscontrol/upgrade.htm");
        assertTrue(upgrade, upgrade.contains("<MsgType>7</MsgType>") && upgrade.contains("<UID>uid-standin-1</UID>"));
        Intent offer = null;
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(QUpdateDialog.class.getName())) {
                offer = i;
            }
        }
        assertNotNull("update offer", offer);
        assertEquals("3.9.0", offer.getStringExtra("cn.com.evteria.walisms.QUpDateMessageDialog.versionNummber"));
        assertEquals("http://downloads.example/sms/client_3_9_0.apk",
                offer.getStringExtra("cn.com.evteria.walisms.QUpDateMessageDialog.DowloadPath"));

        String stat = body("rpt.example", "/bizcontrol/stat.htm");
        assertTrue(stat, stat.contains("<MsgType>6</MsgType>") && stat.contains(yesterday + ",1011=2"));
        assertNotNull(prefs.getString("attachment_collect_time"));
    }
}
