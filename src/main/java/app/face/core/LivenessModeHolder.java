/*
 * Holds one process-wide, mutable liveness mode, defaulting to ACCURACY.
 */
package app.face.core;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;

/**
 * 静态持有当前使用的活体模式。
 */
public abstract class LivenessModeHolder
{
	public static MotionLivenessMode mode = MotionLivenessMode.ACCURACY;
}
