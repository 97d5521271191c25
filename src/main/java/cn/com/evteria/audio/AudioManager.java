/*
 * Loads the native library at class initialization and exposes AMR encode and decode calls keyed
 * by handles from the Init methods.
 */
package cn.com.evteria.audio;

public class AudioManager {
	static {
		loadNativeLibrary();
	}
	
	public static void loadNativeLibrary() {
		System.loadLibrary("a");
	}
	
	public native static int AmrEncInit();
	public native static byte[] AmrEncode(int encoder, byte[] data);
	public native static void AmrEncDestroy(int encoder);
	
	public native static int AmrDecInit();
	public native static byte[] AmrDecode(int decoder, byte[] data);
	public native static void AmrDecDestroy(int decoder);

	/**
	 * Counts 20 ms per 14 bytes, so 140 bytes give 200.
	 */
	public static int bytesToMillis(long bytes) {
		return (int) (bytes / 14.0F * 20);
	}
	
    public native static int AmrFrameSize();
}
