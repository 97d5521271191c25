/*
 * Lazily created shared holder of a weak-keyed map from string keys to GifInfoCache.WHInfo, sized
 * initially for 20 entries.
 */
package unnamed;

import com.evteria.walisms.ui.cache.GifInfoCache;

import java.util.WeakHashMap;

public class WHInfoCache {

	private static WHInfoCache instance;
	
	private WeakHashMap<String, GifInfoCache.WHInfo> cache = new WeakHashMap<String, GifInfoCache.WHInfo>(20);
	
	public static WHInfoCache getInstace(){
		if(instance == null)
			instance = new WHInfoCache();
		
		return instance;
	}
	
}
