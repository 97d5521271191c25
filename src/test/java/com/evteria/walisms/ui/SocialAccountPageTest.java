package com.evteria.walisms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.weibo.QQWeiboProxy;
import cn.com.evteria.weibo.TokenStore;
import cn.com.evteria.weibo.sina.SinaAuthClient;
import host.Host;
import host.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The social accounts page (SmsActivity menu): Sina sign-in, and following the app's Tencent account. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SocialAccountPageTest {

    private Application app;
    private SocialAccountPage page;

    @Before
    public void setUp() throws Exception {
        Host.register();
        StandInServer.start();
        StandInServer.clearReceived();
        app = RuntimeEnvironment.getApplication();
    }

    private void open() {
        page = Robolectric.buildActivity(SocialAccountPage.class, new Intent(app, SocialAccountPage.class)).setup().get();
        StartApp.settle();
        StartApp.row(StartApp.first(page.getWindow().getDecorView(), android.widget.ListView.class), 0);
    }

    @Test
    public void sinaSignInStoresTheToken() throws Exception {
        open();
        page.findViewById(153).performClick();
        WeiboShareTest.signIn(StartApp.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class));
        assertTrue(SinaAuthClient.getInstance(app).isSessionValid());
        assertTrue(app.getSharedPreferences("sina_weibo", 0).getString("access_token", "").startsWith("sina"));
    }

    @Test
    public void followCheckOpensTheFollowPageOnceThenSaysAlreadyFollowed() {
        TokenStore tokens = TokenStore.getInstance(app);
        tokens.putString("tencent_android_token", "at-standin");
        tokens.putString("tencent_android_token_secret", "as-standin");
        tokens.flush();
        open();
        page.findViewById(156).performClick();
        StartApp.await(() -> Shadows.shadowOf(page).peekNextStartedActivity() != null);
        Intent follow = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(QQWeiboProxy.class.getName(), follow.getComponent().getClassName());
        assertTrue(follow.getBooleanExtra("cn.com.evteria.weibo.concern", false));
        Activity proxy = Robolectric.buildActivity(QQWeiboProxy.class, follow).setup().get();
        StartApp.await(proxy::isFinishing);
        assertEquals(1, StandInServer.received("open.t.qq.com", "/api/friends/add").size());

        page.findViewById(156).performClick();
        StartApp.await(() -> app.getString(2131362426).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(2131362426), ShadowToast.getTextOfLatestToast());
        assertEquals(2, StandInServer.received("open.t.qq.com", "/api/friends/check").size());
    }
}
