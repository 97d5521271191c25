package unnamed;

import android.content.Context;

import com.evteria.walisms.ui.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The days on which the app was opened, kept until the daily open-app report reaches the server.
 * Days are "yyyyMMdd" strings, stored comma-separated in the PreferenceStore under "open_app_days";
 * the day of the last report attempt is kept under "open_app_report_day".
 */
public class DailyUsageLog {

	private static final String KEY_DAYS = "open_app_days";
	private static final String KEY_REPORT_DAY = "open_app_report_day";

	private final PreferenceStore store;
	private final ArrayList<String> days = new ArrayList<String>();
	private String reportDay;
	private final String today;

	public DailyUsageLog(Context context) {
		store = PreferenceStore.getInstance(context);
		today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		String stored = store.getString(KEY_DAYS);
		if (stored != null && stored.length() > 0) {
			for (String day : stored.split(",")) {
				if (day.length() > 0 && !days.contains(day)) {
					days.add(day);
				}
			}
		}
		reportDay = store.getString(KEY_REPORT_DAY);
	}

	/** True when the server was already contacted today: today is then only recorded. */
	public boolean needsReset() {
		return today.equals(reportDay);
	}

	/** Adds today to the days still to be reported. */
	public void recordToday() {
		if (!days.contains(today)) {
			days.add(today);
		}
	}

	/** Notes that the server was contacted today. */
	public void markToday() {
		reportDay = today;
	}

	/** The days to report: the recorded ones plus today, comma-separated. */
	public String summary() {
		StringBuilder sb = new StringBuilder(days.size() * 9 + 8);
		for (String day : days) {
			if (!day.equals(today)) {
				sb.append(day).append(',');
			}
		}
		sb.append(today);
		return sb.toString();
	}

	/** The server took the summary: the days it held are no longer kept. */
	public void pruneOld() {
		days.clear();
	}

	/** Writes the days and the report day to the store. */
	public void save() {
		StringBuilder sb = new StringBuilder(days.size() * 9);
		for (int i = 0; i < days.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(days.get(i));
		}
		store.putString(KEY_DAYS, sb.toString());
		if (reportDay != null) {
			store.putString(KEY_REPORT_DAY, reportDay);
		}
		store.save();
	}
}
