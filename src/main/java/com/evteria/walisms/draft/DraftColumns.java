/*
 * Query column lists for SMS and MMS drafts; the SMS date is divided by 1000, so both come back in
 * seconds.
 */
package com.evteria.walisms.draft;

public interface DraftColumns {
	static final String[] smsProjection = new String[] { "_id", "address",
			"body", "date/1000 as date", "thread_id" };
	static final String[] mmsProjection = new String[] { "_id", "sub_cs", "sub",
			"date", "thread_id" };
}
