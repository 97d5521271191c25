package com.evteria.walisms.ui.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import cn.com.evteria.walisms.ComposeMessageActivity;
import cn.com.evteria.walisms.StartApp;
import host.Host;
import host.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

/** A voice clip: compose -> RecordActivity records (mic, AMR) -> VoiceUploader -> link in the text. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VoiceClipTest {

    private Application app;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        StandInServer.clearReceived();
        app = RuntimeEnvironment.getApplication();
        // The microphone: a 440 Hz tone, delivered at the pace of 8 kHz 16-bit mono.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long n;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, n++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000.0));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private static void touch(View v, int action) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void recordedClipIsUploadedAndItsLinkGoesIntoTheMessage() throws Exception {
        Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(app, ComposeMessageActivity.class)).setup().get();
        StartApp.settle();
        ((ComposeMessageActivity) compose).onItemClick(null, null, 2, 2); // attachment panel: voice
        ShadowActivity.IntentForResult started = Shadows.shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(RecordActivity.class.getName(), started.intent.getComponent().getClassName());

        RecordActivity recorder = Robolectric.buildActivity(RecordActivity.class, started.intent).setup().get();
        View intro = recorder.findViewById(21);
        if (intro != null) {
            intro.performClick();
            StartApp.settle();
        }
        View record = recorder.findViewById(16);
        touch(record, MotionEvent.ACTION_DOWN);
        assertTrue(record.performLongClick());
        Thread.sleep(1500);
        touch(record, MotionEvent.ACTION_UP);
        Thread.sleep(800);
        StartApp.settle();
        record.performClick(); // "send": upload the clip
        StartApp.await(recorder::isFinishing);

        List<StandInServer.Received> uploads = StandInServer.received("wap.voice-sms.example", "/common/prog/upload_voice_msg.php");
        assertEquals(1, uploads.size());
        ShadowActivity shadow = Shadows.shadowOf(recorder);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String url = shadow.getResultIntent().getStringExtra("cn.com.evteria.walisms.ui.RecordActivity.audio_url");
        assertTrue(url, url.matches("http://vm\\.sms-vendor\\.example/[0-9a-f]+/"));
        File clip = new File(shadow.getResultIntent().getStringExtra("cn.com.evteria.walisms.ui.RecordActivity.audio_path"));
        byte[] amr = Files.readAllBytes(clip.toPath());
        assertTrue("about 1.5 s of 14-byte frames: " + amr.length, amr.length > 50 * 14 && amr.length % 14 == 0);
        assertArrayEquals(amr, uploads.get(0).body);

        Shadows.shadowOf(compose).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        StartApp.settle();
        boolean found = false;
        for (String text : StartApp.texts(compose.getWindow().getDecorView())) {
            found |= text.endsWith(url);
        }
        assertTrue(StartApp.texts(compose.getWindow().getDecorView()).toString(), found);
    }
}
