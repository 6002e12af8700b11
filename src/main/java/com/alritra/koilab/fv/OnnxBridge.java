/*
 * Wraps one ONNX Runtime session that turns batches of state features and piece sequences into two
 * per-row predictions. The constructor builds a single-threaded CPU session from in-memory model
 * bytes. predictBatch checks every array length against the fixed dimensions, wraps the arrays as
 * tensors, runs the model and unpacks the two outputs into one flat array. All public methods are
 * synchronized on the instance, so close cannot release the session while a run or warm-up is in
 * progress, and any call after close fails.
 */
package com.alritra.koilab.fv;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.Map;

/** Thin ONNX Runtime bridge that owns one CPU session and one stable I/O contract. */
public final class OnnxBridge implements AutoCloseable {

    /**
     * Fixed input shape: each row has 191 state values and 63 sequence slots of 2 values each, and
     * callers must pad sequences to the full 63.
     */
    private static final int STATE_DIMENSION = 191;
    private static final int PIECE_DIMENSION = 2;
    private static final int MAX_SEQUENCE_LENGTH = 63;

    /** Session config entry that turns off the KleidiAI kernels. */
    private static final String DISABLE_KLEIDIAI_CONFIG_KEY = "mlas.disable_kleidiai";

    private final OrtEnvironment environment;

    /**
     * Set to null by close; predictBatch uses null to detect a closed bridge.
     */
    private OrtSession session;

    public OnnxBridge(byte[] modelBytes) throws OrtException {
        if (modelBytes == null || modelBytes.length == 0) {
            throw new IllegalArgumentException("modelBytes must not be empty");
        }

        environment = OrtEnvironment.getEnvironment();
        // The options are only needed while the session is created, so try-with-resources closes
        // them once createSession returns; one intra-op and one inter-op thread keeps each run on
        // a single thread.
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            options.setIntraOpNumThreads(1);
            options.setInterOpNumThreads(1);
            options.addConfigEntry(DISABLE_KLEIDIAI_CONFIG_KEY, "1");
            session = environment.createSession(modelBytes, options);
        }
    }

    /** Runs a single zero-filled batch through the model. */
    public synchronized void warmUp() throws OrtException {
        // One row of zeros with a reported sequence length of 1, which passes every check in
        // predictBatch.
        predictBatch(
            new float[STATE_DIMENSION],
            1,
            new float[MAX_SEQUENCE_LENGTH * PIECE_DIMENSION],
            MAX_SEQUENCE_LENGTH,
            new long[] {1L});
    }

    public synchronized float[] predictBatch(
        float[] stateFeatureBatch,
        int batchSize,
        float[] pieceSequenceBatch,
        int sequenceLength,
        long[] sequenceLengths) throws OrtException {
        if (session == null) {
            throw new IllegalStateException("OnnxBridge has been closed");
        }
        if (batchSize <= 0) {
            throw new IllegalArgumentException("batchSize must be positive");
        }
        // Only the full padded length is accepted; the real length of each row is passed
        // separately in sequenceLengths.
        if (sequenceLength != MAX_SEQUENCE_LENGTH) {
            throw new IllegalArgumentException("sequenceLength must be " + MAX_SEQUENCE_LENGTH);
        }
        // For example, batchSize 2 needs 382 state values and 2 * 63 * 2 = 252 piece values.
        if (stateFeatureBatch == null || stateFeatureBatch.length != batchSize * STATE_DIMENSION) {
            throw new IllegalArgumentException("stateFeatureBatch has an invalid length");
        }
        if (pieceSequenceBatch == null
            || pieceSequenceBatch.length != batchSize * sequenceLength * PIECE_DIMENSION) {
            throw new IllegalArgumentException("pieceSequenceBatch has an invalid length");
        }
        if (sequenceLengths == null || sequenceLengths.length != batchSize) {
            throw new IllegalArgumentException("sequenceLengths has an invalid length");
        }
        // Each row's real length must lie in 0..63; a value of 0 is allowed.
        for (long length : sequenceLengths) {
            if (length < 0L || length > sequenceLength) {
                throw new IllegalArgumentException("sequenceLengths contains an invalid value");
            }
        }

        try (OnnxTensor states = OnnxTensor.createTensor(
                    environment,
                    FloatBuffer.wrap(stateFeatureBatch),
                    new long[] {batchSize, STATE_DIMENSION});
                OnnxTensor pieces = OnnxTensor.createTensor(
                    environment,
                    FloatBuffer.wrap(pieceSequenceBatch),
                    new long[] {batchSize, sequenceLength, PIECE_DIMENSION});
                OnnxTensor lengths = OnnxTensor.createTensor(
                    environment,
                    LongBuffer.wrap(sequenceLengths),
                    new long[] {batchSize})) {
            // These keys must match the model's input names exactly, or the run fails.
            Map<String, OnnxTensor> inputs = new HashMap<>();
            inputs.put("state_features", states);
            inputs.put("piece_sequence", pieces);
            inputs.put("sequence_lengths", lengths);

            try (OrtSession.Result result = session.run(inputs)) {
                // Each output is read as a [batchSize][k] array, and only column 0 of each row is
                // used.
                float[][] remainingRaw =
                    (float[][]) result.get("remaining_time_log1p").get().getValue();
                float[][] adRewardRaw =
                    (float[][]) result.get("ad_reward_count").get().getValue();
                // Output layout is all remaining-time values first, then all ad-reward values: for
                // batchSize 2 it is [r0, r1, a0, a1].
                float[] output = new float[batchSize * 2];
                // The log1p prediction is clamped to [0, log1p(1800)] before being mapped back.
                double maxTrainingLogTarget = Math.log1p(1800.0);
                for (int row = 0; row < batchSize; row++) {
                    double trainingLogTarget =
                        Math.max(0.0, Math.min(maxTrainingLogTarget, remainingRaw[row][0]));
                    // Example: a raw value of -0.3 clamps to 0 and gives 0; a raw value of 8
                    // clamps to log1p(1800) ≈ 7.496 and gives 1800.
                    output[row] = (float) Math.expm1(trainingLogTarget);
                    // The ad-reward value is copied without clamping or transformation.
                    output[batchSize + row] = adRewardRaw[row][0];
                }
                return output;
            }
        }
    }

    /**
     * Safe to call more than once; after the first call, predictBatch and warmUp throw
     * IllegalStateException.
     */
    @Override
    public synchronized void close() throws OrtException {
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
