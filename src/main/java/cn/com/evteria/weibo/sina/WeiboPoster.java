/*
 * Posts a Sina status, with or without a picture, by building a request object and calling its
 * run() right away. The outcome is reported through Callback.
 */
package cn.com.evteria.weibo.sina;

import android.content.Context;
import android.graphics.Bitmap;

public class WeiboPoster {

    SinaAuthClient authClient;

    public WeiboPoster(SinaAuthClient client) {
        authClient = client;
        Store store = StoreManager.getStore();
        // Any store that isn't a MemoryStore, or a missing one, is replaced. StoreManager is then
        // initialized again each time a poster is created.
        if (store == null || ! (store instanceof MemoryStore)) {
            StoreManager.setStore(new MemoryStore());
        }
        StoreManager.initialize();
    }

    public void postWithPicture(Context context, String token, AppConfig config, Bitmap bitmap, String text,
            Callback listener) {
        PicUploadRequest request = new PicUploadRequest(this, context, token, config, text, bitmap, listener);
        request.run();
    }

    public void postStatus(Context context, String token, AppConfig config, String text, Callback listener) {
        StatusRequest request = new StatusRequest(this, context, token, config, text, listener);
        request.run();
    }

    /**
     * Receives the raw response string on success, or a SinaHttpException on failure.
     * SinaWeiboProxy implements it to show a toast and finish.
     */
    public interface Callback {
        void onSuccess(String response);

        void onFailure(SinaHttpException e);

    }

}
