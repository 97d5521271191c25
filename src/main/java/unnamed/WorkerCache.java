package unnamed;

import android.content.Context;

import com.evteria.walisms.ui.components.GifDecoder;
import com.evteria.walisms.ui.components.LockCallback;

import java.util.HashMap;

/**
 * One started GIF decoder per emoticon key, shared by every text view showing that emoticon.
 */
public class WorkerCache {
    private static WorkerCache instance;

    private final HashMap<String, GifDecoder> decoders = new HashMap<String, GifDecoder>();

    private WorkerCache() {
    }

    public static synchronized WorkerCache getInstance() {
        if (instance == null) {
            instance = new WorkerCache();
        }
        return instance;
    }

    /**
     * The decoder for the key, created from the emoticon's bytes and started on first use.
     */
    public synchronized GifDecoder acquire(String key, Context context, LockCallback callback) {
        GifDecoder decoder = decoders.get(key);
        if (decoder == null) {
            byte[] data = PatternHolder.getInstance(context).getEncoded(key);
            decoder = new GifDecoder(data != null ? data : new byte[0], callback);
            decoders.put(key, decoder);
            decoder.start();
        }
        return decoder;
    }

    public synchronized void releaseAll() {
        for (GifDecoder decoder : decoders.values()) {
            decoder.release();
        }
        decoders.clear();
    }
}
