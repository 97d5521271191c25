/*
 * Orders scored items by ascending score, using Double.compare to handle ties and NaN.
 */
package unnamed;

import java.util.Comparator;

final class ScoreComparator implements Comparator<Scoring.ScoredItem> {
	@Override
	public int compare(Scoring.ScoredItem a, Scoring.ScoredItem b) {
		double s1 = a.getScore();
		double s2 = b.getScore();
		return Double.compare(s1,s2);
	}
}
