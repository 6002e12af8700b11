package com.alritra.koilab.fv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes tiny.onnx, the small model of OnnxBridge's tests and example: an ONNX ModelProto (opset 13)
 * encoded by hand, with the bridge's input and output names, whose outputs are easy to work out:
 * remaining_time_log1p = the sum of a row's state_features, and
 * ad_reward_count = the sum of a row's piece_sequence + its sequence_lengths value.
 * Run: {@code java -cp target/test-classes com.alritra.koilab.fv.TinyModel FILE}.
 */
public final class TinyModel {
    private static final int FLOAT = 1;
    private static final int INT64 = 7;
    private static final int ATTR_INT = 2;

    public static void main(String[] args) throws Exception {
        Files.write(Paths.get(args[0]), bytes());
    }

    static byte[] bytes() {
        Proto keep = new Proto().str(1, "keepdims").num(3, 1).num(20, ATTR_INT);
        Proto drop = new Proto().str(1, "keepdims").num(3, 0).num(20, ATTR_INT);
        Proto toFloat = new Proto().str(1, "to").num(3, FLOAT).num(20, ATTR_INT);
        Proto graph = new Proto()
                .msg(1, node("ReduceSum", keep, "remaining_time_log1p", "state_features", "axis1"))
                .msg(1, node("ReduceSum", drop, "piece_sum", "piece_sequence", "axis12"))
                .msg(1, node("Cast", toFloat, "length", "sequence_lengths"))
                .msg(1, node("Add", null, "reward", "piece_sum", "length"))
                .msg(1, node("Unsqueeze", null, "ad_reward_count", "reward", "axis1"))
                .str(2, "tiny")
                .msg(5, axes("axis1", 1))
                .msg(5, axes("axis12", 1, 2))
                .msg(11, value("state_features", FLOAT, -1, 191))
                .msg(11, value("piece_sequence", FLOAT, -1, 63, 2))
                .msg(11, value("sequence_lengths", INT64, -1))
                .msg(12, value("remaining_time_log1p", FLOAT, -1, 1))
                .msg(12, value("ad_reward_count", FLOAT, -1, 1));
        return new Proto().num(1, 7).msg(7, graph).msg(8, new Proto().str(1, "").num(2, 13)).out.toByteArray();
    }

    private static Proto node(String op, Proto attribute, String output, String... inputs) {
        Proto node = new Proto();
        for (String input : inputs) {
            node.str(1, input);
        }
        node.str(2, output).str(4, op);
        return attribute == null ? node : node.msg(5, attribute);
    }

    /** An int64 initializer of the given axes. */
    private static Proto axes(String name, long... values) {
        Proto tensor = new Proto().num(1, values.length).num(2, INT64);
        for (long v : values) {
            tensor.num(7, v);
        }
        return tensor.str(8, name);
    }

    /** A graph input or output; a dimension of -1 is the batch size n. */
    private static Proto value(String name, int elemType, long... dims) {
        Proto shape = new Proto();
        for (long d : dims) {
            shape.msg(1, d < 0 ? new Proto().str(2, "n") : new Proto().num(1, d));
        }
        Proto tensor = new Proto().num(1, elemType).msg(2, shape);
        return new Proto().str(1, name).msg(2, new Proto().msg(1, tensor));
    }

    /** One protobuf message, written field by field (varints and length-delimited fields). */
    private static final class Proto {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Proto num(int field, long value) {
            varint(field << 3);
            varint(value);
            return this;
        }

        Proto str(int field, String s) {
            return bytes(field, s.getBytes(StandardCharsets.UTF_8));
        }

        Proto msg(int field, Proto m) {
            return bytes(field, m.out.toByteArray());
        }

        private Proto bytes(int field, byte[] b) {
            varint(field << 3 | 2);
            varint(b.length);
            out.write(b, 0, b.length);
            return this;
        }

        private void varint(long v) {
            for (; (v & ~0x7FL) != 0; v >>>= 7) {
                out.write((int) (v & 0x7F) | 0x80);
            }
            out.write((int) v);
        }
    }
}
