package com.alritra.gamesdk.util;

import com.alritra.gamesdk.event.data.LoginEventData;
import com.calrivik.log.builder.ParamsBuilder;

/** Values of a login that its GA events carry. */
public final class GAUtil {
    private GAUtil() {
    }

    /** The channel the login runs through. */
    public static ParamsBuilder appendInternalChannelName(LoginEventData.Login login, ParamsBuilder builder) {
        return builder.append("sdk_internal_channel_name", login != null && login.sdkName != null ? login.sdkName : "");
    }

    /** Which SDK call started the login (sdk_interface_type of its extras). */
    public static ParamsBuilder appendLoginUserNameType(ParamsBuilder builder, LoginEventData.Login login) {
        String type = login != null && login.extras != null ? login.extras.get("sdk_interface_type") : null;
        return builder.append("sdk_login_user_name_type", type == null ? "" : type);
    }
}
