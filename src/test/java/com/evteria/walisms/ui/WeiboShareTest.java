package com.evteria.walisms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import cn.com.evteria.walisms.R;
import cn.com.evteria.walisms.StartApp;
import cn.com.evteria.walisms.service.SpamInterceptTest;
import cn.com.evteria.weibo.QQWeiboProxy;
import cn.com.evteria.weibo.TokenStore;
import cn.com.evteria.weibo.sina.SinaWeiboProxy;
import host.Host;
import host.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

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

/** Share the app on Tencent and Sina Weibo (More -> Share): sign in through the sign-in page, then post. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WeiboShareTest {

    private Application app;
    private ShareSmsActivity targets;

    @Before
    public void setUp() throws Exception {
        Host.register();
        StandInServer.start();
        StandInServer.clearReceived();
        app = RuntimeEnvironment.getApplication();
        targets = Robolectric.buildActivity(ShareSmsActivity.class, new Intent(app, ShareSmsActivity.class)).setup().get();
        StartApp.settle();
    }

    /** What the browser does on the sign-in page: the user accepts and the page redirects to the app's callback. */
    static void signIn(WebView page) throws Exception {
        signIn(page, null);
    }

    /** As above; a verifier given here stands in for the one the page handed back. */
    static void signIn(WebView page, String verifier) throws Exception {
        String url = Shadows.shadowOf(page).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(url, 302, c.getResponseCode());
        String callback = c.getHeaderField("Location");
        if (verifier != null) {
            callback = callback.replaceAll("oauth_verifier=[^&]*", "oauth_verifier=" + verifier);
        }
        c.disconnect();
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
        StartApp.settle();
    }

    private static String form(StandInServer.Received r, String name) throws Exception {
        for (String pair : r.text().split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    @Test
    public void tencentSignsInWithOAuthAndPostsTheShareText() throws Exception {
        Intent open = MoreActivityTest.tap(targets, 1);
        assertEquals(QQWeiboProxy.class.getName(), open.getComponent().getClassName());
        Activity proxy = Robolectric.buildActivity(QQWeiboProxy.class, open).setup().get();
        StartApp.await(() -> StartApp.first(proxy.getWindow().getDecorView(), WebView.class) != null);
        signIn(StartApp.first(proxy.getWindow().getDecorView(), WebView.class));
        StartApp.await(proxy::isFinishing);

        assertNotNull(TokenStore.getInstance(app).getString("tencent_android_token"));
        List<StandInServer.Received> posts = StandInServer.received("open.t.qq.com", "/api/t/add");
        assertEquals(1, posts.size());
        assertEquals(app.getString(R.string.share_text), form(posts.get(0), "content"));
    }

    @Test
    public void tencentVerifierRefusedByTheServerStoresNoTokenAndPostsNothing() throws Exception {
        Activity proxy = Robolectric.buildActivity(QQWeiboProxy.class, MoreActivityTest.tap(targets, 1)).setup().get();
        StartApp.await(() -> StartApp.first(proxy.getWindow().getDecorView(), WebView.class) != null);
        signIn(StartApp.first(proxy.getWindow().getDecorView(), WebView.class), "expired");
        StartApp.await(proxy::isFinishing);

        assertNull(TokenStore.getInstance(app).getString("tencent_android_token"));
        assertTrue(StandInServer.received("open.t.qq.com", "/api/t/add").isEmpty());
        assertEquals(app.getString(R.string.sina_share_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinaSignsInWithOAuth2AndPostsTheShareText() throws Exception {
        Intent open = MoreActivityTest.tap(targets, 2);
        assertEquals(SinaWeiboProxy.class.getName(), open.getComponent().getClassName());
        Activity proxy = Robolectric.buildActivity(SinaWeiboProxy.class, open).setup().get();
        Dialog page = ShadowDialog.getLatestDialog();
        signIn(StartApp.first(page.getWindow().getDecorView(), WebView.class));
        StartApp.await(proxy::isFinishing);

        List<StandInServer.Received> posts = StandInServer.received("api.weibo.com", "/");
        assertTrue(posts.toString(), posts.size() >= 2);
        StandInServer.Received update = posts.get(posts.size() - 1);
        assertTrue(update.path, update.path.contains("statuses/update"));
        assertEquals(app.getString(R.string.share_text), form(update, "status"));
        assertEquals(app.getString(R.string.sina_share_success), ShadowToast.getTextOfLatestToast());
    }
}
