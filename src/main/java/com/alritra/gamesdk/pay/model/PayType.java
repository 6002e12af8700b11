package com.alritra.gamesdk.pay.model;

/** A way to pay, e.g. "googleiab.v3". */
public class PayType {
    public String paytype;
}
