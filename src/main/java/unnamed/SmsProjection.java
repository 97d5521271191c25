/*
 * Shared column list selecting only the row id and message body.
 */
package unnamed;

public class SmsProjection {
	public static final String[] PROJECTION = { "_id", "body" };
}
