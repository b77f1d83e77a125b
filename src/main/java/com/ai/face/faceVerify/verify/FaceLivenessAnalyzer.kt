/*
 * Runs the per-frame face checks of a verification session, keeping every counter, flag and score
 * in the shared FaceVerifyProcess `state`. onFaceDetected counts missed faces and sends size and
 * multi-face tips. After 444 ms it updates the IR and silent liveness scores on a frame cadence.
 * It then either steps the color-flash sequence or tests the current motion action against values
 * gathered in motionSequence. getRgbStat turns a face crop into the color sample that the flash
 * scoring uses. onFaceAligned runs the same liveness-type and completion gate to decide between
 * similarity checks, runLiveness and onLivenessDetected. It clears processing on every path.
 */
package com.ai.face.faceVerify.verify

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Vibrator
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.face.core.ActionRecord
import app.face.core.FaceDetectionListener
import app.face.core.LivenessModeHolder
import app.face.core.Point3D
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode
import com.face.libyuv.LibYuv
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.silent.engine.SilentFaceBox
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds one frame bitmap and an optional IR bitmap and writes every result into state. Its own
 * properties are all read-only, so anything that must last across frames lives in state.
 */
class FaceLivenessAnalyzer(
    val state: FaceVerifyProcess,
    val frameBitmap: Bitmap,
    val irBitmap: Bitmap? // 仅 IR 或 IR_MOTION 活体时使用
) : FaceDetectionListener {
    /**
     * bitmap is the image the face coordinates refer to. It is dereferenced with !! in the
     * color-flash branch, so it must be non-null whenever that branch samples a crop.
     * detectedCount is the number of faces found in the frame.
     */
    override fun onFaceDetected(
        face: Face?,
        bitmap: Bitmap?,
        detectedCount: Int
    ) {
        // 人脸未检测到
        if (face == null) {
            // In strict mode every missed frame counts. Otherwise a miss only counts once
            // firstFaceTime is set, which happens on the first frame that has a face.
            if (state.builder.stopVerifyNoFaceRealTime) {
                state.noFaceCount++
            } else {
                if (state.firstFaceTime > 0) {
                    state.noFaceCount++
                }
            }
            // These state changes sit inside callback?.apply, so with no callback neither halted
            // nor processing is touched on a missed face.
            state.callback?.apply {
                // The first counted miss reports -3 and releases processing. From the second on,
                // halted is set and -7 is reported. noFaceCount is not reset here.
                if (state.noFaceCount > 1) {
                    state.halted = true
                    onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.NO_FACE_REPEATEDLY)
                } else {
                    state.processing = false
                    onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.ACTION_NO_FACE)
                }
            }
            return
        }
        // The same bounds feed the size tips, the silent liveness box and the color-flash crop,
        // all in the coordinates of the frame.
        val bounds = face.boundingBox
        val faceWidth = bounds.width()
        // A face wider than the shorter side of frameBitmap counts as too large. For example, a
        // 720x1280 frame has minDim 720; with faceSizeMargin 30, a 160 px face is too small (160 <
        // 180) and a 400 px face fits.
        val minDim = Math.min(frameBitmap.width, frameBitmap.height)
        // 根据人脸大小给出提示，每秒最多一次
        if (faceWidth < 150 + state.faceSizeMargin) {
            // All three size tips share lastSizeTipTime, so together they send at most one tip
            // per second.
            if (System.currentTimeMillis() - state.lastSizeTipTime > 999) {
                state.callback?.onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.FACE_TOO_SMALL)
                state.lastSizeTipTime = System.currentTimeMillis()
            }
        } else {
            if (faceWidth > minDim) {
                if (System.currentTimeMillis() - state.lastSizeTipTime > 999) {
                    state.callback?.onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.FACE_TOO_LARGE)
                    state.lastSizeTipTime = System.currentTimeMillis()
                }
            } else {
                if (System.currentTimeMillis() - state.lastSizeTipTime > 999) {
                    state.callback?.onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.FACE_SIZE_FIT)
                    state.lastSizeTipTime = System.currentTimeMillis()
                }
            }
        }
        // 多张人脸
        if (detectedCount > 1) {
            // Unlike the size tips, this tip has no rate limit and goes out on every frame with
            // more than one face. Processing then goes on with the face that was passed in.
            state.callback?.onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.FACE_TOO_MANY)
        }

        // Set only on the first frame with a face and never reset here. The 444 ms warm-up, the
        // motion timeout and the 555 ms similarity window in onFaceAligned are all measured from
        // it.
        if (state.firstFaceTime == 0L) {
            state.firstFaceTime = System.currentTimeMillis()
        }
        // Counts only frames with a face and drives the frame cadence below. With frameSkipOffset
        // 0, IR runs on frames 4, 8, 12… and silent liveness on frames 2, 4, 6….
        state.detectedFrameCount++
        if (System.currentTimeMillis() - state.firstFaceTime > 444) {
            // 红外活体检测
            if (state.livenessType == FaceLivenessType.IR_MOTION ||
                state.livenessType == FaceLivenessType.IR
            ) {
                // IR runs on every (frameSkipOffset + 4)th frame. A silentLivenessScore of exactly
                // 0.123f makes it run on every frame instead.
                if (state.detectedFrameCount % (state.frameSkipOffset + 4) == 0L || state.silentLivenessScore == 0.123f) {
                    // With IR or IR_MOTION but no IR image, only a tip is sent and the IR check is
                    // skipped for this frame.
                    if (irBitmap == null) {
                        state.callback?.onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.IR_IMAGE_NULL)
                    } else {
                        // The IR frame goes through the processor with a new
                        // FaceVerifyDetectListener bound to the same state, so its results are
                        // handled there, not in this analyzer.
                        state.processor.detect(false, irBitmap, FaceVerifyDetectListener(state))
                    }
                }
            }
            // 静默活体检测
            if (FaceLivenessType.NONE != state.livenessType) {
                // Silent liveness runs on every (frameSkipOffset + 2)th frame, with the same 0.123f
                // override.
                if (state.detectedFrameCount % (state.frameSkipOffset + 2) == 0L || state.silentLivenessScore == 0.123f) {
                    val silentRect = SilentFaceBox(
                        bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(),
                        bounds.bottom.toFloat(),
                        0f
                    )
                    // The whole frame is converted to NV21, and the face region is passed
                    // separately as silentRect.
                    val nv21 = LibYuv.bitmapToNv21(frameBitmap, frameBitmap.width, frameBitmap.height)
                    // The score is rounded to three decimals. For example, a raw 0.86749 becomes
                    // 867.49, rounds to 867 and is stored as 0.867. The color-flash and
                    // livenessOnly paths read this stored value later.
                    state.silentLivenessScore = Math.round(
                        state.silentLiveEngine.detectLiveWithVoting(
                            nv21, frameBitmap.width, frameBitmap.height,
                            0, silentRect
                        ) * 1000
                    ) / 1000f
                }
            }
        }
        // && binds tighter than ||. This is true for non-motion types, or once every motion action
        // is done (doneActionCount >= actionCount); otherwise the motion branch runs.
        if (state.livenessType != FaceLivenessType.IR_MOTION &&
            state.livenessType != FaceLivenessType.MOTION &&
            state.livenessType != FaceLivenessType.COLOR_FLASH_MOTION ||
            state.doneActionCount >= state.actionCount
        ) {
            // This returns unless a color-flash type is active and colorFlashScore is still -1, meaning
            // the flash sequence is not scored yet.
            if (state.colorFlashScore != -1f || state.livenessType != FaceLivenessType.COLOR_FLASH_MOTION &&
                state.livenessType != FaceLivenessType.COLOR_FLASH
            ) {
                // Every non-flash type ends here once the warm-up steps are done. So does a motion
                // type whose actions are all finished, and so does a flash type after scoring.
                // Each of these frames resets the overlay to white.
                state.callback?.onColorFlash(Color.WHITE)
                return
            }
            // 炫彩活体检测
            val l = bounds.left.coerceAtLeast(0)
            val t = bounds.top.coerceAtLeast(0)
            val faceBitmap = Bitmap.createBitmap(
                bitmap!!, l, t,
                bounds.right.coerceAtMost(bitmap.width) - l,
                bounds.bottom.coerceAtMost(bitmap.height) - t
            )
            // The margin set here also raises the too-small threshold at the top of this method on
            // later frames. For example, margin 40 makes it 190 px.
            val lightLevel = state.lightLevels.trimmedMean()
            // faceSizeMargin comes from light level: above 555 gives 40, otherwise 15% of it (e.g. 200
            // -> 30), and 0 or less gives 1.
            if (lightLevel > 555) {
                state.faceSizeMargin = 40
            } else if (lightLevel > 0) {
                state.faceSizeMargin = (lightLevel * 0.15).toInt()
            } else {
                state.faceSizeMargin = 1
            }
            // While colorCheckEnabled, the face must be at least faceSizeMargin + 260 px wide (290 at
            // faceSizeMargin 30). Once it passes, the flag is cleared and this gate is skipped from
            // then on.
            if (state.colorCheckEnabled && faceWidth < state.faceSizeMargin + 260) {
                state.processing = false
                state.callback?.onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.COLOR_FLASH_NEED_CLOSER_CAMERA)
                return
            } else {
                state.colorCheckEnabled = false
            }
            // colorFlashStartTime is set only once, on the first frame that clears the distance
            // gate. It anchors the sampling schedule below. The local "type_lock" broadcast here
            // is paired with the "type_unlock" broadcast sent when sampling ends.
            if (state.colorFlashStartTime == 0L) {
                state.callback?.onProcessTips(VerifyStatus.ALIVE_DETECT_TYPE_ENUM.COLOR_FLASH_START)
                val intent =
                    Intent("com.myapp.action.APP_STATUS_CHANGE").putExtra(
                        "extra_status_type", "type_lock"
                    )
                LocalBroadcastManager.getInstance(state.context).sendBroadcast(intent)
                state.colorFlashStartTime = System.currentTimeMillis()
            }
            val colorList = state.colorList
            // Each sample is inserted at position flashIndex, so sample i belongs to colorList[i].
            val pointList = state.colorSamples as MutableList<Point3D>
            // Reached on the first frame after the last sample is taken. Scoring happens exactly
            // once, because the score it stores stops later frames from entering this branch.
            if (state.flashIndex >= colorList.size) {
                val intent =
                    Intent("com.myapp.action.APP_STATUS_CHANGE").putExtra(
                        "extra_status_type", "type_unlock"
                    )
                LocalBroadcastManager.getInstance(state.context).sendBroadcast(intent)
                // 重置颜色
                state.callback?.onColorFlash(Color.WHITE)

                // These hold each channel's maximum over the samples, plus the last positions of
                // black, red and green in colorList. A color that does not appear keeps index 0.
                var maxR = 0.0
                var maxG = 0.0
                var maxB = 0.0

                var blackIndex = 0
                var redIndex = 0
                var greenIndex = 0
                Log.e("ColorLivenessPro", "\n ---------------------------------------------")
                // Starts at 1, so the sample at index 0 never counts toward the maxima or the
                // color positions.
                for (i in 1 until pointList.size) {
                    val stats = pointList[i]
                    if (stats.x > maxR) maxR = stats.x
                    if (stats.y > maxG) maxG = stats.y
                    if (stats.z > maxB) maxB = stats.z
                    when (colorList[i]) {
                        Color.BLACK -> blackIndex = i
                        Color.RED -> redIndex = i
                        Color.GREEN -> greenIndex = i
                    }
                }
                // A red, green or blue sample is a mismatch when its matching channel sits more
                // than 0.1 below that channel's highest value across all samples. For example,
                // with maxR 120.4, a red sample at R 120.35 passes and one at 118 fails. Any other
                // color never counts.
                var mismatchCount = 0
                // pointList receives one sample per flashIndex value before flashIndex reaches
                // colorList.size, so every index read here has been filled.
                for (i in 1 until colorList.size) {
                    var isError = false
                    val valR = pointList[i].x
                    val valG = pointList[i].y
                    val valB = pointList[i].z
                    if (colorList[i] == Color.RED) {
                        if (valR < maxR - 0.1) isError = true
                    } else if (colorList[i] == Color.GREEN) {
                        if (valG < maxG - 0.1) isError = true
                    } else if (colorList[i] == Color.BLUE) {
                        if (valB < maxB - 0.1) isError = true
                    }
                    if (isError) mismatchCount++
                }
                var score: Float

                if (mismatchCount > 0) {
                    // A single mismatch fixes the score at 0.01, which can never pass the 0.75
                    // check below.
                    score = 0.01f
                } else {
                    val blackStats = pointList[blackIndex]

                    val redStats = pointList[redIndex]
                    val greenStats = pointList[greenIndex]

                    // The black sample is the baseline. It is clamped to at least 1 so the
                    // division cannot be by zero.
                    val baseR = max(1.0, blackStats.x)
                    val baseG = max(1.0, blackStats.y)

                    val deltaR = redStats.x - baseR
                    val deltaG = greenStats.y - baseG

                    // Worked example: black R 40 and red R 52 give gainR 0.3; black G 50 and green
                    // G 55 give gainG 0.1. The average is 0.2, which is at least 0.03, so the
                    // score becomes 0.995.
                    val gainR = deltaR / baseR
                    val gainG = deltaG / baseG
                    val relativeGain = (gainR + gainG) / 2.0

                    // A gain under 3% gives visualScore 0.75, which does not pass; otherwise it is 0.995.
                    val behaviorScore = if (relativeGain < 0.03f) 0f else 0.98f

                    val visualScore = 0.75f + (behaviorScore * 0.25f)

                    score = min(1.0f, max(0.0f, visualScore))
                }
                // After this the score is no longer -1. The flash branch is skipped from now on,
                // and onFaceAligned moves from similarity-only checks to the liveness decision.
                state.colorFlashScore = score
                // Passing needs a flash score above 0.75 and a silent score above 0.85. Otherwise
                // halted is set and tip 24 or 23 is chosen by light level.
                if (score > 0.75f && state.silentLivenessScore > 0.85) {
                    state.callback?.onProcessTips(VerifyStatus.ALIVE_DETECT_TYPE_ENUM.COLOR_FLASH_LIVE_SUCCESS)
                } else {
                    state.halted = true
                    if (state.lightLevels.trimmedMean() > 555) {
                        state.callback?.onProcessTips(VerifyStatus.ALIVE_DETECT_TYPE_ENUM.COLOR_FLASH_LIGHT_HIGH)
                    } else {
                        state.callback?.onProcessTips(VerifyStatus.ALIVE_DETECT_TYPE_ENUM.COLOR_FLASH_LIVE_FAILED)
                    }
                }
                return
            }
            // Sample k is taken on the first frame after k*1000 + 700 ms from the start: sample 0
            // after 700 ms, sample 1 after 1700 ms, and so on. At most one sample is taken per
            // frame, so slow frames delay samples but never skip one.
            if (System.currentTimeMillis() - state.colorFlashStartTime > state.flashIndex * 1000L + 700) {
                val stats = getRgbStat(faceBitmap)
                pointList.add(state.flashIndex, stats)
                state.flashIndex++
                if (state.flashIndex < colorList.size) {
                    // Only colors from index 1 on are shown here. The color at index 0 is sent
                    // when motion succeeds, further down in this method.
                    state.callback?.onColorFlash(colorList[state.flashIndex])
                }
            }
        } else {
            // 进度汇报
            val step = (System.currentTimeMillis() - state.firstFaceTime) / state.motionTimeoutMs
            // stopped latches so the timeout tips go out once. -2 and 21 are skipped when
            // halted was already set.
            if (step > 0.99 && !state.stopped) {
                state.stopped = true
                // 超时处理
                state.callback?.onTimeCountDown(1f)
                if (!state.halted) {
                    state.callback?.onProcessTips(VerifyStatus.VERIFY_DETECT_TIPS_ENUM.ACTION_TIME_OUT)
                    state.callback?.onProcessTips(VerifyStatus.ALIVE_DETECT_TYPE_ENUM.MOTION_LIVE_TIMEOUT)
                }
            } else {
                state.callback?.onTimeCountDown(step.toFloat())
            }
            // doneActionCount indexes selectedActions, with one motion action per slot.
            if (state.doneActionCount <= state.actionCount - 1) {
                // running keeps this block from being entered again until it finishes. It is
                // cleared just before the return at the end.
                if (!state.running) {

                    state.running = true
                    // Action codes 1 to 5 pick the check below. Any other code leaves detected
                    // false, so that action never completes.
                    val currentAction = state.selectedActions[state.doneActionCount]
                    // 动作历史数据
                    val history = state.motionSequence
                    if (state.devicePerformance == 0) {
                        // LivenessModeHolder.mode is a shared holder. Here it is only forced to
                        // FAST; other devicePerformance values leave it as it already is.
                        LivenessModeHolder.mode = MotionLivenessMode.FAST
                    }
                    var detected = false

                    when (currentAction) {
                        // The gap is measured in pixels as the y of the middle point of the lower
                        // lip's top edge minus the y of the middle point of the upper lip's bottom
                        // edge. When either contour is missing, the frame is still recorded with
                        // the -1.11 marker.
                        1 -> {
                            // 张嘴：上唇下沿与下唇上沿中点的距离
                            var thisRoundVal = -1.11f
                            var upperLip: FaceContour? = null
                            var lowerLip: FaceContour? = null
                            for (contour in face.allContours) {
                                if (contour.faceContourType == FaceContour.UPPER_LIP_BOTTOM) {
                                    upperLip = contour
                                }
                                if (contour.faceContourType == FaceContour.LOWER_LIP_TOP) {
                                    lowerLip = contour
                                }
                            }
                            if (upperLip != null && lowerLip != null) {
                                val upperY = upperLip.points[upperLip.points.size / 2].y
                                thisRoundVal = lowerLip.points[lowerLip.points.size / 2].y - upperY
                            }
                            history.add(ActionRecord(1, thisRoundVal))
                            var maxBigVal = 0f
                            var minSmallVal = 0f

                            var closedFrames = 0
                            var openFrames = 0

                            for (action in history) {
                                val currentValue = action.value

                                // 跳过未取到嘴唇轮廓时的默认值
                                if (currentValue == -1.11f) continue

                                // --- 动态边界追踪 ---
                                if (currentValue > maxBigVal || maxBigVal == 0f) maxBigVal = currentValue
                                // 0f marks the bounds as unset, so the first real value sets both
                                // of them.
                                if (currentValue < minSmallVal || minSmallVal == 0f) minSmallVal = currentValue

                                // --- 分流统计 ---
                                if (action.actionType == 1) {
                                    if (action.value < 5f) {
                                        closedFrames++
                                        continue
                                    }
                                    if (action.value > 12f) {
                                        openFrames++
                                    }
                                }
                            }
                            // A spread over 5 px across the history counts as one extra closed
                            // frame and one extra open frame. For example, gaps 3 and 9 give
                            // closed 2 and open 1, which passes both modes. Gaps 3 and 8 give
                            // closed 1 and open 0 with a spread of exactly 5, which fails.
                            if (maxBigVal - minSmallVal > 5f) {
                                closedFrames++
                                openFrames++
                            }
                            // 根据锁定的档位逻辑，最终判定
                            detected = if (LivenessModeHolder.mode == MotionLivenessMode.FAST) {
                                openFrames > 0 && closedFrames > 0
                            } else {
                                openFrames > 1 && closedFrames > 0 || openFrames > 0 && closedFrames > 1
                            }
                        }

                        2 -> {
                            // Frames without a smiling probability add nothing, so they neither
                            // help nor reset the count.
                            if (face.smilingProbability != null) {
                                history.add(
                                    ActionRecord(
                                        2,
                                        face.smilingProbability
                                    )
                                )
                            }
                            // 笑
                            var maxBigVal = 0f
                            var minSmallVal = 0f

                            var smileFrames = 0
                            var noSmileFrames = 0

                            val smileThreshold =
                                if (LivenessModeHolder.mode == MotionLivenessMode.FAST) 0.7f else 0.8f

                            for (action in history) {
                                if (action.actionType != 2) continue
                                val currentValue = action.value

                                // --- 1. 动态记录当前最大最小值 (用于算差值) ---
                                if (currentValue > maxBigVal || maxBigVal == 0f) maxBigVal =
                                    currentValue
                                if (currentValue < minSmallVal || minSmallVal == 0f) minSmallVal =
                                    currentValue

                                // --- 2. 分流统计：笑与未笑的帧数 ---
                                if (currentValue > smileThreshold) {
                                    smileFrames++
                                    continue
                                }
                                if (currentValue < 0.12f) {
                                    noSmileFrames++
                                }
                            }
                            // The FAST-only rule needs one smiling frame and a spread over 0.12.
                            // The rules below apply in both modes. For example, probabilities 0.05
                            // and 0.85 give one smile and one no-smile frame, which passes.
                            detected = LivenessModeHolder.mode == MotionLivenessMode.FAST
                                    && smileFrames > 0 && (maxBigVal - minSmallVal > 0.12)

                            if ((smileFrames > 1 && maxBigVal - minSmallVal > 0.15 || smileFrames > 0 && noSmileFrames > 0)
                                || maxBigVal - minSmallVal > 0.22
                            ) {
                                detected = true
                            }
                        }

                        3 -> {
                            if (face.rightEyeOpenProbability != null) {
                                // Both eyes are recorded only while yaw and pitch are under 12
                                // degrees. Any frame outside that range empties the history, so
                                // the blink must happen while facing the camera.
                                if (abs(face.headEulerAngleY) < 12 && abs(face.headEulerAngleX) < 12) {
                                    history.add(
                                        ActionRecord(
                                            3,
                                            face.rightEyeOpenProbability
                                        )
                                    )
                                    // Each frame adds two records, one per eye, so a single frame
                                    // with both eyes at 0.1 already makes closedFrames 2.
                                    history.add(ActionRecord(3, face.leftEyeOpenProbability))
                                } else {
                                    history.clear()
                                }
                            }
                            // 1. 开眼阈值：极速档 0.75，其他档 0.88
                            val safeOpenThreshold: Float =
                                if (LivenessModeHolder.mode == MotionLivenessMode.FAST) {
                                    0.75f
                                } else {
                                    0.88f
                                }
                            var maxBigVal = 0f
                            var minSmallVal = 0f
                            var closedFrames = 0
                            var openFrames = 0
                            for (action in history) {
                                if (action.actionType != 3) continue
                                val currentValue = action.value

                                // --- 1. 动态记录当前最大最小值 (用于算差值) ---
                                if (currentValue > maxBigVal || maxBigVal == 0f) maxBigVal =
                                    currentValue
                                if (currentValue < minSmallVal || minSmallVal == 0f) minSmallVal =
                                    currentValue

                                // --- 2. 分流统计：睁眼与闭眼的帧数 ---
                                if (currentValue > safeOpenThreshold) {
                                    openFrames++
                                } else if (currentValue < 0.2) {
                                    // 闭眼
                                    closedFrames++
                                }
                            }
                            // 3. 根据设备档位切换判定逻辑
                            detected = if (LivenessModeHolder.mode == MotionLivenessMode.FAST) {
                                closedFrames > 0 && openFrames > 1
                            } else {
                                closedFrames > 1 && openFrames > 1
                            }
                            // A spread over 0.65 passes on its own. For example, records of 0.9
                            // and 0.2 (a spread of 0.7) pass even when the open and closed counts
                            // fall short.
                            if (maxBigVal - minSmallVal > 0.65f) {
                                detected = true
                            }
                        }

                        4 -> {
                            // Any frame with yaw from -2 to 2 empties the history, so the counts
                            // build only over consecutive off-center frames.
                            if (face.headEulerAngleY < -2 || face.headEulerAngleY > 2) {
                                // 记录左右转头角度
                                history.add(
                                    ActionRecord(
                                        4,
                                        face.headEulerAngleY
                                    )
                                )
                            } else {
                                history.clear()
                            }
                            var minValue = 0f
                            var maxValue = 0f
                            var hardLowCount = 0
                            var hardHighCount = 0
                            var softLowCount = 0
                            var softHighCount = 0

                            // 根据已锁定档位选择阈值
                            val hardLowLimit: Float
                            val hardHighLimit: Float
                            val softLowLimit: Float
                            val softHighLimit: Float

                            if (LivenessModeHolder.mode == MotionLivenessMode.FAST) {
                                hardLowLimit = -10f
                                hardHighLimit = 10f
                                softLowLimit = -6f
                                softHighLimit = 6f
                            } else {
                                hardLowLimit = -11f
                                hardHighLimit = 11f
                                softLowLimit = -8f
                                softHighLimit = 8f
                            }
                            for (action in history) {
                                if (action.actionType != 4) continue
                                val currentValue = action.value
                                // Hard and soft counts are kept separately, so a value past a hard
                                // limit also counts as soft on the same side. For example, in FAST
                                // mode -12 adds to both hardLowCount and softLowCount.
                                if (currentValue < hardLowLimit) {
                                    hardLowCount++
                                } else if (currentValue > hardHighLimit) {
                                    hardHighCount++
                                }
                                if (currentValue < softLowLimit) {
                                    softLowCount++
                                } else if (currentValue > softHighLimit) {
                                    softHighCount++
                                }
                                if (currentValue > maxValue || maxValue == 0f) maxValue = currentValue
                                if (currentValue < minValue || minValue == 0f) minValue = currentValue
                            }
                            // Worked FAST example: yaws of -12 and 11 give one hard count on each
                            // side and pass. Yaws of 9 and -10 make a spread of 19, which is over
                            // 18 and also passes.
                            if (softLowCount > 1 && softHighCount > 1 || hardHighCount > 0 && hardLowCount > 0
                                || softLowCount > 1 && hardHighCount > 0 || hardLowCount > 0 && softHighCount > 1
                                || maxValue - minValue > 18f
                            ) {
                                detected = true
                            }
                        }

                        5 -> {
                            // Pitch is kept only outside the band from -1 to 2.5. Any frame inside
                            // it empties the history.
                            if (face.headEulerAngleX < -1 || face.headEulerAngleX > 2.5) {
                                // 记录抬头低头角度
                                history.add(
                                    ActionRecord(
                                        5,
                                        face.headEulerAngleX
                                    )
                                )
                            } else {
                                history.clear()
                            }
                            var minValue = 0f
                            var maxValue = 0f
                            var hardHighCount = 0
                            var hardLowCount = 0
                            var softHighCount = 0
                            var softLowCount = 0

                            // 根据已锁定档位选择阈值
                            val hardLowLimit: Float
                            val hardHighLimit: Float
                            val softLowLimit: Float
                            val softHighLimit: Float

                            if (LivenessModeHolder.mode == MotionLivenessMode.FAST) {
                                hardLowLimit = -7f
                                hardHighLimit = 9f
                                softLowLimit = -4f
                                softHighLimit = 6f
                            } else {
                                hardLowLimit = -9f
                                hardHighLimit = 11f
                                softLowLimit = -6f
                                softHighLimit = 8f
                            }
                            for (action in history) {
                                if (action.actionType != 5) continue
                                val currentValue = action.value
                                // This else-if chain puts each value into exactly one bucket, and
                                // the hard buckets come first. So unlike the turn check, a hard
                                // value is not also counted as soft.
                                if (currentValue > hardHighLimit) {
                                    hardHighCount++
                                } else if (currentValue < hardLowLimit) {
                                    hardLowCount++
                                } else if (currentValue > softHighLimit) {
                                    softHighCount++
                                } else if (currentValue < softLowLimit) {
                                    softLowCount++
                                }
                                if (currentValue > maxValue || maxValue == 0f) maxValue = currentValue
                                if (currentValue < minValue || minValue == 0f) minValue = currentValue
                            }
                            var rangeLimit = 11
                            if (LivenessModeHolder.mode == MotionLivenessMode.FAST) {
                                rangeLimit = 10
                                // FAST also passes on one soft reading each way. For example,
                                // pitches 7 and -5 give softHigh 1 and softLow 1. FAST's spread
                                // limit is 10 instead of 11.
                                detected = softHighCount > 0 && softLowCount > 0
                            }
                            if (hardHighCount > 0 && hardLowCount > 0 || softHighCount > 0 && softLowCount > 1
                                || softHighCount > 1 && softLowCount > 0 || maxValue - minValue > rangeLimit
                                || hardHighCount > 0 && softLowCount > 1 || hardLowCount > 0 && softHighCount > 1
                            ) {
                                detected = true
                            }
                        }

                        else -> {}
                    }
                    // 提示动作
                    if (!state.actionTipShown) {
                        // The action code itself is sent as the tip, once per action. The flag is
                        // cleared when the action succeeds, so the next action's tip goes out.
                        state.callback?.onProcessTips(currentAction)
                        state.actionTipShown = true
                    }
                    if (detected) {
                        // 检测到了
                        history.clear()
                        // Moves to the next slot in selectedActions. The history was just cleared
                        // so the next action starts with no leftover values.
                        state.doneActionCount++
                        state.actionTipShown = false

                        // When every action is done and a callback exists, the device vibrates in
                        // the 100/200/100/200 ms pattern; -1 means the pattern plays once. This
                        // requires the VIBRATE permission.
                        if (state.doneActionCount > state.actionCount - 1) {
                            // 全部动作检测完成
                            if (state.callback != null) {
                                // 触发手机震动：传入的数组定义了交替的【停止时长】和【震动时长】（单位：毫秒）
                                val pattern = longArrayOf(100, 200, 100, 200)
                                (state.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                                    pattern,
                                    -1
                                )
                                // 时间进度设置1
                                state.callback?.onTimeCountDown(1f)
                                state.callback?.onProcessTips(VerifyStatus.ALIVE_DETECT_TYPE_ENUM.MOTION_LIVE_SUCCESS)
                                if (state.livenessType == FaceLivenessType.COLOR_FLASH_MOTION ||
                                    state.livenessType == FaceLivenessType.COLOR_FLASH
                                ) {
                                    // The first flash color is shown here. Because doneActionCount
                                    // now reaches actionCount, the next frame takes the flash
                                    // branch, which samples this color first.
                                    state.callback?.onColorFlash(state.colorList[0])
                                }
                            }
                        }
                    }
                    state.running = false
                    return
                }
            }
        }
    }

    // 统计人脸区域（左右各裁去 1/8）的平均 RGB、亮度和有效像素比例
    private fun getRgbStat(bitmap: Bitmap): Point3D {
        // One eighth of the width is cut from each side. For example, width 200 gives margin 25
        // and cropWidth 150. getPixels reads the crop with cropWidth as the row stride, so the
        // array is densely packed.
        val width = bitmap.width
        val height = bitmap.height
        val margin = width shr 3
        val cropWidth = width - (margin shl 1)
        if (cropWidth <= 0) {
            return Point3D(0.0, 0.0, 0.0, 0, 0f)
        }
        val size = cropWidth * height
        val pixels = try {
            IntArray(size).also { bitmap.getPixels(it, 0, cropWidth, margin, 0, cropWidth, height) }
        } catch (e: OutOfMemoryError) {
            Log.e("ColorLivenessPro", "OOM in getRgbStat")
            return Point3D(0.0, 0.0, 0.0, 0, 0f)
        }
        var sumR = 0L
        var sumG = 0L
        var sumB = 0L
        var sumLuma = 0L
        var validCount = 0
        var totalCount = 0
        // 每隔 4 个像素取样
        for (i in 0 until size step 4) {
            val pixel = pixels[i]
            totalCount++
            val r = pixel shr 16 and 0xff
            val g = pixel shr 8 and 0xff
            val b = pixel and 0xff
            // Integer per-mille luma with weights 0.299, 0.587 and 0.114. For example, pure red
            // 255 gives 76.
            val luma = (b * 114 + (g * 587 + r * 299)) / 1000
            val maxChannel = if (r > g) {
                if (r > b) r else b
            } else if (g > b) {
                g
            } else {
                b
            }
            // 忽略过暗的像素
            if (maxChannel >= 20 && maxChannel <= 255) {
                sumR += r.toLong()
                sumG += g.toLong()
                sumB += b.toLong()
                sumLuma += luma.toLong()
                validCount++
            }
        }
        if (validCount == 0) {
            // With no usable pixels, the sample becomes 1.0 in each channel, not 0.
            return Point3D(1.0, 1.0, 1.0, 1, 0f)
        }
        val count = validCount.toDouble()
        // The flash scoring reads x, y and z as the average R, G and B. The last two values are
        // the mean luma and the share of sampled pixels that were kept.
        return Point3D(
            sumR / count, sumG / count, sumB / count,
            (sumLuma / validCount).toInt(), validCount.toFloat() / totalCount
        )
    }

    override fun onFaceAligned(
        face: Face?,
        bitmap: Bitmap?
    ) {
        // A missing aligned bitmap frees processing and skips every similarity and liveness step
        // for this frame.
        if (bitmap == null) {
            state.processing = false
            return
        }
        // The full frame is stored, not the aligned crop. This frame is the one later passed to
        // onLivenessDetected.
        state.lastBitmap = frameBitmap
        // Same gate as in onFaceDetected: true for non-motion types, or once every motion action
        // is done.
        if (state.livenessType != FaceLivenessType.IR_MOTION &&
            state.livenessType != FaceLivenessType.MOTION &&
            state.livenessType != FaceLivenessType.COLOR_FLASH_MOTION ||
            state.doneActionCount >= state.actionCount
        ) {
            // True when no color flash is in use or the flash is already scored. Only then do
            // liveness decisions run after the similarity check.
            if (state.livenessType != FaceLivenessType.COLOR_FLASH_MOTION &&
                state.livenessType != FaceLivenessType.COLOR_FLASH ||
                state.colorFlashScore != -1f
            ) {
                // 比对相似度
                state.checkSimilarity(bitmap, 0)
                // This reads builder.livenessType, not state.livenessType. When it is NONE,
                // runLiveness is called on every aligned frame.
                if (state.builder.livenessType == FaceLivenessType.NONE) {
                    state.runLiveness()
                } else {
                    // The first pass starts the timeout clock. With livenessOnly, onLivenessDetected
                    // fires at most once, guarded by halted.
                    if (state.startTime == 0L) {
                        // Nothing but similarity runs before timeoutMs has passed since this first
                        // pass. After that, without livenessOnly, runLiveness is called on every
                        // aligned frame.
                        state.startTime = System.currentTimeMillis()
                    } else {
                        if (System.currentTimeMillis() - state.startTime > state.timeoutMs) {
                            if (state.builder.livenessOnly) {
                                if (!state.halted) {
                                    state.halted = true
                                    // The score sent is the last value stored by the silent check
                                    // in onFaceDetected.
                                    state.callback?.onLivenessDetected(state.silentLivenessScore, state.lastBitmap)
                                }
                            } else {
                                state.runLiveness()
                            }
                        }
                    }
                }
            } else {
                // While the flash sequence is still unscored, only similarity is checked.
                state.checkSimilarity(bitmap, 0)
            }
        } else {
            // 动作活体进行中，只在开始后的 555ms 内比对相似度
            if (System.currentTimeMillis() - state.firstFaceTime < 555) {
                state.checkSimilarity(bitmap, 333)
            }
        }
        // Every path that gets this far frees processing for the next frame.
        state.processing = false
    }

    /**
     * Frees processing so an error does not block later frames. A null message is logged as
     * "null".
     */
    override fun onError(message: String?) {
        state.processing = false
        Log.e("FaceAIDetector", message.toString())
    }
}
