package com.pelritix.firewall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.walisms.service.SpamInterceptTest;
import host.Host;
import host.StandInServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.FirewallRules;

/** The black/white list editor (spam list menu 4/3) with its add-number dialog. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InterceptListTest {

    private Application app;
    private InterceptListActivity list;

    @Before
    public void setUp() throws Exception {
        Host.register();
        StandInServer.start();
        Host.contacts.addContact("Han Meimei", "13900001111");
        app = RuntimeEnvironment.getApplication();
        FirewallRules.open(app);
        FirewallRules.addRule(FirewallRules.TYPE_WHITE, "13822223333", "Friend", 1);
        Intent intent = new Intent(app, InterceptListActivity.class).putExtra("cn.com.evteria.walisms.black_mode", true);
        list = Robolectric.buildActivity(InterceptListActivity.class, intent).setup().get();
        StartApp.settle();
    }

    /** Taps "add", types into the dialog the list opens, taps OK and hands the result back. */
    private void add(String number, String name) {
        list.findViewById(8193).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(list).getNextStartedActivityForResult();
        InterceptDialog dialog = Robolectric.buildActivity(InterceptDialog.class, started.intent).setup().get();
        List<EditText> edits = new java.util.ArrayList<>();
        collectEdits(dialog.getWindow().getDecorView(), edits);
        edits.get(0).setText(number);
        edits.get(1).setText(name);
        dialog.findViewById(145).performClick();
        StartApp.await(dialog::isFinishing);
        ShadowActivity shadow = Shadows.shadowOf(dialog);
        Shadows.shadowOf(list).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        StartApp.settle();
    }

    private static void collectEdits(android.view.View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectEdits(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void addNumberWithoutNameTakesTheContactNameThenDeleteIt() {
        add("13900001111", "");
        List<String> texts = StartApp.texts(list.listView);
        assertTrue(texts.toString(), texts.contains("Han Meimei") && texts.contains("13900001111"));
        assertTrue(FirewallRules.contains("13900001111", FirewallRules.TYPE_BLACK));

        StartApp.pickFromContextMenu(list.listView, 0, 2131361898);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertFalse(FirewallRules.contains("13900001111", FirewallRules.TYPE_BLACK));
        assertFalse(StartApp.texts(list.listView).contains("Han Meimei"));
    }

    @Test
    public void numbersAlreadyListedAreRejected() {
        add("13822223333", "Friend");
        assertEquals(app.getString(2131362204), ShadowToast.getTextOfLatestToast());
        assertFalse(FirewallRules.contains("13822223333", FirewallRules.TYPE_BLACK));
        add("13700004444", "Pest");
        add("13700004444", "Pest again");
        assertEquals(app.getString(2131362202), ShadowToast.getTextOfLatestToast());
        assertEquals(1, FirewallRules.query(FirewallRules.TYPE_BLACK, null).getCount());
    }
}
