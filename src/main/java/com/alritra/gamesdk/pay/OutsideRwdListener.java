/*
 * Contract for asking the implementer which role id belongs to an order.
 */
package com.alritra.gamesdk.pay;

public interface OutsideRwdListener {

    void notifyOutsideRwd(String orderId, RoleCallback callback);


    interface RoleCallback{
        void onRoleId(String roleId);
    }
}
