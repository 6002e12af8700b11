/*
 * Tests OnnxBridge's batch prediction against a tiny model whose heads have known formulas. The
 * predict helper lays out the rows flat, 191 state floats and 126 piece floats (63 pairs) per row,
 * putting each row's sum into a single slot so the model's sums equal the values given. The output
 * holds n times followed by n rewards. The tests cover warm-up and prediction, the clamping of the
 * time head, the size and length checks that throw IllegalArgumentException, and a closed bridge
 * that throws IllegalStateException while a second close is allowed.
 */
package com.alritra.koilab.fv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;

import org.junit.Test;

/**
 * Plain JUnit, no Robolectric: ONNX Runtime's native library binds to one class loader. The model is
 * tiny.onnx (see TinyModel): time head = sum of the row's state features, reward head = sum of the
 * row's pieces + its length.
 */
public class OnnxBridgeTest {
    /**
     * Lengths for a one-row batch.
     */
    private static final long[] ONE = {1L};

    static OnnxBridge bridge() throws Exception {
        // The model is read from the resource next to this class and handed to the bridge as
        // bytes; the stream is closed once read.
        try (InputStream model = OnnxBridgeTest.class.getResourceAsStream("tiny.onnx")) {
            return new OnnxBridge(model.readAllBytes());
        }
    }

    /** A batch whose rows have the given state sums, piece sums and lengths. */
    static float[] predict(OnnxBridge bridge, float[] stateSums, float[] pieceSums, long[] lengths) throws Exception {
        int n = lengths.length;
        // The other 190 slots of each row stay 0, so the row's state sum is the value written at
        // index 190.
        float[] states = new float[n * 191];
        float[] pieces = new float[n * 126];
        for (int row = 0; row < n; row++) {
            // One slot per row carries the whole sum, so the model sees exactly the given values.
            states[row * 191 + 190] = stateSums[row];
            pieces[row * 126 + 7] = pieceSums[row];
        }
        // 63 is the number of pairs per row, matching 126 = 63 × 2 floats.
        return bridge.predictBatch(states, n, pieces, 63, lengths);
    }

    @Test
    public void gamePredictsABatchFromTheModelFile() throws Exception {
        try (OnnxBridge bridge = bridge()) {
            bridge.warmUp();
            // Output layout: the times of rows 0 and 1, then their rewards.
            float[] out = predict(bridge, new float[] {1.5f, 2f}, new float[] {3f, 0.5f}, new long[] {3, 63});
            // expm1(1.5), expm1(2); then 3 + 3, 0.5 + 63
            assertArrayEquals(new float[] {3.4816890f, 6.3890561f, 6f, 63.5f}, out, 1e-5f);
        }
    }

    @Test
    public void timeHeadIsClampedToLog1p1800BeforeExpm1() throws Exception {
        try (OnnxBridge bridge = bridge()) {
            // 8 is above log1p(1800) ≈ 7.496, so the time becomes 1800; expm1(-0.5) ≈ -0.393 yet 0
            // is expected, so the time is also held at 0 from below.
            float[] out = predict(bridge, new float[] {8f, -0.5f}, new float[2], new long[] {0, 0});
            assertArrayEquals(new float[] {1800f, 0f, 0f, 0f}, out, 1e-3f);
        }
    }

    @Test
    public void rewardHeadComesAfterTheTimesUnclamped() throws Exception {
        try (OnnxBridge bridge = bridge()) {
            // The rewards are piece sum plus length: 2500 + 0, -4 + 1 = -3 and 0 + 0, with no
            // clamp and negatives kept.
            float[] out = predict(bridge, new float[3], new float[] {2500f, -4f, 0f}, new long[] {0, 1, 0});
            assertArrayEquals(new float[] {0f, 0f, 0f, 2500f, -3f, 0f}, out, 1e-3f);
        }
    }

    @Test
    public void wrongSizesAreRefused() throws Exception {
        try (OnnxBridge bridge = bridge()) {
            float[] state = new float[191];
            float[] pieces = new float[126];
            // An empty model is refused at construction.
            assertThrows(IllegalArgumentException.class, () -> new OnnxBridge(new byte[0]));
            // Each call breaks one rule: zero rows; 124 floats for 62 pairs; 190 state floats; 127
            // piece floats for 63 pairs; two lengths for one row.
            assertThrows(IllegalArgumentException.class, () -> bridge.predictBatch(state, 0, pieces, 63, ONE));
            assertThrows(IllegalArgumentException.class, () -> bridge.predictBatch(state, 1, new float[124], 62, ONE));
            assertThrows(IllegalArgumentException.class, () -> bridge.predictBatch(new float[190], 1, pieces, 63, ONE));
            assertThrows(IllegalArgumentException.class, () -> bridge.predictBatch(state, 1, new float[127], 63, ONE));
            assertThrows(IllegalArgumentException.class, () -> bridge.predictBatch(state, 1, pieces, 63, new long[2]));
        }
    }

    @Test
    public void lengthOutsideZeroTo63IsRefused() throws Exception {
        try (OnnxBridge bridge = bridge()) {
            float[] state = new float[191];
            float[] pieces = new float[126];
            // 64 and -1 lie just outside the allowed 0 to 63.
            assertThrows(IllegalArgumentException.class, () -> bridge.predictBatch(state, 1, pieces, 63, new long[] {64}));
            assertThrows(IllegalArgumentException.class, () -> bridge.predictBatch(state, 1, pieces, 63, new long[] {-1}));
        }
    }

    @Test
    public void closedBridgeRefusesAPrediction() throws Exception {
        OnnxBridge bridge = bridge();
        bridge.close();
        // A second close must not throw.
        bridge.close();
        assertThrows(IllegalStateException.class,
                () -> bridge.predictBatch(new float[191], 1, new float[126], 63, ONE));
    }
}
