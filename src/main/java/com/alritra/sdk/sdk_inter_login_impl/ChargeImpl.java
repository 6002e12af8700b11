package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.sdk.sdk_inter_layer.params.PayParams;

/** Hands a charge result to the game's pay callback as PayImpl does: code 0 succeeds, any other fails. */
public class ChargeImpl extends PayImpl {
    public ChargeImpl(PayParams payParams) {
        super(payParams);
    }
}
