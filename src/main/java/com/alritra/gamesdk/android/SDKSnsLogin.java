/*
 * Logs a user in on the game server with a third-party account name and an optional token. Every
 * overload funnels into the five-argument snsLogin, which takes one of three routes. Direct-login
 * event data is handed the arguments, a registered hook takes over the call, and otherwise a GET
 * to open/v3/user/processSnsId runs on an IO thread while a loading dialog shows on the main
 * thread. Results and errors are tracked for analytics and offered first to the caller's listener.
 * They go to LoginManager when there is no listener or the listener returns 18, and the one
 * loading dialog is shared by all calls through the singleton.
 */
package com.alritra.gamesdk.android;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.calrivik.log.ebarton.EventType;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.api.SDKAPI;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.api.SampleSns;
import com.alritra.gamesdk.data.ApiHelper;
import com.alritra.gamesdk.dialog.DialogFactory;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.exception.YiDunCaptchaError;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.log.gasdk.SDKParamsBuilder;
import com.alritra.gamesdk.login.LoginManager;
import com.alritra.gamesdk.login.model.LoginResult;
import com.alritra.gamesdk.util.CMacAddr2;
import com.alritra.gamesdk.util.GAUtil;
import com.alritra.gamesdk.util.AlriTraUtil;

import java.util.HashMap;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class SDKSnsLogin {
	/**
	 * Lazily created shared instance returned by getIns.
	 */
	private static SDKSnsLogin snsLogin = null;
	/**
	 * Created by the first showLoading and reused by later calls, so one dialog serves every login
	 * attempt.
	 */
	private Dialog loading = null;

	/**
	 * Returns the shared instance, constructing it and running init only on the first call.
	 */
	public static SDKSnsLogin getIns() {
		if (snsLogin == null) {
			snsLogin = new SDKSnsLogin();
			snsLogin.init();
		}
		return snsLogin;
	}

	private void init() {

	}

	// ---- snsLogin ---------------
	public void snsLogin(String snsName, String token, SDKCallBack.Sns sns) {
		// The convenience overloads fill in an empty Bundle, a null token or listener, and a fresh
		// LoginEventData.Login, so callers never pass null extras or event data.
		snsLogin(snsName, token, new Bundle(), sns, new LoginEventData.Login());
	}

	public void snsLogin(String snsName, String token) {
		snsLogin(snsName, token, new Bundle(), null, new LoginEventData.Login());
	}

	public void snsLogin(String snsName, SDKCallBack.Sns sns) {
		snsLogin(snsName, null, new Bundle(), sns, new LoginEventData.Login());
	}

	public void snsLogin(String snsName) {
		snsLogin(snsName, null, new Bundle(), null, new LoginEventData.Login());
	}

	/**
	 * Differs from the next overload only in argument order; both forward unchanged.
	 */
	public void snsLogin(String snsName, String token, SDKCallBack.Sns sns, Bundle extras) {
		snsLogin(snsName, token, extras, sns, new LoginEventData.Login());
	}

	public void snsLogin(String snsName, String token, Bundle extras, SDKCallBack.Sns sns) {
		snsLogin(snsName, token, extras, sns, new LoginEventData.Login());
	}

	public void snsLogin(final String snsName, final String token, final Bundle extras, final SDKCallBack.Sns listener, LoginEventData.Login loginEventData) {
		// Direct-login event data short-circuits everything: no tracking, no request and no
		// loading dialog happen here.
		if (loginEventData instanceof LoginEventData.SDKDirectlyLogin) {
			((LoginEventData.SDKDirectlyLogin) loginEventData).onGetSnsIdSuc(snsName, token, extras, listener);
			return;
		}
		// The track id stays empty unless the event extras hold a non-empty "sdk_login_track_id";
		// for example, a missing key or a value of "" both yield "".
		String trackId = "";
		if (loginEventData != null && loginEventData.extras != null && loginEventData.extras.containsKey("sdk_login_track_id")
				&& !TextUtils.isEmpty(loginEventData.extras.get("sdk_login_track_id"))) {
			trackId = loginEventData.extras.get("sdk_login_track_id");
		}
		// A registered hook replaces the server request entirely; only the channel-info event is
		// tracked before handing over.
		if (SDKCallBacks.getIns().getSnsCallbackHook() != null) {
			GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_get_channel_info_succ",
					SDKParamsBuilder.newInstance().append("sdk_login_channel_type", loginEventData != null ? loginEventData.sdkName : "")
							.append("sdk_login_track_id", trackId).append("sdk_interface_type", "snsLogin")
							.append("sdk_event_type", "normal"));
			// The hook receives the track id in its own map, separate from the caller's Bundle.
			HashMap<String, String> extraInfo = new HashMap<>();
			extraInfo.put("sdk_login_track_id", trackId);
			SDKCallBacks.getIns().getSnsCallbackHook().snsLogin(snsName, token, extraInfo, extras, listener);
			return;
		}
		final String finalTrackId = trackId;
		final LoginEventData.Login finalLoginEventData = loginEventData;
		final Bundle parameters = new Bundle();
		// Copies the caller's Bundle now, because the parameters are only built later on the IO
		// thread; changes the caller makes after this returns therefore do not reach the request.
		final Bundle extrasCopy = extras == null ? null : new Bundle(extras);
		final String sdkName = loginEventData != null ? loginEventData.sdkName : "";
		GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_sdkserver_start", GAUtil.appendLoginUserNameType(
				GAUtil.appendInternalChannelName(loginEventData, SDKParamsBuilder.newInstance()), loginEventData).append("sdk_login_channel_type", loginEventData != null ? loginEventData.sdkName : "")
				.append("sdk_interface_type", "snsLogin")
				.append("sdk_login_track_id", finalTrackId).append("sdk_event_type", "normal"));
		final String url = SDKWrapper.getInstance().getServer() + "open/v3/user/processSnsId";
		// Read once per call; any casing of "true" suppresses the loading dialog for this attempt.
		final boolean hideLoginLoading = "true".equalsIgnoreCase(ThirdSDKManager.getString("hide_login_loading"));
		// defer postpones building the parameters and issuing the request until subscription, so
		// both run on the IO scheduler instead of the calling thread.
		Observable.defer(new Func0<Observable<JSONObject>>() {
			@Override
			public Observable<JSONObject> call() {
				SDKSnsLogin.generateProcessSnsParameter(parameters, extrasCopy, token, snsName, finalTrackId, sdkName);
				return ApiHelper.getInstance().get(url, parameters, true, null);
			}
		}).subscribeOn(Schedulers.io()).doOnSubscribe(new Action0() {
			@Override
			public void call() {
				if (!hideLoginLoading) {
					showLoading();
				}
			}
		}).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JSONObject>() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onError(Throwable e) {
				// Every error is tracked as abnormal with the exception message before any
				// callback runs.
				GASDKMnanger.getGASDK()
						.track(EventType.LOGIN, "sdk_c_login_by_sdkserver_fail",
								GAUtil.appendLoginUserNameType(GAUtil.appendInternalChannelName(finalLoginEventData,
										SDKParamsBuilder.newInstance()), finalLoginEventData)
										.append("sdk_login_channel_type",
												finalLoginEventData != null ? finalLoginEventData.sdkName : "")
										.append("sdk_error_msg", e.getMessage())
										.append("sdk_interface_type", "snsLogin")
										.append("sdk_login_track_id", finalTrackId)
										.append("sdk_event_type", "abnormal"));
				// The dialog is dismissed before the listener or LoginManager reacts.
				dismissLoading();
				boolean showedToast = false;
				// The flag is set only when SDKWrapper reports the network error as handled and
				// the app is not overseas.
				if (SDKWrapper.getInstance().handledNetworkError(e) && !SDKAPI.getIns().isOverSea()) {
					showedToast = true;
				}
				// Called for every error; its return value is not used here.
				SDKWrapper.getInstance().handledCaptchaError(e);
				if (listener != null) {
					// Captcha errors keep their own code and message for both the listener and
					// loginFailed.
					if (e instanceof YiDunCaptchaError) {// YiDun captcha error
						YiDunCaptchaError error = (YiDunCaptchaError) e;
						int ret = listener.callback(error.getCode(), e.getMessage());
						// A listener return of 18 passes the failure on to LoginManager as well.
						if (ret == 18) {
							LoginManager.getInstance().loginFailed(error.getCode(), e.getMessage(), finalLoginEventData);
						}
					} else {
						// A SampleSns listener receives the toast flag before its callback runs.
						if (listener instanceof SampleSns) {
							SampleSns sns = (SampleSns) listener;
							sns.setShowedToast(showedToast);
						}
						// Other errors reach the listener as code 1 with e.toString(), but
						// loginFailed gets code 2 and e.getMessage().
						int ret = listener.callback(1, e.toString());
						if (ret == 18) {
							LoginManager.getInstance().loginFailed(2, e.getMessage(), finalLoginEventData);
						}
					}
				} else {
					if (e instanceof YiDunCaptchaError) {// YiDun captcha error
						YiDunCaptchaError error = (YiDunCaptchaError) e;
						LoginManager.getInstance().loginFailed(error.getCode(), e.getMessage(), finalLoginEventData);
					} else {
						LoginManager.getInstance().loginFailed(2, e.getMessage(), finalLoginEventData);
					}
				}
			}

			@Override
			public void onNext(JSONObject json) {
				// Dismissed first, so the dialog closes whether or not the body is usable.
				dismissLoading();
				if (json != null) {
					// A code of 0 counts as success for tracking; any other code is tracked as a
					// failure with its code and info.
					LoginResult result = new LoginResult().parse(json);
					String resultJson = result.getJson();
					if (result.getCode() == 0) {
						// 成功
						GASDKMnanger.getGASDK().track(
								EventType.LOGIN, "sdk_c_login_by_sdkserver_succ",
								GAUtil.appendLoginUserNameType(GAUtil.appendInternalChannelName(finalLoginEventData,
										SDKParamsBuilder.newInstance()), finalLoginEventData)
										.append("sdk_login_channel_type", finalLoginEventData != null ? finalLoginEventData.sdkName : "")
										.append("sdk_interface_type", "snsLogin")
										.append("sdk_login_track_id", finalTrackId)
										.append("sdk_event_type", "normal"));
					} else {
						// 失败
						GASDKMnanger.getGASDK()
								.track(EventType.LOGIN, "sdk_c_login_by_sdkserver_fail",
										GAUtil.appendLoginUserNameType(
												GAUtil.appendInternalChannelName(finalLoginEventData, SDKParamsBuilder.newInstance()),
												finalLoginEventData).append("sdk_login_channel_type", finalLoginEventData != null ? finalLoginEventData.sdkName : "")
												.append("sdk_error_code", String.valueOf(result.getCode()))
												.append("sdk_error_msg", result.getInfo())
												.append("sdk_interface_type", "snsLogin")
												.append("sdk_login_track_id", finalTrackId)
												.append("sdk_event_type", "abnormal"));
					}
					// The listener sees the code and raw JSON for success and failure alike. On a
					// return of 18, or when there is no listener, LoginManager parses the result
					// even if the code is nonzero.
					if (listener != null) {
						int ret = listener.callback(result.getCode(), resultJson);
						if (ret == 18) {
							LoginManager.getInstance().parseLoginResult(SDKWrapper.getInstance().getContext(), resultJson, null, finalLoginEventData);
						}
					} else {
						LoginManager.getInstance().parseLoginResult(SDKWrapper.getInstance().getContext(), resultJson, null, finalLoginEventData);
					}
				} else {
					// A null body is only tracked; no listener or LoginManager call follows, so
					// the caller gets no callback in this case.
					GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_sdkserver_fail", GAUtil
							.appendLoginUserNameType(
									GAUtil.appendInternalChannelName(finalLoginEventData, SDKParamsBuilder.newInstance()), finalLoginEventData)
							.append("sdk_login_channel_type", finalLoginEventData != null ? finalLoginEventData.sdkName : "")
							.append("sdk_error_msg", "result is null").append("sdk_error_code", "defualt_params")
							.append("sdk_interface_type", "snsLogin")
							.append("sdk_login_track_id", finalTrackId)
							.append("sdk_event_type", "abnormal"));
				}
			}
		});
	}

	/**
	 * Fills parameters with app, device and user identifiers plus the track id and channel name.
	 * The caller's extras are copied last, so an extras key such as "appId" overwrites the value
	 * set above, and Bundle.getString yields null for a non-String value.
	 */
	public static void generateProcessSnsParameter(Bundle parameters, Bundle extras, String token, String snsName, final String trackId, final String sdkName) {
		parameters.putString("appId", SDKWrapper.getInstance().getAppId());
		parameters.putString("clientId", SDKWrapper.getInstance().getClientId());
		parameters.putString("deviceId", SDKWrapper.getInstance().getPhoneInfo().getDevice());
		parameters.putString("mac", AlriTraUtil.getEncryptMac());
		parameters.putString("imei", AlriTraUtil.getIMEI());
		parameters.putString("androidId", AlriTraUtil.getAndroidId());
		// Only the account name is passed through desEncodeString; the other identifiers are sent
		// as returned by their helpers.
		parameters.putString("snsId", AlriTraUtil.desEncodeString(snsName));
		parameters.putString("phoneType", SDKWrapper.getInstance().getPhoneInfo().getPhoneType());
		parameters.putString("iccid", AlriTraUtil.getICCID());
		parameters.putString("imsi", AlriTraUtil.getIMSI());
		parameters.putString("deviceName", SDKWrapper.getInstance().getPhoneInfo().getDeviceName());
		parameters.putString("svninfo", "");
		parameters.putString("ty_uid", SDKWrapper.getInstance().getUid());
		parameters.putString("ty_bindmobile", "");
		parameters.putString("uuid_v4", CMacAddr2.getins().getUuid());
		parameters.putString("packageName", SDKWrapper.getInstance().getPackageName());
		parameters.putString("imei1", AlriTraUtil.getIMEI1());
		parameters.putString("imei2", AlriTraUtil.getIMEI2());
		parameters.putString("sdk_login_track_id", trackId);
		parameters.putString("sdk_c_login_channel_type", sdkName);
		// The snsToken key is left out entirely when no token was given, rather than sent empty.
		if (null != token) {
			parameters.putString("snsToken", token);
		}
		if (extras != null) {
			for (String key : extras.keySet()) {
				parameters.putString(key, extras.getString(key));
			}
		}
	}

	/**
	 * The first call only creates the dialog through DialogFactory; later calls show the existing
	 * one if it is hidden.
	 */
	private void showLoading() {
		if (loading == null) {
			loading = DialogFactory.loading();
		} else if (!loading.isShowing()) {
			loading.show();
		}
	}

	/**
	 * Does nothing if the dialog was never created or is already hidden, so it can be called on
	 * every result path.
	 */
	private void dismissLoading() {
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
	}
}
