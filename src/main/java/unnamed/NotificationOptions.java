package unnamed;

/**
 * Display options a NotificationHelper is built with. Sound, light and vibration come from the
 * preferences (message_ring, message_ring_uri, message_ring_vibrator), which the helper reads
 * itself each time it shows, so the options carry no values of their own.
 */
public class NotificationOptions {
}
