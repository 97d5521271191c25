package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 grid on which the user draws an unlock pattern by joining dots with one stroke. A finished
 * stroke is handed to the OnPatternListener; the owner then shows it as Correct or Wrong, or plays
 * a pattern back with Animate.
 */
public class LockPatternView extends View {

	/** Milliseconds per cell when a pattern is played back in Animate mode. */
	private static final int MILLIS_PER_CIRCLE_ANIMATING = 700;
	/** Part of a cell (radius) around its centre that counts as a hit. */
	private static final float HIT_FACTOR = 0.6f;

	/**
	 * One dot of the grid. Cells are cached, so each row/column pair has exactly one instance and
	 * lists of cells compare equal when they hold the same dots in the same order.
	 */
	public static class Cell {
		private static final Cell[][] CELLS = new Cell[3][3];

		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					CELLS[i][j] = new Cell(i, j);
				}
			}
		}

		final int row;
		final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		/** The cell at row, column, both in 0..2. */
		public static synchronized Cell of(int row, int column) {
			if (row < 0 || row > 2) {
				throw new IllegalArgumentException("row must be in range 0-2");
			}
			if (column < 0 || column > 2) {
				throw new IllegalArgumentException("column must be in range 0-2");
			}
			return CELLS[row][column];
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	/** How the current pattern is shown. */
	public enum DisplayMode {
		/** The pattern drawn is correct (or being drawn). */
		Correct,
		/** The pattern is played back cell by cell. */
		Animate,
		/** The pattern drawn is wrong. */
		Wrong
	}

	/** Told when a stroke starts, grows, is cleared or is finished. */
	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private final Paint circlePaint = new Paint();
	private final Paint dotPaint = new Paint();
	private final Paint pathPaint = new Paint();
	private final Path currentPath = new Path();

	private OnPatternListener onPatternListener;
	private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
	/** drawLookup[row][column] is true when that cell is part of the pattern. */
	private boolean[][] patternDrawLookup = new boolean[3][3];

	private float inProgressX = -1;
	private float inProgressY = -1;
	private long animatingPeriodStart;

	private DisplayMode patternDisplayMode = DisplayMode.Correct;
	private boolean inputEnabled = true;
	private boolean tactileFeedbackEnabled = true;
	private boolean patternInProgress = false;
	/** In stealth mode the path and dots stay hidden unless the pattern is shown as Wrong. */
	private boolean inStealthMode = false;

	private float squareWidth;
	private float squareHeight;
	private final float density;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		setClickable(true);

		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(2.0f * density);
		circlePaint.setColor(0xFF8C8C8C);

		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Paint.Style.FILL);

		pathPaint.setAntiAlias(true);
		pathPaint.setDither(true);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
		pathPaint.setAlpha(128);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		this.onPatternListener = onPatternListener;
	}

	public void setInStealthMode(boolean inStealthMode) {
		this.inStealthMode = inStealthMode;
	}

	public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
		this.tactileFeedbackEnabled = tactileFeedbackEnabled;
	}

	/** Shows the given pattern in the given mode, replacing the one on screen. */
	public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
		this.pattern.clear();
		this.pattern.addAll(pattern);
		clearPatternDrawLookup();
		for (Cell cell : pattern) {
			patternDrawLookup[cell.getRow()][cell.getColumn()] = true;
		}
		setDisplayMode(displayMode);
	}

	/** Sets how the current pattern is shown; Animate restarts the playback. */
	public void setDisplayMode(DisplayMode displayMode) {
		patternDisplayMode = displayMode;
		if (displayMode == DisplayMode.Animate) {
			if (pattern.size() == 0) {
				throw new IllegalStateException("you must have a pattern to "
						+ "animate if you want to set the display mode to animate");
			}
			animatingPeriodStart = SystemClock.elapsedRealtime();
			final Cell first = pattern.get(0);
			inProgressX = getCenterXForColumn(first.getColumn());
			inProgressY = getCenterYForRow(first.getRow());
			clearPatternDrawLookup();
		}
		invalidate();
	}

	/** Removes the pattern from the screen and shows the grid as Correct. */
	public void clearPattern() {
		resetPattern();
	}

	public void disableInput() {
		inputEnabled = false;
	}

	public void enableInput() {
		inputEnabled = true;
	}

	private void resetPattern() {
		pattern.clear();
		clearPatternDrawLookup();
		patternDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	private void clearPatternDrawLookup() {
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				patternDrawLookup[i][j] = false;
			}
		}
	}

	private void notifyCellAdded() {
		if (onPatternListener != null) {
			onPatternListener.onPatternCellAdded(pattern);
		}
	}

	private void notifyPatternStarted() {
		if (onPatternListener != null) {
			onPatternListener.onPatternStart();
		}
	}

	private void notifyPatternDetected() {
		if (onPatternListener != null) {
			onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern));
		}
	}

	private void notifyPatternCleared() {
		if (onPatternListener != null) {
			onPatternListener.onPatternCleared();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		final int width = w - getPaddingLeft() - getPaddingRight();
		squareWidth = width / 3.0f;
		final int height = h - getPaddingTop() - getPaddingBottom();
		squareHeight = height / 3.0f;
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return (int) (3 * 48 * density);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return (int) (3 * 48 * density);
	}

	private int resolveMeasured(int measureSpec, int desired) {
		final int specSize = MeasureSpec.getSize(measureSpec);
		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.UNSPECIFIED:
			return desired;
		case MeasureSpec.AT_MOST:
			return specSize;
		default:
			return specSize;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The grid is square: the smaller side wins.
		final int viewWidth = resolveMeasured(widthMeasureSpec, getSuggestedMinimumWidth());
		final int viewHeight = resolveMeasured(heightMeasureSpec, getSuggestedMinimumHeight());
		final int side = Math.min(viewWidth, viewHeight);
		setMeasuredDimension(side, side);
	}

	/** Adds the cell under x, y (and a skipped middle cell) to the pattern; returns it or null. */
	private Cell detectAndAddHit(float x, float y) {
		final Cell cell = checkForNewHit(x, y);
		if (cell != null) {
			if (!pattern.isEmpty()) {
				// A straight line over a middle cell takes that cell as well.
				final Cell lastCell = pattern.get(pattern.size() - 1);
				int dRow = cell.row - lastCell.row;
				int dColumn = cell.column - lastCell.column;
				int fillInRow = lastCell.row;
				int fillInColumn = lastCell.column;
				if (Math.abs(dRow) == 2 && Math.abs(dColumn) != 1) {
					fillInRow = lastCell.row + ((dRow > 0) ? 1 : -1);
				}
				if (Math.abs(dColumn) == 2 && Math.abs(dRow) != 1) {
					fillInColumn = lastCell.column + ((dColumn > 0) ? 1 : -1);
				}
				if (!patternDrawLookup[fillInRow][fillInColumn]
						&& (fillInRow != lastCell.row || fillInColumn != lastCell.column)) {
					addCellToPattern(Cell.of(fillInRow, fillInColumn));
				}
			}
			addCellToPattern(cell);
			if (tactileFeedbackEnabled) {
				performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
						HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
								| HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			}
			return cell;
		}
		return null;
	}

	private void addCellToPattern(Cell newCell) {
		patternDrawLookup[newCell.getRow()][newCell.getColumn()] = true;
		pattern.add(newCell);
		notifyCellAdded();
	}

	private Cell checkForNewHit(float x, float y) {
		final int rowHit = getRowHit(y);
		if (rowHit < 0) {
			return null;
		}
		final int columnHit = getColumnHit(x);
		if (columnHit < 0) {
			return null;
		}
		if (patternDrawLookup[rowHit][columnHit]) {
			return null;
		}
		return Cell.of(rowHit, columnHit);
	}

	private int getRowHit(float y) {
		final float hitSize = squareHeight * HIT_FACTOR;
		float offset = getPaddingTop() + (squareHeight - hitSize) / 2f;
		for (int i = 0; i < 3; i++) {
			final float hitTop = offset + squareHeight * i;
			if (y >= hitTop && y <= hitTop + hitSize) {
				return i;
			}
		}
		return -1;
	}

	private int getColumnHit(float x) {
		final float hitSize = squareWidth * HIT_FACTOR;
		float offset = getPaddingLeft() + (squareWidth - hitSize) / 2f;
		for (int i = 0; i < 3; i++) {
			final float hitLeft = offset + squareWidth * i;
			if (x >= hitLeft && x <= hitLeft + hitSize) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!inputEnabled || !isEnabled()) {
			return false;
		}
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			resetPattern();
			final Cell hitCell = detectAndAddHit(x, y);
			if (hitCell != null) {
				patternInProgress = true;
				patternDisplayMode = DisplayMode.Correct;
				notifyPatternStarted();
			} else {
				patternInProgress = false;
				notifyPatternCleared();
			}
			inProgressX = x;
			inProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			final int historySize = event.getHistorySize();
			for (int i = 0; i < historySize + 1; i++) {
				final float hx = i < historySize ? event.getHistoricalX(i) : x;
				final float hy = i < historySize ? event.getHistoricalY(i) : y;
				final int before = pattern.size();
				final Cell cell = detectAndAddHit(hx, hy);
				if (cell != null && before == 0) {
					patternInProgress = true;
					notifyPatternStarted();
				}
			}
			inProgressX = x;
			inProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (!pattern.isEmpty()) {
				patternInProgress = false;
				notifyPatternDetected();
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			resetPattern();
			patternInProgress = false;
			notifyPatternCleared();
			return true;
		}
		return false;
	}

	private float getCenterXForColumn(int column) {
		return getPaddingLeft() + column * squareWidth + squareWidth / 2f;
	}

	private float getCenterYForRow(int row) {
		return getPaddingTop() + row * squareHeight + squareHeight / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final ArrayList<Cell> pattern = this.pattern;
		final int count = pattern.size();
		final boolean[][] drawLookup = patternDrawLookup;

		if (patternDisplayMode == DisplayMode.Animate) {
			// Light up one more cell every MILLIS_PER_CIRCLE_ANIMATING and move the line's loose
			// end towards the next cell in between; start over after the last one.
			final int oneCycle = (count + 1) * MILLIS_PER_CIRCLE_ANIMATING;
			final int spotInCycle = (int) (SystemClock.elapsedRealtime() - animatingPeriodStart) % oneCycle;
			final int numCircles = spotInCycle / MILLIS_PER_CIRCLE_ANIMATING;

			clearPatternDrawLookup();
			for (int i = 0; i < numCircles && i < count; i++) {
				final Cell cell = pattern.get(i);
				drawLookup[cell.getRow()][cell.getColumn()] = true;
			}
			final boolean needToUpdateInProgressPoint = numCircles > 0 && numCircles < count;
			if (needToUpdateInProgressPoint) {
				final float percentageOfNextCircle = ((float) (spotInCycle % MILLIS_PER_CIRCLE_ANIMATING))
						/ MILLIS_PER_CIRCLE_ANIMATING;
				final Cell currentCell = pattern.get(numCircles - 1);
				final float centerX = getCenterXForColumn(currentCell.column);
				final float centerY = getCenterYForRow(currentCell.row);
				final Cell nextCell = pattern.get(numCircles);
				final float dx = percentageOfNextCircle * (getCenterXForColumn(nextCell.column) - centerX);
				final float dy = percentageOfNextCircle * (getCenterYForRow(nextCell.row) - centerY);
				inProgressX = centerX + dx;
				inProgressY = centerY + dy;
			}
			invalidate();
		}

		final float radius = Math.min(squareWidth, squareHeight) * 0.5f * 0.7f;
		final int dotColor;
		if (patternDisplayMode == DisplayMode.Wrong) {
			dotColor = 0xFFE03C31;
		} else if (patternInProgress || patternDisplayMode == DisplayMode.Animate) {
			dotColor = 0xFFFFFFFF;
		} else {
			dotColor = 0xFF3CB371;
		}
		dotPaint.setColor(dotColor);
		pathPaint.setColor(dotColor);
		pathPaint.setAlpha(128);
		pathPaint.setStrokeWidth(radius * 0.3f);

		final boolean drawPath = !inStealthMode || patternDisplayMode == DisplayMode.Wrong;

		// the line joining the selected cells, plus the loose end under the finger
		final Path currentPath = this.currentPath;
		currentPath.rewind();
		boolean anyCircles = false;
		for (int i = 0; i < count; i++) {
			final Cell cell = pattern.get(i);
			if (!drawLookup[cell.row][cell.column]) {
				break;
			}
			anyCircles = true;
			final float centerX = getCenterXForColumn(cell.column);
			final float centerY = getCenterYForRow(cell.row);
			if (i == 0) {
				currentPath.moveTo(centerX, centerY);
			} else {
				currentPath.lineTo(centerX, centerY);
			}
		}
		if ((patternInProgress || patternDisplayMode == DisplayMode.Animate) && anyCircles) {
			currentPath.lineTo(inProgressX, inProgressY);
		}
		if (drawPath) {
			canvas.drawPath(currentPath, pathPaint);
		}

		// the grid of circles, each with a dot when it is part of the pattern
		for (int i = 0; i < 3; i++) {
			final float centerY = getCenterYForRow(i);
			for (int j = 0; j < 3; j++) {
				final float centerX = getCenterXForColumn(j);
				canvas.drawCircle(centerX, centerY, radius, circlePaint);
				if (drawPath && drawLookup[i][j]) {
					canvas.drawCircle(centerX, centerY, radius * 0.4f, dotPaint);
				}
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		return new SavedState(superState, LockPatternStore.patternToString(pattern),
				patternDisplayMode.ordinal(), inputEnabled, inStealthMode, tactileFeedbackEnabled);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		final SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		setPattern(DisplayMode.Correct, LockPatternStore.toPattern(ss.serializedPattern));
		patternDisplayMode = DisplayMode.values()[ss.displayMode];
		inputEnabled = ss.inputEnabled;
		inStealthMode = ss.inStealthMode;
		tactileFeedbackEnabled = ss.tactileFeedbackEnabled;
	}

	/** The pattern, its display mode and the input switches, kept across a restart. */
	public static class SavedState extends BaseSavedState {

		final String serializedPattern;
		final int displayMode;
		final boolean inputEnabled;
		final boolean inStealthMode;
		final boolean tactileFeedbackEnabled;

		public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();

		SavedState(Parcelable superState, String serializedPattern, int displayMode,
				boolean inputEnabled, boolean inStealthMode, boolean tactileFeedbackEnabled) {
			super(superState);
			this.serializedPattern = serializedPattern;
			this.displayMode = displayMode;
			this.inputEnabled = inputEnabled;
			this.inStealthMode = inStealthMode;
			this.tactileFeedbackEnabled = tactileFeedbackEnabled;
		}

		SavedState(Parcel in) {
			super(in);
			serializedPattern = in.readString();
			displayMode = in.readInt();
			inputEnabled = in.readInt() != 0;
			inStealthMode = in.readInt() != 0;
			tactileFeedbackEnabled = in.readInt() != 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(serializedPattern);
			dest.writeInt(displayMode);
			dest.writeInt(inputEnabled ? 1 : 0);
			dest.writeInt(inStealthMode ? 1 : 0);
			dest.writeInt(tactileFeedbackEnabled ? 1 : 0);
		}
	}
}
