/*
 * Holds one draft row. For encoded drafts the subject is decoded with its charset on the first
 * call and cached, and a failed decode is cached as an empty string.
 */
package com.evteria.walisms.draft;

import unnamed.MessageBodyFormatter;

public class DraftItem {
	public String address;
	public long threadId;
	public long date;
	public long rowId;
	public boolean encoded;
	public String subject;
	public int subjectCharset;
	private String decodedSubject;

	public String getDisplaySubject() {
		if (encoded) {
			if (decodedSubject == null) {
				decodedSubject = MessageBodyFormatter.decodeSubject(subject, subjectCharset);
				if (decodedSubject == null) {
					decodedSubject = "";
				}
			}
			return decodedSubject;
		} else {
			return subject;
		}
	}
}
