/*
 * A list of lux values capped at the twelve most recent, with a mean that discards one highest and
 * one lowest value.
 */
package app.face.core;

import java.util.LinkedList;

public final class TrimmedMeanWindow extends LinkedList<Float>
{
	public final boolean add(Float lux)
	{
		// Null is rejected with false and not stored.
		if (lux == null) return false;
		super.add(lux);
		// Adding a thirteenth value drops the oldest one.
		while (size() > maxSize)
		{
			removeFirst();
		}
		return true;
	}

	/** 去掉一个最大值和一个最小值后求平均；不足 3 个时直接求平均 */
	public final float trimmedMean()
	{
		int count = size();
		if (count == 0)
		{
			return 0;
		}
		else if (count <= 2)
		{
			if (isEmpty())
				return 0;
			float sum = 0;
			for (float lux : this)
			{
				sum += lux;
			}
			return sum / size();
		}
		else
		{
			float sum = 0;
			float max = Float.MIN_VALUE;
			float min = Float.MAX_VALUE;
			for (Float lux : this)
			{
				sum += lux;
				if (lux > max) max = lux;
				if (lux < min) min = lux;
			}
			// Example: 2, 5, 9 gives (16 − 9 − 2) / 1 = 5.
			return (sum - max - min) / (count - 2);
		}
	}


	public final int maxSize = 12;
}
