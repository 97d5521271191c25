package cn.com.evteria.walisms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import cn.com.evteria.walisms.provider.MmsPartHelper;
import host.Host;
import host.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/** Tapping a received voice-clip link in a conversation downloads the clip (link + "wl", then the audio) and plays it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VoiceLinkPlayTest {

    private static final String NUMBER = "13800001111";
    private final byte[] clip = new byte[14 * 50];
    private String link;
    private long threadId;
    private long messageId;

    @Before
    public void setUp() throws Exception {
        Host.register();
        StandInServer.start();
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i % 14 == 0 ? 0x0C : i * 7);
        }
        // The sender's phone uploads its clip and texts the link it got.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://wap.voice-sms.example/common/prog/upload_voice_msg.php?FILE_LENGTH=" + clip.length).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(clip);
        }
        try (InputStream in = c.getInputStream()) {
            link = new String(in.readAllBytes(), StandardCharsets.UTF_8).substring(2);
        }
        Uri sms = Host.telephony.receiveSms(NUMBER, "Voice message: " + link, System.currentTimeMillis() - 60000);
        messageId = ContentUris.parseId(sms);
        try (Cursor t = RuntimeEnvironment.getApplication().getContentResolver().query(sms, new String[] {"thread_id"}, null, null, null)) {
            t.moveToFirst();
            threadId = t.getLong(0);
        }
    }

    private static View voiceRow(View v) {
        if (v.getTag() instanceof ConversationAdapter.MessageTag && ((ConversationAdapter.MessageTag) v.getTag()).hasLinks) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = voiceRow(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tappingTheLinkDownloadsAndKeepsTheClip() throws Exception {
        SmsConversationActivity conversation = Robolectric.buildActivity(SmsConversationActivity.class,
                SmsConversationActivityTest.conversationIntent(threadId, NUMBER)).setup().get();
        StartApp.settle();
        View root = conversation.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        View row = voiceRow(root);
        assertNotNull("voice row", row);
        StandInServer.clearReceived();
        row.performClick();
        StartApp.await(() -> !StandInServer.received("vm.sms-vendor.example", "/").isEmpty()
                && MmsPartHelper.queryPartsByMessage(conversation, threadId, messageId).getCount() > 0);

        String id = link.replaceAll(".*/([0-9a-f]+)/$", "$1");
        assertEquals("/" + id + "/wl", StandInServer.received("vm.sms-vendor.example", "/").get(0).path);
        assertEquals("/" + id + "/clip.amr", StandInServer.received("vm.sms-vendor.example", "/").get(1).path);
        Cursor part = MmsPartHelper.queryPartsByMessage(conversation, threadId, messageId);
        part.moveToFirst();
        assertArrayEquals(clip, Files.readAllBytes(new File(part.getString(1)).toPath()));
        part.close();
    }
}
