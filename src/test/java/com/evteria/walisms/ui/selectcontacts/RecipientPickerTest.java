package com.evteria.walisms.ui.selectcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.walisms.provider.ProviderContracts;

import host.Host;
import host.StandInServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The recipient picker's four tabs, each returning the picked numbers and names to the compose screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RecipientPickerTest {

    private static final String NUMBERS = "cn.com.evteria.walisms.ui.SelectContactTabActivity.numbers";
    private static final String NAMES = "cn.com.evteria.walisms.ui.SelectContactTabActivity.names";
    private Application app;

    @Before
    public void setUp() {
        Host.register();
        StandInServer.start();
        long li = Host.contacts.addContact("Li Lei", "13800138000");
        long han = Host.contacts.addContact("Han Meimei", "13900139000");
        Host.contacts.addContact("Lucy", "13600136000");
        long now = System.currentTimeMillis();
        Host.phone.addCall("13700137000", null, now - 1000, 2);
        Host.phone.addCall("13800138000", "Li Lei", now - 2000, 1);
        Host.phone.addCall("13800138000", "Li Lei", now - 3000, 3);
        Host.phone.addCall("12", null, now - 4000, 1);
        Host.phone.addSimContact("Zhang San", "13500135000");
        app = RuntimeEnvironment.getApplication();
        // A contact group "Family" with Li Lei and Han Meimei.
        ContentValues g = new ContentValues();
        g.put("title", "Family");
        long group = Long.parseLong(app.getContentResolver()
                .insert(Uri.parse("content://com.android.contacts/groups"), g).getLastPathSegment());
        for (long raw : new long[] {li, han}) {
            ContentValues m = new ContentValues();
            m.put("raw_contact_id", raw);
            m.put("mimetype", "vnd.android.cursor.item/group_membership");
            m.put("data1", group);
            app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), m);
        }
        StartApp.launch();
        // A past group SMS to Lucy and Han Meimei.
        ContentValues s = new ContentValues();
        s.put("numbers", "13600136000#13900139000");
        s.put("contacts", "Lucy#Han Meimei");
        s.put("date", now);
        s.put("body", "Meeting moved");
        app.getContentResolver().insert(ProviderContracts.LogSmsColumns.CONTENT_URI, s);
        s.put("numbers", "13700137000");
        s.put("contacts", "Wang");
        s.put("date", now - 86400000L);
        app.getContentResolver().insert(ProviderContracts.LogSmsColumns.CONTENT_URI, s);
    }


    /** The first view under v whose tag is of the named class, or with a click listener when tag is null. */
    static View clickable(View v, String tagClass) {
        if (tagClass == null ? v.hasOnClickListeners()
                : v.getTag() != null && v.getTag().getClass().getSimpleName().equals(tagClass)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View e = clickable(((ViewGroup) v).getChildAt(i), tagClass);
                if (e != null) return e;
            }
        }
        return null;
    }

    private SelectContactTabActivity tabs;

    /**
     * Opens the picker as the compose screen does and starts the tab's activity inside it (Robolectric's
     * LocalActivityManager starts no child activities, so the child is built here with the tab host as parent).
     */
    private <T extends Activity> T open(String tab, Class<T> child) {
        tabs = Robolectric.buildActivity(SelectContactTabActivity.class,
                new Intent(app, SelectContactTabActivity.class)).setup().get();
        tabs.getTabHost().setCurrentTabByTag(tab);
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(child,
                new Intent(tabs, child));
        shadowOf(c.get()).setParent(tabs);
        T activity = c.setup().get();
        StartApp.settle();
        return activity;
    }

    /** Rows below the list's header (the contacts list carries its search field as a header). */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static int row(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (StartApp.texts(a.getView(i, null, list)).contains(text)) return i;
        }
        throw new AssertionError(text + " not listed");
    }

    private static void assertResult(SelectContactTabActivity tabs, List<String> numbers, List<String> names) {
        assertTrue(tabs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        Intent data = shadowOf(tabs).getResultIntent();
        assertEquals(numbers.size(), data.getIntExtra("cn.com.evteria.walisms.counts", 0));
        assertEquals(new HashSet<>(numbers), new HashSet<>(data.getStringArrayListExtra(NUMBERS)));
        assertEquals(new HashSet<>(names), new HashSet<>(data.getStringArrayListExtra(NAMES)));
        assertEquals(tabs.getResources().getQuantityString(0x7f0b0000, numbers.size(), numbers.size()),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsTabReturnsTheCheckedContacts() {
        ContactListActivity contacts = open("contacts", ContactListActivity.class);
        ListView list = contacts.getListView();
        shadowOf(list).performItemClick(row(list, "Han Meimei"));
        shadowOf(list).performItemClick(row(list, "Lucy"));
        contacts.findViewById(0x7f0d0002).performClick();
        assertResult(tabs, Arrays.asList("13900139000", "13600136000"), Arrays.asList("Han Meimei", "Lucy"));
    }

    @Test
    public void contactsTabSearchesAndSwitchesToTheSimPhoneBook() {
        ContactListActivity contacts = open("contacts", ContactListActivity.class);
        ListView list = contacts.getListView();
        android.widget.EditText search = StartApp.first(contacts.getWindow().getDecorView(), android.widget.EditText.class);
        search.requestFocus();
        search.setText("hm");             // pinyin abbreviation
        StartApp.settle();
        assertEquals(1, rows(list));
        row(list, "Han Meimei");
        search.setText("1360");           // part of a number
        StartApp.settle();
        assertEquals(1, rows(list));
        row(list, "Lucy");

        shadowOf(contacts).clickMenuItem(69);
        StartApp.settle();
        assertEquals(1, rows(list));
        shadowOf(list).performItemClick(row(list, "Zhang San"));
        contacts.findViewById(0x7f0d0002).performClick();
        assertResult(tabs, Arrays.asList("13500135000"), Arrays.asList("Zhang San"));
    }

    @Test
    public void recentTabListsEachCalledNumberOnce() {
        Activity recent = open("recent_contacts", RecentContactsActivity.class);
        ListView list = StartApp.first(recent.getWindow().getDecorView(), ListView.class);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(row(list, "13700137000"));
        shadowOf(list).performItemClick(row(list, "Li Lei"));
        recent.findViewById(145).performClick();
        // A call without a cached name is returned under its number.
        assertResult(tabs, Arrays.asList("13700137000", "13800138000"), Arrays.asList("13700137000", "Li Lei"));

        // Where the call log refuses GROUP BY (stored as group_by=false) the list drops repeats itself.
        com.evteria.walisms.ui.PreferenceStore.getInstance(app).putString("group_by", "false");
        recent = open("recent_contacts", RecentContactsActivity.class);
        list = StartApp.first(recent.getWindow().getDecorView(), ListView.class);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(row(list, "Li Lei"));
        recent.findViewById(145).performClick();
        assertResult(tabs, Arrays.asList("13800138000"), Arrays.asList("Li Lei"));
    }

    @Test
    public void contactGroupTabReturnsTheGroupMembers() {
        Activity groups = open("contactGroup", ContactGroupActivity.class);
        ExpandableListView list = StartApp.first(groups.getWindow().getDecorView(), ExpandableListView.class);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        clickable(adapter.getGroupView(0, false, null, list), "CheckTag").performClick();
        StartApp.settle();
        groups.findViewById(145).performClick();
        assertResult(tabs, Arrays.asList("13800138000", "13900139000"), Arrays.asList("Li Lei", "Han Meimei"));
    }

    @Test
    public void smsGroupTabReturnsAPastGroupsRecipients() {
        Activity smsGroups = open("sms_group", SmsGroupContactActivity.class);
        ExpandableListView list = StartApp.first(smsGroups.getWindow().getDecorView(), ExpandableListView.class);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        // Long-press the older record and delete it.
        StartApp.pickFromContextMenu(list, 1, 2131361898);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        try (android.database.Cursor c = app.getContentResolver().query(ProviderContracts.LogSmsColumns.CONTENT_URI,
                null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(1, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        clickable(adapter.getGroupView(0, false, null, list), null).performClick();
        assertResult(tabs, Arrays.asList("13600136000", "13900139000"), Arrays.asList("Lucy", "Han Meimei"));
    }

    @Test
    public void longPressOnAMemberDeletesThatMembersGroup() {
        Activity smsGroups = open("sms_group", SmsGroupContactActivity.class);
        ExpandableListView list = StartApp.first(smsGroups.getWindow().getDecorView(), ExpandableListView.class);
        list.expandGroup(0);
        StartApp.settle();
        // Row 1 is Lucy, the first member of the newer record.
        StartApp.pickFromContextMenu(list, 1, 2131361898);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        try (android.database.Cursor c = app.getContentResolver().query(ProviderContracts.LogSmsColumns.CONTENT_URI,
                new String[] {"numbers"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("13700137000", c.getString(0));
        }
    }
}
