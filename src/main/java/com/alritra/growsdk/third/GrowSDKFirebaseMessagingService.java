/*
 * Receives Firebase Cloud Messaging callbacks and turns them into tracking events, callback
 * deliveries and token reports. Incoming data messages are first screened for uninstall-tracking
 * pings, then copied into JSON. Messages flagged with is_indet are tracked but not passed to the
 * app callback. New tokens go to the push backend and then to the uninstall helper.
 * getChannelParams builds the per-channel values that both this service and FirebasePush send with
 * a token.
 */
package com.alritra.growsdk.third;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alritra.growsdk.AppsflyerUninstallMeasureHelper;
import com.alritra.growsdk.params.FirebaseParams;
import com.alritra.pushbase.manager.SDKManager;
import com.alritra.pushbase.network.ReportPushToken;
import com.alritra.pushbase.params.PushChannelParams;
import com.alritra.pushbase.params.PushEnum;
import com.alritra.pushbase.params.PushParams;
import com.alritra.pushbase.util.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowSDKFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "GrowSDKFirebaseMessagingService";
    private static final String PUSH_TOKEN_FIREBASE_PRODUCT_ID = "firebaseProjectId";

    public GrowSDKFirebaseMessagingService() {
    }

    public void onDeletedMessages() {
        super.onDeletedMessages();
        FirebasePush.getIns().sendGAMasssage("push_delete", SDKManager.getInstance().getPushParamsBuilder());
    }

    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        try {
            Map<String, String> data = remoteMessage.getData();
            // Uninstall-tracking pings are dropped before any event is tracked or any callback is
            // invoked.
            if (AppsflyerUninstallMeasureHelper.filterAfUninstallMsg(data)) {
                return;
            }
            JSONObject jsonObject = new JSONObject();
            Iterator iterator = data.entrySet().iterator();

            while (iterator.hasNext()) {
                java.util.Map.Entry<String, String> entry = (Entry) iterator.next();
                String param = entry.getKey();
                jsonObject.put(param, entry.getValue());
            }

            // An indet message tracks two events, sdk_c_receive_indet_succ and then push_receive,
            // both tagged "indet". An ordinary message tracks only push_receive, tagged "message".
            boolean isIndet = this.isIndet(jsonObject);
            String messageType;
            if (isIndet) {
                messageType = "indet";
                FirebasePush.getIns().sendGAMasssage("sdk_c_receive_indet_succ", SDKManager.getInstance().getPushParamsBuilder().append(data).append("sdk_push_message_type", messageType));
            }

            messageType = !isIndet ? "message" : "indet";
            FirebasePush.getIns().sendGAMasssage("push_receive", SDKManager.getInstance().getPushParamsBuilder().append(data).append("sdk_push_message_type", messageType));
            // Indet messages never reach the callback, even when one is set, and take the logging
            // branch instead.
            if (FirebasePush.getIns().getCallback() != null && !isIndet) {
                FirebasePush.getIns().getCallback().onMessageReceive(PushEnum.FIREBASE, jsonObject.toString());
            } else {
                LogUtils.e("The callback is null. Please check callback or isIndet:" + isIndet);
            }

            Log.i(TAG, "onMessageReceived: " + jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private boolean isIndet(JSONObject jsonObject) {
        // Only the exact text "1" counts. A missing key defaults to "0", and values such as "true"
        // or "yes" are treated as ordinary messages.
        String isIndet = jsonObject.optString("is_indet", "0");
        return isIndet.equals("1");
    }

    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Reporting to the push backend runs before the uninstall helper. The helper returns early
        // for an empty token or when the metadata flag is off.
        this.sendRegistrationToServer(token);
        // fire appsflyer uninstall
        AppsflyerUninstallMeasureHelper.onNewToken(token, this.getApplication());
    }

    private void sendRegistrationToServer(String token) {
        FirebasePush.getIns().sendGAMasssage("client_push_token", SDKManager.getInstance().getPushParamsBuilder());
        // While the user id is still the default placeholder, the token is not reported here.
        // FirebasePush.setUserId can fetch and report it instead.
        if (!"GROWSDK-PUSHSDK-DEFAULT-USERID".equals(SDKManager.getInstance().getUserId())) {
            ReportPushToken.getIns().reportTokenWithDeviceId(token, PushEnum.FIREBASE, getChannelParams());
        }

    }

    @NonNull
    public static Map<String, String> getChannelParams() {
        // With no stored push parameters, or channel parameters of another type, the map holds
        // only sdkIndetStatus. Otherwise it also carries firebaseProjectId.
        Map<String, String> params = new HashMap();
        PushParams currentParams = FirebasePush.getIns().getPushParams();
        FirebaseParams firebaseParams = null;
        if (currentParams == null) {
            LogUtils.e("getChannelParams: pushParams is null, PushSDKManager.init() may not be called yet");
        } else {
            PushChannelParams channelParams = currentParams.getChannelParams();
            if (channelParams instanceof FirebaseParams) {
                firebaseParams = (FirebaseParams) channelParams;
            }
        }
        if (firebaseParams != null) {
            params.put("firebaseProjectId", firebaseParams.getFirebaseProjectId());
        }

        params.put("sdkIndetStatus", "available");
        return params;
    }
}
