package com.facebook;

/** Stand-in for the Facebook SDK's GraphResponse: the request it answers and its raw body. */
public class GraphResponse {
    private final String raw;

    GraphResponse(String raw) {
        this.raw = raw;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + raw + "}";
    }
}
