/*
 * Runs one text upload on its own thread. upload stores the text, parameters and listener and
 * starts the thread; run opens a session, writes the text as gb2312 bytes, then polls for result
 * chunks. Chunks are batched and handed to the listener through onProgress each time the session's
 * position moves on, with a final batch at 100 percent. Every run, successful or not, ends in the
 * finally block: it records traffic totals in the shared static fields, aborts the session and
 * reports the stored error through onEnd, which is null on success. cancel may be called from
 * another thread to stop the loops and silence callbacks.
 */
package com.iflytek.msc.upload;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iflytek.msc.ParamValidator;
import com.iflytek.msc.util.MscEnvironment;
import com.iflytek.msc.util.MscLog;
import com.iflytek.msc.util.MscStats;
import com.iflytek.msc.util.MscUtil;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechListener;
import com.iflytek.speech.SdkInfo;

import java.util.ArrayList;

/**
 * 上传子线程
 * 
 */
public class UploadThread extends Thread
{

	/**
	 * Static, so shared by all instances; each run's finally block overwrites them with that
	 * session's counts.
	 */
	public static int upFlow = 0;
	public static int downFlow = 0;
	
	/**
	 * 当前MC的context
	 */
	protected Context context = null;

	/**
	 * 上传文本内容
	 */
	private String text = "";
	
	/**
	 * 参数
	 */
	private String params = "";

	/**
	 * 转写结束标志位
	 */
	private boolean aborted = false;

	/**
	 * 转写session
	 */
	private SpeechSession session = null;

	/**
	 * 回调接口
	 */
	private SpeechListener listener = null;

	/**
	 * 上传结果
	 */
	private ArrayList<byte[]> chunks = null;

	/**
	 * 上传结果index
	 */
	private int chunkIndex = 0;

	/**
	 * 语音数据上传index
	 */
	private int reportedIndex = 0;

	/**
	 * 上传活动时间
	 */
	private long lastActive = 0;

	/**
	 * 上传错误信息
	 */
	private SpeechError error = null;

	/**
	 * 超时时间
	 */
	private int timeout = 20000;

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            ：上下文
	 */
	public UploadThread(Context context)
	{
		this.context = context;
		session = new SpeechSession();
		chunks = new ArrayList<byte[]>();
	}

	/**
	 * 检查超时
	 * 
	 * @param activeTime
	 * @param timeout
	 * @throws SpeechError
	 */
	public static void checkTimeout(long activeTime, int timeout) throws SpeechError
	{
		// 超过最大时长
		if ((SystemClock.elapsedRealtime() - activeTime) > timeout)
		{
			// Thrown out of run's loops and caught there, which ends the upload and reaches the
			// listener through onEnd.
			throw new SpeechError(2, 30000);
		}

	}

	/**
	 * 取消当前上传任务
	 */
	public synchronized void cancel()
	{
		// Dropping the listener suppresses every later callback, including the final onEnd; the
		// flag stops the open and read loops at their next check.
		this.listener = null;
		this.aborted = true;
	}

	/**
	 * 上传文本入口
	 * 
	 * @param text
	 * @param listener
	 */
	public void upload(String text, String params, SpeechListener listener)
	{
		this.text = text;
		this.params = params;
		this.listener = listener;
		// Empty or null text ends the request at once through onEnd on the caller's thread, and
		// the thread is never started.
		if (null == text || TextUtils.isEmpty(text))
		{
			this.listener.onEnd(new SpeechError(13, 30000));
			return;
		}
		start();
	}

	@Override
	public void run()
	{
		try
		{

			if (!ParamValidator.isValid(this.params))
			{
				MscEnvironment.init(context);
			}
			
			// 初始化sdk
			SpeechSession.init(context, SdkInfo.get());
			// A "timeout=" entry in the parameters replaces the 20000 ms default for both the open
			// loop and the read loop.
			this.timeout = MscUtil.getIntParam(params, "timeout=", timeout);

			// 记录活动时间
			lastActive = SystemClock.elapsedRealtime();
			// 建立通道
			while (!aborted && !session.open(context, params, "gb2312"))
			{
				// 等待50毫秒
				sleep(50);
				// 检测超时
				checkTimeout(lastActive, timeout);
			}

			// 上传文本
			if (!aborted)
			{
				session.write(text.getBytes("gb2312"));
			}

			// 循环读取下载
			while (!aborted && !session.isFinished())
			{
				// 获得下载结果
				byte[] chunk = session.readChunk();

				// 结果回调
				if (chunk != null && listener != null)
				{

					// 获得上传语音index
					int currentIndex = session.length() / 2 - 1;
					// 判断数据读取是不连续的
					if (chunkIndex != 0 && currentIndex != chunkIndex && chunks.size() > 0)
					{
						// 回调进度数据
						int percent = chunkIndex * 100 / text.length();
						// When the position changes, the chunks gathered so far are flushed first:
						// with 100 characters of text and a previous position of 40, the listener
						// gets 40 percent and the range 0 to 40, then a new batch starts from 40.
						listener.onProgress(chunks, percent, reportedIndex, chunkIndex);
						// 重设存储器结果
						chunks = new ArrayList<byte[]>();
						// 设定进度点
						reportedIndex = chunkIndex;
					}
					// 获得活动时间
					lastActive = SystemClock.elapsedRealtime();
					// 设定结果
					chunkIndex = currentIndex;
					// 添加结果
					chunks.add(chunk);
					MscStats.count();
				}

				// 检测超时
				checkTimeout(lastActive, timeout);
				// 等待30毫秒
				sleep(30);
			}

			// 遍历完成，剩余数据回调
			if (!aborted && listener != null)
			{
				// Whatever is still batched is delivered as complete, with the end of the range
				// set to the text length.
				listener.onProgress(chunks, 100, reportedIndex, text.length());
			}

		}
		catch (SpeechError e)
		{
			error = e;
		}
		catch (Exception e)
		{
			MscLog.log("Exception = " + e.toString());
			error = new SpeechError(e);
		}
		finally
		{
			// 统计流量
			upFlow = session.getFlow("upflow" + '\0');
			downFlow = session.getFlow("downflow" + '\0');
			// 关闭通道
			session.abort("user abort" + '\0');
			// 错误回调
			SpeechListener endListener = listener;
			// The listener is copied first so the null check and the call use the same reference,
			// even if cancel clears the field in between.
			if (endListener != null)
			{
				endListener.onEnd(error);
			}
		}

	}
}
