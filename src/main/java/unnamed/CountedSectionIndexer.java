package unnamed;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * Extension of {@link SectionIndexer} to ease with counted sections.
 */
public class CountedSectionIndexer implements SectionIndexer {
	private final String[] sections;
	private final int[] sectionOffsets;
	private final int totalCount;

	/**
	 * Constructs a new instance of CountedSectionIndexer.
	 *
	 * @param sections the non-null array of section names
	 * @param counts   the non-null array of section counts (must be the same size as sections)
	 */
	public CountedSectionIndexer(final String[] sections, final int[] counts) {
		if (sections == null || counts == null) {
			throw new NullPointerException();
		}
		if (sections.length != counts.length) {
			throw new IllegalArgumentException("The sections and counts arrays must have the same length");
		}
		// The caller's array is kept and changed in place: null names become " " and the rest are
		// trimmed.
		this.sections = sections;
		this.sectionOffsets = new int[counts.length];
		int offset = 0;
		for (int i = 0; i < counts.length; i++) {
			if (this.sections[i] == null) {
				this.sections[i] = " ";
			} else {
				this.sections[i] = this.sections[i].trim();
			}
			// Offsets are running sums of the counts. Counts {3,0,2} give offsets {0,3,3} and
			// totalCount 5.
			sectionOffsets[i] = offset;
			offset += counts[i];
		}
		this.totalCount = offset;
	}

	@Override
	public int getPositionForSection(final int section) {
		if (section >= 0 && section < sections.length)
			return sectionOffsets[section];
		return -1;
	}

	@Override
	public int getSectionForPosition(final int position) {
		int section = -1;
		// Positions outside [0, totalCount) give -1.
		if (position >= 0 && position < totalCount) {
			section = Arrays.binarySearch(sectionOffsets, position);
			if (section < 0) {
				// With no exact match, binarySearch returns -(insertion point)-1, so this picks
				// the section before it. With offsets {0,3,5}, position 4 gives -3, which becomes
				// 1.
				section = -section - 2;
			}
			// Sections with a zero count share the next section's offset, so step to the last one.
			while (section + 1 < sectionOffsets.length && sectionOffsets[section + 1] == position) {
				section++;
			}
		}
		return section;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

}
