/*
 * Plays GIF bytes passed to setData. decode reads the image size from the header and starts a
 * GifDecoder, which reports progress through onResult. Those callbacks, and onDraw itself, queue
 * message 0 on an InvalidateHandler, and each drawing pass pulls the decoder's next frame and
 * draws it at the padding origin. Detaching clears queued messages and releases the decoder but
 * keeps the bytes, so reattaching decodes them again.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class GifView extends View implements LockCallback {
	public static enum PlayMode {
		WAIT_FINISH(0), SYNC_DECODER(1), COVER(2);

		final int value;
		PlayMode(final int value) {
			this.value = value;
		}

		public static PlayMode[] copyValues() {
			return values().clone();
		}
	}
	
	private GifDecoder decoder = null;
	private Bitmap frame = null;
	private boolean ready = false;
	private int scaleMode = -1;
	private Rect bounds = null;
	private int layoutLeft = 0;
	private int layoutTop = 0;
	private int layoutRight = 0;
	private int layoutBottom = 0;
	private int gifWidth = 0;
	private int gifHeight = 0;
	private boolean looping = true;
	private byte[] gifData = null;

	private PlayMode playMode = PlayMode.SYNC_DECODER;

	private Handler frameHandler = new InvalidateHandler(this);

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only while looping: a zero interval sends the message at once, and any other interval queues
	 * it only when none is already waiting, so repeated calls do not stack redraws.
	 */
	private void scheduleFrame(int interval) {
		if (frameHandler == null || !looping) {
			return;
		}

		if (interval == 0) {
			frameHandler.sendEmptyMessage(0);
		} else {
			if (!frameHandler.hasMessages(0)) {
				frameHandler.sendEmptyMessageDelayed(0, interval);
			}
		}
	}

	private void decode(byte[] data) {
		if (data != null) {
			gifData = data;
			// Reads little-endian 16-bit values from bytes 6–7 and 8–9, the width and height in a
			// GIF header. For example, bytes 0x40 and 0x01 give 320. The data needs at least 10
			// bytes.
			gifWidth = ((data[7] & 0xFF) << 8) | (data[6] & 0xFF);
			gifHeight = ((data[9] & 0xFF) << 8) | (data[8] & 0xFF);
			
			if (decoder != null) {
				decoder.release();
				decoder = null;
			}

			decoder = new GifDecoder(data, this);
			decoder.start();
		}
	}

	/**
	 * Takes effect only while no decoder exists, that is, before setData or after a detach.
	 */
	public void setPlayMode(PlayMode playMode) {
		if (decoder == null) {
			this.playMode = playMode;
		}
	}

	/**
	 * Callbacks with state false are ignored. SYNC_DECODER and COVER keep the first frame when
	 * frame is 1. WAIT_FINISH reacts only to -1, COVER only to 1 or -1, and SYNC_DECODER to any
	 * value. Each reaction queues a redraw 500 ms later.
	 */
	@Override
	public void onResult(boolean state, int frame) {
		if (state) {
			if (decoder != null) {
				switch (playMode) {
				case WAIT_FINISH:
					if (frame == -1) {
						int frame2 = decoder.getFrameCount();
						if (frame2 > 1) {
							scheduleFrame(500);
						} else {
							scheduleFrame(500);
						}
					}
					break;
				case SYNC_DECODER:
					if (frame == 1) {
						this.frame = decoder.getFirstFrame();
						scheduleFrame(500);
					} else if (frame == -1) {
						scheduleFrame(500);
					} else {
						scheduleFrame(500);
					}
					break;
				case COVER:
					if (frame == 1) {
						this.frame = decoder.getFirstFrame();
						scheduleFrame(500);
					} else if (frame == -1) {
						int frame2 = decoder.getFrameCount();
						if (frame2 > 1) {
							scheduleFrame(500);
						} else {
							scheduleFrame(500);
						}
					}
					break;
				default:
					break;
				}
			} else {
				Log.d("GifView", "parse error");
			}
		}
	}

	public void setData(byte[] data) {
		if (data != null) {
			decode(data);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (decoder == null && gifData != null) {
			decode(gifData);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (frameHandler != null) {
			frameHandler.removeMessages(0);
		}
		if (decoder != null) {
			decoder.release();
			decoder = null;
		}
		frame = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (decoder != null) {
			if (frame == null) {
				frame = decoder.getFirstFrame();
			}
			GifFrame nextFrame = decoder.getNextFrame();
			if (nextFrame != null) {
				frame = nextFrame.image;
			}
			// With no frame available yet, the view retries in one second.
			if (frame == null) {
				scheduleFrame(1000);
			} else {
				// The frame's own delay schedules the next redraw. Without a next frame the delay
				// is 0, so nothing further is queued from here.
				long delay = nextFrame != null ? nextFrame.delay : 0L;
				int saved = canvas.getSaveCount();
				canvas.save();
				canvas.translate(getPaddingLeft(), getPaddingTop());
				// A scaleMode of -1 draws the frame at its own size. Any other value stretches it
				// into bounds.
				if (scaleMode == -1) {
					canvas.drawBitmap(frame, 0, 0, null);
				} else {
					canvas.drawBitmap(frame, null, bounds, null);
				}
				canvas.restoreToCount(saved);
				if (looping) {
					if (delay > 0 && frameHandler != null
							&& !frameHandler.hasMessages(0)) {
						frameHandler.sendEmptyMessageDelayed(0, delay);
					}
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutLeft = left;
		layoutTop = top;
		layoutRight = right;
		layoutBottom = bottom;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int pleft = getPaddingLeft();
		int pright = getPaddingRight();
		int ptop = getPaddingTop();
		int pbottom = getPaddingBottom();
		int dwidth = 1;
		int dheight = 1;
		if (decoder != null) {
			dwidth = decoder.width;
			dheight = decoder.height;
		}
		// A negative decoder size gives 1 × 1. Without a decoder the starting 1 × 1 falls into the
		// ≤ 2 case and takes the header size, which is 0 × 0 before any data arrives. Padding is
		// then added, and resolveSize fits the result to the measure specs.
		if (dwidth < 0 || dheight < 0) {
			dwidth = 1;
			dheight = 1;
		} else if (dwidth <= 2 || dheight <= 2) {
			dwidth = gifWidth;
			dheight = gifHeight;
		}
		int desiredHeight = dheight + (ptop + pbottom);
		int desiredWidth = dwidth + (pleft + pright);

		int width = Math.max(desiredWidth, getSuggestedMinimumWidth());
		int height = Math.max(desiredHeight, getSuggestedMinimumHeight());
		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);
		this.setMeasuredDimension(width, height);
	}
}
