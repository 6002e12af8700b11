package com.garlelio.sdk.device;

/**
 * 设备信息数据模型
 * <p>
 * {@code sdk_country} 作为统一地区字段。
 */
public class DeviceInfo {

    /** 平台：android / ios */
    public String platform = "android";

    /** 操作系统版本 */
    public String osVersion;

    /** 应用版本 */
    public String appVersion;

    /** 软件包名 */
    public String packageName;

    /** SDK 版本 */
    public String sdkVersion;

    /** SDK 国家/地区：{@code Locale.getDefault().getCountry()} 的 trim + uppercase */
    public volatile String sdkCountry;

    /** 安装时间戳（毫秒） */
    public long installTs;

    /** 设备 RAM（MB） */
    public long ram;

    /** WebView 版本 */
    public String webviewVersion;

    /** Google Play Services 版本（可能为空） */
    public String playServiceVersion;

    @Override
    public String toString() {
        // Logged after collection; packageName, WebView and Play Services versions are not
        // included.
        return "DeviceInfo{" +
                "platform='" + platform + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", sdkCountry='" + sdkCountry + '\'' +
                ", installTs=" + installTs +
                ", ram=" + ram +
                '}';
    }
}
