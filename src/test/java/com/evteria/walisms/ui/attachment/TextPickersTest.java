package com.evteria.walisms.ui.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import cn.com.evteria.walisms.StartApp;

import host.Host;
import host.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/** The compose bar's text pickers return the tapped text as attachment_data. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TextPickersTest {

    private Application app;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the picker by the intent BaseComposeActivity builds, taps a row and checks the result. */
    private void pick(Intent intent, int arrayId, int row) {
        Activity picker;
        try {
            picker = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        String[] items = app.getResources().getStringArray(arrayId);
        ListView list = StartApp.first(picker.getWindow().getDecorView(), ListView.class);
        assertEquals(items.length, list.getAdapter().getCount());
        assertTrue(shadowOf(list).performItemClick(row));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(items[row], shadowOf(picker).getResultIntent()
                .getStringExtra("cn.com.evteria.walisms.basecomposeactivity.attachment_data"));
    }

    @Test
    public void quickTextsPhrasesAndHolidayWishesReturnTheTappedText() {
        Intent common = new Intent(app, CommonArrayActivity.class).putExtra("cn.com.evteria.walisms.mode", 0);
        pick(common, 0x7f070017, 1);
        pick(new Intent(app, CommonPhrasesActivity.class), 0x7f070020, 2);
        pick(new Intent(app, HolidayWishActivity.class), 0x7f070021, 0);
    }
}
