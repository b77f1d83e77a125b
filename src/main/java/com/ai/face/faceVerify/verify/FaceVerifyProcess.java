/*
 * Holds the shared state of one face liveness and matching round, and the steps that set it up and
 * feed camera frames into detection. The constructor decodes the reference embedding. For any type
 * other than NONE it starts a silent liveness engine. It then fetches the face engine and calls
 * reset. reset rebuilds per-type state (color sequence, light sensor listener, random actions) and
 * returns counters, scores and flags to their start values. processFrame lets a frame through only
 * while stopped, halted and processing are all false, sets processing, and hands the RGB bitmap to
 * the aligner with a FaceLivenessAnalyzer built on this object. checkSimilarity raises
 * maxSimilarity from throttled embedding comparisons, and subclasses supply runLiveness.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ai.face.base.utils.performance.DevicePerformance;
import com.ai.face.core.engine.FaceAISDKEngine;
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType;
import com.ai.face.lib.R;
import com.silent.engine.SilentLiveEngine;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import app.face.core.ActionRecord;
import app.face.core.FaceAiLoader;
import app.face.core.FaceAligner;
import app.face.core.LightSensorMonitor;
import app.face.core.SearchEmbeddingJson;
import app.face.core.TrimmedMeanWindow;

/**
 * 人脸验活 ( 静默活体 / 动作活体 / 炫彩活体 / 红外活体 )
 */
public abstract class FaceVerifyProcess {

    /**
     * Raw list created with capacity 4 only for the two color flash types; it stays null for the
     * others.
     */
    public ArrayList colorSamples;
    public long firstFaceTime = 0;//首次检测到人脸的时间
    public final Context context;//上下文
    public FaceAISDKEngine engine;//人脸引擎
    public final FaceLivenessType livenessType;//人脸活体类型
    public long startTime = 0;//动作检测开始时间
    public final FaceProcessBuilder builder;//参数集合
    public final float[] referenceEmbedding;
    public final ProcessCallBack callback;//提示语气显示回调
    public FaceAligner processor;
    public LightSensorMonitor lightSensorMonitor;
    public boolean running = false;//是否准备就绪
    public int[] colorList;//炫彩颜色
    public long compareStartTime = 0;//开始比对的时间
    public boolean colorCheckEnabled = false;//是否需要进行炫彩判断
    public ArrayList<ActionRecord> motionSequence;//动作活体序列
    public TrimmedMeanWindow lightLevels;
    public boolean processing = false;//是否在执行
    public boolean halted = false;//是否停止处理后续帧
    public boolean stopped = false;//验活是否停止
    public int frameSkipOffset = 0;//抽帧间隔偏移（-1 / 0 / 1）
    public boolean actionTipShown = false;//当前动作的提示是否已发出
    public final int actionCount;//动作活体的动作数量（1 或 2）
    /**
     * Set by reset from the builder's seconds value times 1000, then raised by 1.4 on tier 0
     * devices, for example 10 s becomes 10000 and then 14000 ms.
     */
    public float motionTimeoutMs = 0;//超时毫秒
    public int faceSizeMargin = 0;//人脸最小宽度的余量
    public int doneActionCount = 0;//已完成的动作数
    public int noFaceCount = 0;//未检测到人脸的帧数
    public int timeoutMs = 1555;//动作提示超时毫秒
    public int devicePerformance = 1;//设备等级（0 旧机 1中机 2 高机）:
    public int flashIndex = 0;//当前炫彩颜色的序号
    /**
     * After selectActions this holds entries taken from builder.motionLivenessTypes, not indices;
     * with one action only slot 0 is written.
     */
    public final int[] selectedActions = new int[2];//随机选中的动作

    //静默活体相关
    public SilentLiveEngine silentLiveEngine;  //静默活体检测引擎
    /**
     * 0.123f is also the value reset restores before each round.
     */
    public float silentLivenessScore = 0.123f;       //投票后的静默活体分数
    public float maxSimilarity = 0f;           //最大相似度
    public float colorFlashScore = -1;               //炫彩活体分数
    public Bitmap referenceBitmap;     //最佳图像数据
    public long lastSimilarityTime = 0;          //上一次比较时间，每段时间内比较一次
    public long detectedFrameCount = 0;              //检测到人脸的帧数
    public Bitmap lastBitmap;
    public Bitmap holderBitmap;//NV21 / ImageProxy 转换后的帧
    public long colorFlashStartTime = 0;
    public long lastSizeTipTime = 0;


    public FaceVerifyProcess(FaceProcessBuilder builder) {
        this.builder = builder;
        this.context = builder.context;
        this.livenessType = builder.livenessType;
        this.actionCount = builder.livenessStepSize;
        this.callback = builder.processCallBack;
        // Decoded once here and reused by every checkSimilarity call.
        referenceEmbedding = SearchEmbeddingJson.decodeEmbedding(builder.faceFeature);
        //非 NONE 类型时初始化静默活体检测引擎
        if (livenessType != FaceLivenessType.NONE) {
            // Only non-NONE types get this engine, so it may be null, which is why reset checks it
            // before resetVoting.
            silentLiveEngine = new SilentLiveEngine(context.getAssets());
            silentLiveEngine.init();
        }
        // A failure here is only logged and construction continues with engine left null.
        try {
            engine = FaceAISDKEngine.Companion.getInstance(context);
        } catch (Exception e) {
            Log.e("FaceAI", "VerifyProcess init error:" + e.toString());
        }
        // reset runs last because it reads builder, callback and silentLiveEngine, which must
        // already be set.
        reset();
    }

    /**
     * 初始化参数
     */
    public final void reset() {
        // reset is both the initial setup and the restart of a round, so loader checks run again
        // on each call.
        FaceAiLoader.getInstance(context, false);
        FaceAiLoader.enforceRestrictions(context, builder);
        // A retried round replaces the light listener, so the previous one is stopped first.
        if (lightSensorMonitor != null) lightSensorMonitor.stop();
        switch (livenessType) {
            case COLOR_FLASH:
                // Capacity 4 matches the four entries returned by buildColorSequence.
                colorSamples = new ArrayList<>(4);
                colorList = buildColorSequence();
                //开始炫彩检测 光线检测的监听
                lightLevels = new TrimmedMeanWindow();
                // Each sensor reading goes into lightLevels, a trimmed-mean window that a later
                // color step can read.
                lightSensorMonitor = new LightSensorMonitor(context, value -> lightLevels.add(value));
                lightSensorMonitor.start();
                break;
            case COLOR_FLASH_MOTION:
                colorSamples = new ArrayList<>(4);
                motionSequence = new ArrayList<>();
                // Combined mode also draws random actions, like plain MOTION.
                selectActions();
                //活体炫彩+动作
                lightLevels = new TrimmedMeanWindow();
                colorList = buildColorSequence();
                lightSensorMonitor = new LightSensorMonitor(context, value -> lightLevels.add(value));
                lightSensorMonitor.start();
                break;
            case MOTION:
            case IR_MOTION:
                motionSequence = new ArrayList<>();
                selectActions();
                break;
            default:
                break;
        }
        this.devicePerformance = DevicePerformance.INSTANCE.getDevicePerformance(builder.context);
        motionTimeoutMs = builder.motionLivenessTimeOut * 1000;
        // Only tier 0 devices get the longer motion timeout; tiers 1 and 2 keep the builder value.
        if (devicePerformance == 0) {
            motionTimeoutMs *= 1.4f;
        }
        // No default branch: a tier outside 0..2 keeps the previous frameSkipOffset and timeoutMs.
        switch (devicePerformance) {
            case 0:
                frameSkipOffset = -1;
                timeoutMs = 2000;
                break;
            case 1:
                frameSkipOffset = 0;
                timeoutMs = 1555;
                break;
            case 2:
                frameSkipOffset = 1;
                timeoutMs = 1111;
                break;
        }
        silentLivenessScore = 0.123f;
        if (silentLiveEngine != null) {
            silentLiveEngine.resetVoting();
        }
        this.halted = false;
        this.stopped = false;
        // Turned on for every liveness type, not only the color ones.
        this.colorCheckEnabled = true;
        this.flashIndex = 0;
        this.colorFlashScore = -1;
        this.maxSimilarity = 0f;
        // Sends the same -1 that leads every color sequence, before any flash starts.
        callback.onColorFlash(-1);

        colorFlashStartTime = 0;
        this.doneActionCount = 0;
        this.compareStartTime = 0;
        this.startTime = 0;
        this.firstFaceTime = 0;
        this.noFaceCount = 0;
        this.processing = false;
        this.actionTipShown = false;
        // The aligner is fetched again on each reset rather than kept from the constructor.
        this.processor = FaceAligner.getInstance(1);
    }

    //执行具体活体检测逻辑的虚方法
    public abstract void runLiveness();

    /**
     * 构建颜色序列
     */
    public static int[] buildColorSequence() {
        // Produces a 4-entry array: -1 at index 0, then red, green and blue in shuffled order, for
        // example [-1, BLUE, RED, GREEN].
        ArrayList<Integer> colorList = new ArrayList<>();
        colorList.add(Color.RED);
        colorList.add(Color.GREEN);
        colorList.add(Color.BLUE);
        Collections.shuffle(colorList);
        int[] colors = new int[4];
        colors[0] = -1;
        int i = 0;
        while (i < colorList.size()) {
            colors[i + 1] = colorList.get(i);
            i++;
        }
        return colors;
    }

    /**
     * 随机选择动作列表中的动作
     */
    public final void selectActions() {
        final int[] motionLivenessTypes = builder.motionLivenessTypes;
        final Random secureRandom = new SecureRandom();
        //单动作
        if (actionCount == 1) {
            // Draws a random index, then the next line swaps it for the action value at that
            // index; an empty motionLivenessTypes makes nextInt throw.
            selectedActions[0] = secureRandom.nextInt(motionLivenessTypes.length);
            selectedActions[0] = motionLivenessTypes[selectedActions[0]];
            //双动作
        } else {
            selectedActions[0] = secureRandom.nextInt(motionLivenessTypes.length);
            selectedActions[1] = secureRandom.nextInt(motionLivenessTypes.length);
            // A repeated index is bumped to the next one with wraparound, for example with length
            // 3 and both draws 2, the second becomes 0.
            if (selectedActions[0] == selectedActions[1]) {
                selectedActions[1] = (selectedActions[1] + 1) % motionLivenessTypes.length;
            }
            // After this, selectedActions holds action values, not indices.
            selectedActions[0] = motionLivenessTypes[selectedActions[0]];
            selectedActions[1] = motionLivenessTypes[selectedActions[1]];
        }
    }

    /**
     * 对相机输出的数据帧进行人脸识别与活体检测(每一帧图片都会执行此检测)
     *
     * @param irBitmap    IR Bitmap
     * @param colorBitmap   RGB Bitmap
     */
    public final void processFrame(Bitmap irBitmap, Bitmap colorBitmap) {
        // Frames arriving while a previous one is still in flight, or after a halt or stop, are
        // dropped without work.
        if (stopped || halted || processing) return;
        processing = true;
        // processing is cleared so the next frame is tried again; the toast is posted through the
        // main looper because Toast must be shown on a thread with a Looper.
        if (colorBitmap == null) {
            processing = false;
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(context, R.string.input_camera_data_error, Toast.LENGTH_SHORT).show();
            });
            return;
        }
        if (noFaceCount > 1) return;
        // The analyzer receives this process plus both bitmaps, so detection results can update
        // the shared state above.
        processor.detect(false, colorBitmap, new FaceLivenessAnalyzer(this, colorBitmap, irBitmap));
    }


    /**
     * 对相机传过来的每一帧图片进行比对处理
     *
     * @param bitmap 裁切过后的人脸Bitmap
     * @param minIntervalMillis 两次比对之间的最小间隔毫秒
     */
    public final void checkSimilarity(Bitmap bitmap, int minIntervalMillis) {
        // In liveness-only mode no comparison runs and maxSimilarity stays at 0.
        if (builder.livenessOnly) return;
        //最大相似度越大，表示与登录图片越接近且相似度越大
        if (maxSimilarity < 0.912 && System.currentTimeMillis() - lastSimilarityTime > minIntervalMillis) {
            lastSimilarityTime = System.currentTimeMillis();
            float similarity = engine.evaluateSimilarityByEmbedding(
                    referenceEmbedding,
                    engine.croppedBitmap2Embedding(bitmap)
            );
            //记录最大相似度
            if (similarity > maxSimilarity) {
                // maxSimilarity only grows within a round, and reset sets it back to 0.
                maxSimilarity = similarity;
            }
        }
    }

}
