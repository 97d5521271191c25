/*
 * Stands for the app's native AMR codec (liba.so behind cn.com.evteria.audio.AudioManager), which
 * these machines lack: robolectric.properties instruments that class, so System.loadLibrary does
 * nothing, and this shadow gives its native methods bodies. It codes as AMR-NB 5.15 kbit/s frames
 * look from outside: 160 samples of 8 kHz 16-bit PCM (320 bytes) become one 14-byte frame (a
 * mode-1 header byte and 13 bytes), and a frame decodes back to 320 bytes. The 13 bytes are the
 * high bytes of 13 evenly spaced samples, which the decoder interpolates; bytes short of a whole
 * frame wait for the next call of the same coder.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "cn.com.evteria.audio.AudioManager")
public class AmrCodecShadow {

    static final int PCM_FRAME = 320;
    static final int AMR_FRAME = 14;
    static final int POINTS = AMR_FRAME - 1;
    static final byte HEADER = 0x0C; // frame type 1 (5.15 kbit/s), quality bit set

    private static final Map<Integer, ByteArrayOutputStream> PENDING = new HashMap<>();
    private static int handles;

    private static synchronized int open() {
        PENDING.put(++handles, new ByteArrayOutputStream());
        return handles;
    }

    /** The whole frames of the bytes held for a coder plus these, keeping the rest for later. */
    private static synchronized byte[] frames(int coder, byte[] data, int frame) {
        ByteArrayOutputStream held = PENDING.computeIfAbsent(coder, k -> new ByteArrayOutputStream());
        held.write(data, 0, data.length);
        byte[] all = held.toByteArray();
        int whole = all.length / frame * frame;
        held.reset();
        held.write(all, whole, all.length - whole);
        byte[] out = new byte[whole];
        System.arraycopy(all, 0, out, 0, whole);
        return out;
    }

    @Implementation
    public static int AmrEncInit() {
        return open();
    }

    @Implementation
    public static byte[] AmrEncode(int encoder, byte[] data) {
        byte[] pcm = frames(encoder, data, PCM_FRAME);
        byte[] out = new byte[pcm.length / PCM_FRAME * AMR_FRAME];
        for (int f = 0, o = 0; f < pcm.length; f += PCM_FRAME, o += AMR_FRAME) {
            out[o] = HEADER;
            for (int p = 0; p < POINTS; p++) {
                int sample = p * 159 / (POINTS - 1);
                out[o + 1 + p] = pcm[f + sample * 2 + 1]; // little-endian: the high byte
            }
        }
        return out;
    }

    @Implementation
    public static synchronized void AmrEncDestroy(int encoder) {
        PENDING.remove(encoder);
    }

    @Implementation
    public static int AmrDecInit() {
        return open();
    }

    @Implementation
    public static byte[] AmrDecode(int decoder, byte[] data) {
        byte[] amr = frames(decoder, data, AMR_FRAME);
        byte[] out = new byte[amr.length / AMR_FRAME * PCM_FRAME];
        for (int f = 0, o = 0; f < amr.length; f += AMR_FRAME, o += PCM_FRAME) {
            for (int s = 0; s < 160; s++) {
                float at = s * (POINTS - 1) / 159f;
                int i = Math.min((int) at, POINTS - 2);
                float v = amr[f + 1 + i] + (amr[f + 2 + i] - amr[f + 1 + i]) * (at - i);
                int sample = Math.round(v * 256);
                out[o + s * 2] = (byte) sample;
                out[o + s * 2 + 1] = (byte) (sample >> 8);
            }
        }
        return out;
    }

    @Implementation
    public static synchronized void AmrDecDestroy(int decoder) {
        PENDING.remove(decoder);
    }

    @Implementation
    public static int AmrFrameSize() {
        return AMR_FRAME;
    }
}
