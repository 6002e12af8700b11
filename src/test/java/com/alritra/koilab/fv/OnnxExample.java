package com.alritra.koilab.fv;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the game's part with the ONNX bridge (see README, "The ONNX bridge"): creates it from a model
 * file, warms it up, predicts the rows of an inputs file in one batch, prints the output and closes
 * the bridge. Arguments: the model file, the inputs file. An inputs line is one row,
 * {@code state features ; piece sequence (63 pairs, flat) ; length}; values left out are 0 and
 * lines starting with # are skipped.
 */
public final class OnnxExample {
    public static void main(String[] args) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split(";"));
            }
        }
        int n = rows.size();
        float[] states = new float[n * 191];
        float[] pieces = new float[n * 63 * 2];
        long[] lengths = new long[n];
        for (int row = 0; row < n; row++) {
            fill(states, row, 191, rows.get(row)[0]);
            fill(pieces, row, 63 * 2, rows.get(row)[1]);
            lengths[row] = Long.parseLong(rows.get(row)[2].trim());
        }
        try (OnnxBridge bridge = new OnnxBridge(Files.readAllBytes(Paths.get(args[0])))) {
            bridge.warmUp();
            float[] out = bridge.predictBatch(states, n, pieces, 63, lengths);
            for (int row = 0; row < n; row++) {
                System.out.println("row " + row + ": remaining_time " + out[row] + ", ad_reward_count " + out[n + row]);
            }
        }
    }

    private static void fill(float[] batch, int row, int size, String values) {
        String[] v = values.isBlank() ? new String[0] : values.trim().split("\\s+");
        if (v.length > size) {
            throw new IllegalArgumentException("row " + row + " has more than " + size + " values");
        }
        for (int i = 0; i < v.length; i++) {
            batch[row * size + i] = Float.parseFloat(v[i]);
        }
    }
}
