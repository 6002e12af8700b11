/*
 * Holds the string key names for event JSON fields as interface constants. These cover top-level
 * fields such as project, event name, time, type, and the user, client, device and profile-subject
 * ids, plus two nested groups of keys.
 */
package com.calrivik.log.ebarton;

public interface GAEventKey {

    String GA_PROJECT_ID = "project_id";

    String GA_EVENT = "event";

    String GA_EVENT_TIME = "event_time";

    String GA_TYPE = "type";

    String GA_CLIENT_ID = "client_id";

    String GA_USER_ID = "user_id";

    String GA_DEVICE_ID = "device_id";

    String GA_PROFILE_SUBJECT_PRIMARY = "profile_subject_primary";

    String GA_PROFILE_SUBJECT_TYPE = "profile_subject_type";

    /**
     * Keys that describe the library; GA_lib_MAIN_KEY holds the group name "lib", alongside the
     * keys for its version and type.
     */
    interface LibEventKey {

        String GA_lib_MAIN_KEY = "lib";

        String GA_LIB_VERSION = "lib_version";

        String GA_LIB_TYPE = "lib_type";
    }

    /**
     * Keys for device, operating system, app manifest, project, network and privacy details;
     * GA_PPT_MAIN_KEY holds the group name "properties".
     */
    interface PropertiesEventKey {

        String GA_PPT_MAIN_KEY = "properties";

        String GA_PPT_PLAY_SERVICE_VERSION = "sdk_google_play_service";

        String GA_PPT_URL = "ga_ppt_url";

        String GA_PPT_DEVICE_META = "sdk_device_meta";

        String GA_PPT_OS_NAME = "os_name";

        String GA_PPT_OS_VERSION = "os_version";

        String GA_PPT_PHONE_MODEL = "phone_model";

        String GA_PPT_PHONE_MAKER = "phone_maker";

        String GA_PPT_PHONE_CARRIER = "phone_carrier";

        String GA_PPT_GOOGLE_ID = "google_id";

        String GA_PPT_OAID = "oaid";

        String GA_PPT_UUID = "uuid";

        String GA_PPT_VERSION_NAME = "sdk_manifest_version_name";

        String GA_PPT_VERSION_CODE = "sdk_manifest_version_code";

        String GA_PPT_PROJECT_ID = "proj_project_id";

        String GA_PPT_PROJECT_CLIENT_ID = "proj_client_id";

        String GA_PPT_TRACK_ID = "sdk_track_id";

        String GA_PPT_NETWORK = "network";

        String GA_PPT_API_VERSION = "api_version";

        String GA_PPT_GAME_ID = "game_id";

        String GA_PPT_LOCAL_UUID = "sdk_local_uuid";

        String GA_PPT_ACCEPT_PRIVACY = "sdk_accept_privacy";
    }
}
