/*
 * Decides whether a tracked face box has stayed still over the last 500 ms of frames. track stores
 * each box as its center and size with a timestamp and drops old or stale samples. It then
 * compares the spread of centers and sizes to the average face size. release resets the window and
 * also runs when an empty box arrives.
 */
package app.face.core;

import java.util.ArrayDeque;

public final class MotionStabilityDetector
{
	/**
	 * Ordered oldest first, because samples are appended in frame order and the window is cleared
	 * whenever time runs backwards.
	 */
	public final ArrayDeque<TimedRect> samples = new ArrayDeque<>();

	/** 最近一次 track 对应的帧时间戳；用于间隔过大时丢弃窗口 */
	public long lastTimestamp = Long.MIN_VALUE;


	/**
	 * 返回 1：无效或样本不足；2：稳定；3：移动。
	 */
	public final int track(int left, int top, int right, int bottom, long frameTsMs)
	{
		float width = right - left;
		float height = bottom - top;
		if (width <= 0f || height <= 0f)
		{
			release();
			return 1;
		}

		if (lastTimestamp != Long.MIN_VALUE)
		{
			// A timestamp earlier than the previous one, or a gap over 500 ms, restarts the
			// window.
			if (frameTsMs < lastTimestamp || frameTsMs - lastTimestamp > 500L)
			{
				samples.clear();
			}
		}
		lastTimestamp = frameTsMs;

		samples.addLast(new TimedRect((left + right) * .5f, (top + bottom) * .5f, width, height, frameTsMs));
		// A sample exactly 500 ms old is kept; older ones are removed.
		long cutoffExclusive = frameTsMs - 500L;
		while (!samples.isEmpty() && samples.peekFirst().timestamp < cutoffExclusive)
		{
			samples.removeFirst();
		}
		// Fewer than three samples in the window gives 1 even for a valid box.
		if (samples.size() < 3)
		{
			return 1;
		}

		float minX = Float.MAX_VALUE;
		float maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float minW = Float.MAX_VALUE;
		float maxW = -Float.MAX_VALUE;
		float minH = Float.MAX_VALUE;
		float maxH = -Float.MAX_VALUE;
		float sumW = 0f;
		float sumH = 0f;
		for (TimedRect s : samples)
		{
			minX = Math.min(minX, s.centerX);
			maxX = Math.max(maxX, s.centerX);
			minY = Math.min(minY, s.centerY);
			maxY = Math.max(maxY, s.centerY);
			minW = Math.min(minW, s.width);
			maxW = Math.max(maxW, s.width);
			minH = Math.min(minH, s.height);
			maxH = Math.max(maxH, s.height);
			sumW += s.width;
			sumH += s.height;
		}

		float avgFaceW = sumW / samples.size();
		float avgFaceH = sumH / samples.size();
		// Example: an average width of 100 px with center x ranging over 9 px gives 0.09, above
		// 0.08, so the face counts as moving.
		boolean positionMotion = (maxX - minX) / avgFaceW > 0.08f || (maxY - minY) / avgFaceH > 0.08f;
		// Size spread catches movement toward or away from the camera: widths from 95 to 106 give
		// 11/100 = 0.11, above 0.10.
		boolean distanceMotion = (maxW - minW) / avgFaceW > 0.10f || (maxH - minH) / avgFaceH > 0.10f;
		if (positionMotion || distanceMotion)
		{
			return 3;
		}
		return 2;
	}


	public final void release()
	{
		samples.clear();
		lastTimestamp = Long.MIN_VALUE;
	}
}
