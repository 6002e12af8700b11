package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * The game's listener for rewards bought outside the game; it reports the role id that should get
 * the order.
 */
public interface OutsideRwdListener {
    void notifyOutsideRwd(String orderId, RoleCallback cb);

    interface RoleCallback {
        void onRoleId(String roleId);
    }
}
