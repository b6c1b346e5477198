/*
 * Sends fitness records, profile, activity, team and login requests to a cloud REST server, and
 * reads records, activities, rankings and firmware data back from it. The constructor sets up
 * three REST clients with their base URLs and timeouts, and setCookie later adds a Cookie header
 * to two of them. Each public method joins a route prefix and a path into a relative URI and sends
 * one request. It then reads the status code, and on 200 the body, back from the same client. A
 * status of 200 goes to the callback's onSuccess, usually with the parsed body, and any other
 * status goes to onError with the text from errorMessage. An IOException from the request, or a
 * JSONException from parsing, propagates to the caller, and in that case the callback is not
 * called.
 */
package com.melridor.sync.api;

import android.content.Context;
import android.util.Log;

import com.cloud.config.ServerUrls;
import com.melridor.account.ActivityModel;
import com.melridor.account.DetailRecord;
import com.melridor.account.DeviceInfo2;
import com.melridor.account.HeartRateRecord;
import com.melridor.account.IntervalRecord;
import com.melridor.account.ProfileRecord;
import com.melridor.account.SampleRecord;
import com.melridor.account.SleepRecord;
import com.melridor.account.StepRecord;
import com.melridor.account.StepRecord2;
import com.melridor.account.WorkoutRecord;
import com.melridor.bluetooth.callback.DataCallbacks;
import com.melridor.cloud.callback.CommentListeners.ActivityIdCallback;
import com.melridor.cloud.callback.CommentListeners.CloudSyncCallback;
import com.melridor.cloud.callback.CommentListeners.GroupRequestCallback;
import com.melridor.contract.AppState.DeviceType2;
import com.melridor.contract.ContractHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.anythingbetter.net.AnyRestClient;
import tw.com.anythingbetter.net.AnyRestClientWithoutSSL;

/**
 * Update data to cloud.
 */
public class DataUpdateApi {

	/**
	 * Sends almost every request. The constructor gives it the base URL from getSslBaseUrl, a
	 * timeout of 120 and a User-Agent header, and setCookie adds the Cookie header.
	 */
	private AnyRestClientWithoutSSL sslClient;
	/**
	 * Uses the base URL from getBaseUrl and is set up like sslClient. Only uploadAvatar and
	 * uploadTraceLogs send through it.
	 */
	private AnyRestClient client;
	/**
	 * Only reportSteps uses this client. It gets a timeout of 20, no User-Agent header and no
	 * cookie from setCookie.
	 */
	private AnyRestClient qqClient;
	/**
	 * Route prefixes. Each method prepends one of them to its path, and every prefix ends in "/"
	 * so the path is joined without a separator. Upload and download methods for the same data use
	 * the same prefix.
	 */
	private final String prefix20140704 = "v20140704/";
	private final String prefix20141216 = "v20141216/";
	private final String prefix20150615 = "v20150615/";
	private final String prefix20151123 = "v20151123/";
	private final String prefix20151231 = "v20151231/";
	private final String prefix20160311 = "v20160311/";
	private final String prefix20160816 = "v20160816/";
	private final String prefix20160825 = "v20160825/";
	private final String prefix20161123 = "v20161123/";

	private final String prefix20170612 = "v20170612/";
	private final String prefix20180807 = "v20180807/";

	/**
	 * Any exception from creating or initializing a client propagates, so no half-built instance
	 * is returned.
	 */
	public DataUpdateApi(Context context)throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException {
		sslClient = new AnyRestClientWithoutSSL(context);
		sslClient.initialize(ServerUrls.getSslBaseUrl(context));
		sslClient.SetTimeout(120);
		sslClient.addHeader("User-Agent", ContractHelper.userAgent(context, "MelriDor Fit"));
		client = new AnyRestClient(context);
		client.initialize(ServerUrls.getBaseUrl(context));
		client.SetTimeout(120);
		client.addHeader("User-Agent", ContractHelper.userAgent(context, "MelriDor Fit"));

		qqClient = new AnyRestClient(context);
		qqClient.initialize(ServerUrls.getQqBaseUrl(context)); // the QQ open API host, https://openmobile.qq.com
		// This client keeps the shorter timeout of 20 and is never given the User-Agent header
		// that the other two clients get.
		qqClient.SetTimeout(20);
	}

	/**
	 * Builds the text passed to onError. For 301 or 302 it returns "RedirectedUrl:" plus the
	 * redirect target. Otherwise it reads the "message" field of the JSON body. If the body is
	 * {"message":"bad token"} the result is "bad token". If the body is JSON without that field
	 * the result is "", and if the body is not JSON at all the exception is swallowed and the
	 * result is null.
	 */
	private String errorMessage(int httpStatusCode, AnyRestClient client) {
		final String errMsg;
		if (httpStatusCode == 301 || httpStatusCode == 302) {
			errMsg = "RedirectedUrl:" + ContractHelper.redirectUrl(client);
		} else {
			String message = null;
			try {
				message = new JSONObject(client.getBody()).optString("message");
			} catch (Exception e) {
			}
			errMsg = message;
		}

		return errMsg;
	}

	/**
	 * This overload follows the same rules for the AnyRestClientWithoutSSL type that sslClient
	 * uses.
	 */
	private String errorMessage(int httpStatusCode, AnyRestClientWithoutSSL client) {
		final String errMsg;
		if (httpStatusCode == 301 || httpStatusCode == 302) {
			errMsg = "RedirectedUrl:" + ContractHelper.redirectUrl(client);
		} else {
			String message = null;
			try {
				message = new JSONObject(client.getBody()).optString("message");
			} catch (Exception e) {
			}
			errMsg = message;
		}

		return errMsg;
	}

	/**
	 * The Cookie header goes on sslClient and client only, so it must be set before requests that
	 * need a session. reportSteps never carries it.
	 */
	public void setCookie(String cookie) {
		sslClient.addHeader("Cookie", cookie);
		client.addHeader("Cookie", cookie);
	}

	/**
	 * Update user profile to cloud.
	 * @param userId
	 * @param jsonString
	 * @throws IOException
	 */
	public void updateProfile(final String userId, final String jsonString, final CloudSyncCallback callback) throws IOException {
		// Sends a PUT, unlike most uploads here. GET on the same route is what getDeviceInfo2
		// reads. Success is exactly 200, so any other status, even another 2xx, goes to onError.
		String uri = prefix20141216 + String.format(
				"runApp/profile/%s", userId);
		sslClient.putJSON(uri, jsonString);
		final int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * The only upload sent through client rather than sslClient. The file at imageFilePath is
	 * posted by the client's postFile.
	 */
	public void uploadAvatar(final String imageFilePath, final CloudSyncCallback callback) throws IOException {
		String uri = prefix20141216 + "profile/uploadAvatar";
		client.postFile(uri, imageFilePath);
		int httpStatusCode = client.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, client));
		}
	}

	public void updateWeightData(final String userId, final String weightDataArray, final CloudSyncCallback callback) throws IOException {
		// userId is put into the path by %s without URL encoding, so it must not contain "/", "?"
		// or spaces. The same holds for every userId, teamId and activityId path segment below.
		// getHeartRateRecords reads this same weightData route back.
		String uri = prefix20160311 + String.format("fit/%s/weightData", userId);
		sslClient.postJSON(uri, weightDataArray);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void updateCareActivity(final String userId, final String jsonString, final CloudSyncCallback callback) throws IOException {
		// getStepRecord2s reads this same care/activity route back with a time range.
		String uri = prefix20150615 + String.format("fit/%s/care/activity", userId);
		sslClient.postJSON(uri, jsonString);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void updateCareSleep(final String userId, final String jsonString, final CloudSyncCallback callback) throws IOException {
		// getSleepRecords reads this care/sleep route back.
		String uri = prefix20150615 + String.format("fit/%s/care/sleep", userId);
		sslClient.postJSON(uri, jsonString);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void updatePulseData(final String userId, final String pulseDataArray, final CloudSyncCallback callback) throws IOException {
		// getDetailRecords reads this pulseData route back.
		String uri = prefix20160816 + String.format("fit/%s/pulseData", userId);
		sslClient.postJSON(uri, pulseDataArray);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void updateSpo2Data(final String userId, final String spo2DataArray, final CloudSyncCallback callback) throws IOException {
		// getIntervalRecords reads this spo2Data route back.
		String uri = prefix20160816 + String.format("fit/%s/spo2Data", userId);
		sslClient.postJSON(uri, spo2DataArray);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void updateStepGoals(final String userId, final String goalsSettings, final CloudSyncCallback callback) throws IOException {
		// Sends a PUT to the stepGoals route, and getSampleRecords reads the same route back with
		// a GET.
		String uri = prefix20140704 + String.format("fit/%s/care/activity/stepGoals", userId);
		sslClient.putJSON(uri, goalsSettings);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void updateMoodData(String userId, String moodDataArray, final CloudSyncCallback callback) throws IOException {
		// getStepRecords reads this moodData route back.
		String uri = prefix20160311 + String.format("fit/%s/moodData", userId);
		sslClient.postJSON(uri, moodDataArray);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void updateBpData(String userId, String bpDataArray, final CloudSyncCallback callback) throws IOException {
		// getWorkoutRecords reads this bpData route back.
		String uri = prefix20150615 + String.format("fit/%s/bpData", userId);
		sslClient.postJSON(uri, bpDataArray);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void addDevices(String userId, String devicesArray, final CloudSyncCallback callback) throws IOException {
		String uri = prefix20140704 + String.format("fit/%s/members/devices", userId);
		sslClient.postJSON(uri, devicesArray);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void deleteDevices(String userId, String devicesArray, final CloudSyncCallback callback) throws IOException {
		// Removal uses a POST to its own deleteDevices route rather than an HTTP DELETE on the
		// devices route.
		String uri = prefix20140704 + String.format("fit/%s/members/deleteDevices", userId);
		sslClient.postJSON(uri, devicesArray);

		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * @param activityData
	 */
	public void uploadActivity(final String activityData, final ActivityIdCallback callback) throws IOException, JSONException {
		// On 200 the body must be a JSON object, or a JSONException is thrown before the callback
		// runs. The id comes from optInt, so a missing "id" gives 0. A 409 also counts as success
		// and reports id -1, so the caller cannot tell it from a new upload except by that value.
		String uri = prefix20161123 + "runApp/activity";
		sslClient.postJSON(uri, activityData);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONObject json = new JSONObject(sslClient.getBody());
			callback.onSuccess(json.optInt("id"), null);
		} else if (httpStatusCode == 409){
			callback.onSuccess(-1, null);
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * Import and upload track file which was recorded by other agent.
	 */
	public void importTrackFile(final String filePath, final ActivityIdCallback callback) throws IOException, JSONException {
		String uri = prefix20150615 + "runApp/activity/import/track";
		// Uses the same status rules as uploadActivity. 200 reports the body's "id" (0 if absent),
		// and 409 reports -1.
		sslClient.postFile(uri, filePath);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONObject json = new JSONObject(sslClient.getBody());
			callback.onSuccess(json.optInt("id"), null);
		} else if (httpStatusCode == 409){
			callback.onSuccess(-1, null);
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void importFitFile(final DeviceType2 deviceType, final String filePath, final ActivityIdCallback callback) throws IOException, JSONException {
		// This default route covers every device type other than the two checked below, including
		// null.
		String uri = prefix20160825 + "runApp/activity/import/track/GoWatch790";
		// When this is true, a 200 skips parsing the body and reports id -1, the same value that
		// 409 gives.
		Boolean filter_monitoringFitFile = false;
		if( deviceType == DeviceType2.GoWatch790){
			uri = prefix20160825 + "runApp/activity/import/track/GoWatch790";
		}else if( deviceType == DeviceType2.GoWatchXPRO2){
			// The test is case-sensitive and looks anywhere in the path, so for the GoWatchXPRO2
			// type "/x/DAY1.fit" takes the monitoring route while "/x/day1.fit" takes the track
			// route.
			if (filePath.contains("DAY")){ //monitoring--> no handle
				uri = prefix20160825 + "runApp/activity/import/monitoring/GoWatchXPRO2";
				filter_monitoringFitFile = true;
			}
			else{
				uri = prefix20160825 + "runApp/activity/import/track/GoWatchXPRO2";
			}
		}

		// Logs the chosen URI and file path at error level on every call, whatever the outcome.
		Log.e("MelriDorDataUpdateAPI", "[importFITFile] @@@___ uri = "+uri+" ,filePath = "+filePath);

		sslClient.postFile(uri, filePath);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			if(!filter_monitoringFitFile) {
				JSONObject json = new JSONObject(sslClient.getBody());
				callback.onSuccess(json.optInt("id"), null);
			}else{
				callback.onSuccess(-1,null);
			}
		} else if (httpStatusCode == 409){
			callback.onSuccess(-1, null);
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * Broadcast an activity.
	 *
	 * @param activityId     Activity ID
	 * @param activityIdArray broadcast items
	 * @throws IOException
	 */
	public void broadcastActivity(final String activityId, final JSONArray activityIdArray, final CloudSyncCallback callback)
			throws IOException {
		// The query parameter in the URI is fixed. postJSON is given the JSONArray itself rather
		// than a string.
		String uri = prefix20141216 + String.format("runApp/activity/%s/broadcast?facebook=off", activityId);
		sslClient.postJSON(uri, activityIdArray);

		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void postComment(int activityId, JSONObject postBody, final CloudSyncCallback callback) throws IOException {
		// The int id is formatted with the device's default locale, unlike the Locale.US calls
		// further down.
		String uri = prefix20141216 + String.format(Locale.getDefault(), "runApp/activity/%d/comment", activityId);
		sslClient.postJSON(uri, postBody);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void reportSteps(String postBody, final CloudSyncCallback callback) throws IOException {
		// The path is relative to the qqClient base URL and carries no route prefix. The body goes
		// through plain post rather than postJSON, and errors are read through the AnyRestClient
		// overload of errorMessage.
		final String path = "v3/health/report_steps";
		qqClient.post(path, postBody);
		int httpStatusCode = qqClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, qqClient));
		}
	}

	public void uploadTraceLogs(JSONObject logJsonObject, final CloudSyncCallback callback) throws IOException {
		String uri = prefix20170612 + "traceLogs/";
		client.postJSON(uri, logJsonObject);
		int httpStatusCode = client.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			// The body is read and its value discarded. onSuccess gets nothing from it.
			client.getBody();
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, client));
		}
	}

	public void createTeam(String createTeamData, final GroupRequestCallback callback) throws IOException, JSONException {
		String uri = prefix20180807 + "fit/team";
		// On 200 the body is parsed as a JSON object and serialized again with toString, so the
		// callback gets the re-serialized text. A body that is not an object throws JSONException
		// and skips the callback.
		sslClient.postJSON(uri, createTeamData);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(new JSONObject(sslClient.getBody()).toString());
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void joinTeam(String joinTeamData, final GroupRequestCallback callback) throws IOException, JSONException {
		String uri = prefix20180807 + "fit/joinTeam";
		sslClient.postJSON(uri, joinTeamData);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(new JSONObject(sslClient.getBody()).toString());
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void quitTeam(String quitTeamData, final GroupRequestCallback callback) throws IOException {
		String uri = prefix20180807 + "fit/quitTeam";
		// Success hands over "" without reading the body, which is why this method, unlike
		// createTeam and joinTeam, declares no JSONException.
		sslClient.postJSON(uri, quitTeamData);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess("");
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * Sign in with account and password. 200 hands over the body, {"token", "gid"}.
	 */
	public void login(String account, String password, final GroupRequestCallback callback) throws IOException, JSONException {
		String uri = prefix20141216 + "runApp/login";
		// The credentials are sent in a JSON object body with the keys "account" and "password".
		JSONObject postBody = new JSONObject();
		postBody.put("account", account);
		postBody.put("password", password);
		sslClient.postJSON(uri, postBody);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(new JSONObject(sslClient.getBody()).toString());
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * Sign in again with the stored token. 200 hands over the body, {"token", "gid"}.
	 */
	public void loginWithToken(String token, final GroupRequestCallback callback) throws IOException, JSONException {
		String uri = prefix20141216 + "runApp/login/token";
		// Only the stored token is sent, under the key "token". The response is handled the same
		// way as in login.
		JSONObject postBody = new JSONObject();
		postBody.put("token", token);
		sslClient.postJSON(uri, postBody);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(new JSONObject(sslClient.getBody()).toString());
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * Link the third-party (QQ) login given.
	 */
	public void uploadQqLogin(JSONObject loginJsonObject, final CloudSyncCallback callback) throws IOException {
		String uri = prefix20141216 + "runApp/thirdParty/qq";
		// The caller's JSONObject is posted unchanged. Success carries no data.
		sslClient.postJSON(uri, loginJsonObject);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void uploadJsonArray(String userId, JSONArray dataArray, final CloudSyncCallback callback) throws IOException {
		// Posts the JSONArray under the jsonData route. Success carries no data.
		String uri = prefix20170612 + String.format("fit/%s/jsonData", userId);
		sslClient.postJSON(uri, dataArray);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess();
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * Read the user profile uploaded by updateProfile.
	 */
	public void getDeviceInfo2(String userId, final DataCallbacks.Listener callback) throws IOException, JSONException {
		String uri = prefix20141216 + String.format("runApp/profile/%s", userId);
		// A GET on the same route that updateProfile PUTs to. The body must be a JSON object,
		// which DeviceInfo2.fromJson turns into the value passed to onSuccess.
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(DeviceInfo2.fromJson(new JSONObject(sslClient.getBody())));
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * The query of a record download: the range as "yyyy-MM-dd HH:mm:ss" texts, both ends included.
	 */
	private String range(String startTime, String endTime) throws IOException {
		// Each value is form-encoded as UTF-8, so a space becomes "+" and ":" becomes "%3A". For
		// example, "a b:c" is sent as "a+b%3Ac". The result begins with "?", so it must be
		// appended to a path that has no query yet.
		return "?startTime=" + URLEncoder.encode(startTime, "UTF-8") + "&endTime=" + URLEncoder.encode(endTime, "UTF-8");
	}

	/**
	 * Read the step records of the range, each as StepRecord2.toJson gives it.
	 */
	public void getStepRecord2s(String userId, String startTime, String endTime, final DataCallbacks.StepListener callback) throws IOException, JSONException {
		// The body must be a JSON array of objects. Each element becomes one StepRecord2 in the
		// array's order. An empty array gives an empty list to onSuccess, and a non-object element
		// throws JSONException before the callback.
		String uri = prefix20150615 + String.format("fit/%s/care/activity", userId) + range(startTime, endTime);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONArray array = new JSONArray(sslClient.getBody());
			ArrayList<StepRecord2> records = new ArrayList<StepRecord2>();
			for (int i = 0; i < array.length(); i++) {
				records.add(StepRecord2.fromJson(array.getJSONObject(i)));
			}
			callback.onSuccess(records);
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void getSampleRecords(String userId, String startTime, String endTime, final DataCallbacks.SyncProgressCallback callback) throws IOException, JSONException {
		// Reads the stepGoals route that updateStepGoals writes, and parses each element of the
		// array into a SampleRecord.
		String uri = prefix20140704 + String.format("fit/%s/care/activity/stepGoals", userId) + range(startTime, endTime);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONArray array = new JSONArray(sslClient.getBody());
			ArrayList<SampleRecord> records = new ArrayList<SampleRecord>();
			for (int i = 0; i < array.length(); i++) {
				records.add(SampleRecord.fromJson(array.getJSONObject(i)));
			}
			callback.onSuccess(records);
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void getSleepRecords(String userId, String startTime, String endTime, final DataCallbacks.SleepListener callback) throws IOException, JSONException {
		// Reads the care/sleep route that updateCareSleep writes, and turns each array element
		// into a SleepRecord.
		String uri = prefix20150615 + String.format("fit/%s/care/sleep", userId) + range(startTime, endTime);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONArray array = new JSONArray(sslClient.getBody());
			ArrayList<SleepRecord> records = new ArrayList<SleepRecord>();
			for (int i = 0; i < array.length(); i++) {
				records.add(SleepRecord.fromJson(array.getJSONObject(i)));
			}
			callback.onSuccess(records);
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void getHeartRateRecords(String userId, String startTime, String endTime, final DataCallbacks.WeightListener callback) throws IOException, JSONException {
		// Reads the weightData route that updateWeightData writes, and parses each element into a
		// HeartRateRecord for a WeightListener.
		String uri = prefix20160311 + String.format("fit/%s/weightData", userId) + range(startTime, endTime);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONArray array = new JSONArray(sslClient.getBody());
			ArrayList<HeartRateRecord> records = new ArrayList<HeartRateRecord>();
			for (int i = 0; i < array.length(); i++) {
				records.add(HeartRateRecord.fromJson(array.getJSONObject(i)));
			}
			callback.onSuccess(records);
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void getStepRecords(String userId, String startTime, String endTime, final DataCallbacks.StepsCallback callback) throws IOException, JSONException {
		// Reads the moodData route that updateMoodData writes, and parses each element into a
		// StepRecord.
		String uri = prefix20160311 + String.format("fit/%s/moodData", userId) + range(startTime, endTime);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONArray array = new JSONArray(sslClient.getBody());
			ArrayList<StepRecord> records = new ArrayList<StepRecord>();
			for (int i = 0; i < array.length(); i++) {
				records.add(StepRecord.fromJson(array.getJSONObject(i)));
			}
			callback.onSuccess(records);
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void getWorkoutRecords(String userId, String startTime, String endTime, final DataCallbacks.WorkoutsCallback callback) throws IOException, JSONException {
		// Reads the bpData route that updateBpData writes, and parses each element into a
		// WorkoutRecord.
		String uri = prefix20150615 + String.format("fit/%s/bpData", userId) + range(startTime, endTime);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONArray array = new JSONArray(sslClient.getBody());
			ArrayList<WorkoutRecord> records = new ArrayList<WorkoutRecord>();
			for (int i = 0; i < array.length(); i++) {
				records.add(WorkoutRecord.fromJson(array.getJSONObject(i)));
			}
			callback.onSuccess(records);
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void getDetailRecords(String userId, String startTime, String endTime, final DataCallbacks.DetailsCallback callback) throws IOException, JSONException {
		// Reads the pulseData route that updatePulseData writes, and parses each element into a
		// DetailRecord.
		String uri = prefix20160816 + String.format("fit/%s/pulseData", userId) + range(startTime, endTime);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONArray array = new JSONArray(sslClient.getBody());
			ArrayList<DetailRecord> records = new ArrayList<DetailRecord>();
			for (int i = 0; i < array.length(); i++) {
				records.add(DetailRecord.fromJson(array.getJSONObject(i)));
			}
			callback.onSuccess(records);
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	public void getIntervalRecords(String userId, String startTime, String endTime, final DataCallbacks.IntervalsCallback callback) throws IOException, JSONException {
		// Reads the spo2Data route that updateSpo2Data writes, and parses each element into an
		// IntervalRecord.
		String uri = prefix20160816 + String.format("fit/%s/spo2Data", userId) + range(startTime, endTime);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONArray array = new JSONArray(sslClient.getBody());
			ArrayList<IntervalRecord> records = new ArrayList<IntervalRecord>();
			for (int i = 0; i < array.length(); i++) {
				records.add(IntervalRecord.fromJson(array.getJSONObject(i)));
			}
			callback.onSuccess(records);
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * One page of the user's activities, each as ActivityModel.toJson gives it.
	 */
	public void getActivities(Context context, String userId, int pageIndex, int pageSize, final DataCallbacks.ActivityListCallback callback) throws IOException, JSONException {
		// Locale.US keeps the two %d numbers in ASCII digits. pageIndex and pageSize are sent as
		// given, without any bounds check.
		String uri = prefix20161123 + String.format(Locale.US, "runApp/%s/activities?pageIndex=%d&pageSize=%d", userId, pageIndex, pageSize);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(activities(new JSONArray(sslClient.getBody())));
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * The user's activities changed since lastUpdateTime.
	 */
	public void getActivitiesSince(Context context, String userId, String lastUpdateTime, final DataCallbacks.ActivityListCallback callback) throws IOException, JSONException {
		// Only lastUpdateTime is URL-encoded here, and userId goes into the path as it is.
		String uri = prefix20161123 + String.format("runApp/%s/activities?lastUpdateTime=%s", userId, URLEncoder.encode(lastUpdateTime, "UTF-8"));
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(activities(new JSONArray(sslClient.getBody())));
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * Shared by getActivities and getActivitiesSince. It keeps the array's order, and a non-object
	 * element throws JSONException.
	 */
	private ArrayList<ActivityModel> activities(JSONArray array) throws JSONException {
		ArrayList<ActivityModel> models = new ArrayList<ActivityModel>();
		for (int i = 0; i < array.length(); i++) {
			models.add(ActivityModel.fromJson(array.getJSONObject(i)));
		}
		return models;
	}

	/**
	 * The details of the user's activities: an array of objects, each with the activity "id".
	 */
	public void getActivityDetailsJson(String userId, final DataCallbacks.JsonArrayCallback callback) throws IOException, JSONException {
		// The whole JSON array goes to the callback unparsed, and any failure to parse it as an
		// array throws before the callback.
		String uri = prefix20161123 + String.format("runApp/%s/activities/details", userId);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(new JSONArray(sslClient.getBody()));
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * The sport totals between the two dates ("yyyy-MM-dd"). The profile is stored before the
	 * callback gets it.
	 */
	public void getProfile(Context context, String userId, String startDate, String endDate, final DataCallbacks.ProfileCallback callback) throws IOException, JSONException {
		// The route is sportTotals, and only the two dates are encoded. On 200 the record is saved
		// through ContractHelper before onSuccess, so it stays stored even if the callback throws.
		String uri = prefix20141216 + String.format("runApp/%s/sportTotals?startDate=%s&endDate=%s", userId,
				URLEncoder.encode(startDate, "UTF-8"), URLEncoder.encode(endDate, "UTF-8"));
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			ProfileRecord profile = ProfileRecord.fromJson(new JSONObject(sslClient.getBody()));
			ContractHelper.getInstance(context).saveProfile(profile);
			callback.onSuccess(profile);
		}  else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * Upload an activity (as uploadActivity does). 200 sets the id the server gave; 409 (already
	 * there) hands the activity on as it is.
	 */
	public void postActivity(ActivityModel model, final DataCallbacks.ActivityCallback callback) throws IOException, JSONException {
		String uri = prefix20161123 + "runApp/activity";
		// A model whose getDataFormat is 4 is sent as toExtendedJson, and any other format as
		// toJson.
		sslClient.postJSON(uri, model.getDataFormat() == 4 ? model.toExtendedJson() : model.toJson());
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONObject json = new JSONObject(sslClient.getBody());
			// The fallback keeps the model's current id when the body has no "id". For example, a
			// model with id 0 and the body {"id":57} ends with id 57, while the body {} leaves it
			// at 0.
			model.setActivityId(json.optInt("id", model.getActivityId()));
			callback.onSuccess(model);
		} else if (httpStatusCode == 409){
			callback.onSuccess(model);
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * Upload the details (laps, pace) of an uploaded activity.
	 */
	public void postActivityDetails(ActivityModel model, final DataCallbacks.ActivityCallback callback) throws IOException {
		// The path uses the model's current activityId, so this only makes sense after
		// postActivity has set that id. Success hands back the same model without reading the
		// body.
		String uri = prefix20161123 + String.format(Locale.US, "runApp/activity/%d/details", model.getActivityId());
		sslClient.postJSON(uri, model.toExtendedJson());
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(model);
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * Download an activity as the server holds it (with its photos and comments).
	 */
	public void fetchActivity(Context context, ActivityModel model, final DataCallbacks.ActivityCallback callback) throws IOException, JSONException {
		// The passed model only supplies the id in the path. onSuccess gets a new model parsed
		// from the body, and the argument is left unchanged.
		String uri = prefix20161123 + String.format(Locale.US, "runApp/activity/%d", model.getActivityId());
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(ActivityModel.fromJson(new JSONObject(sslClient.getBody())));
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * The ranking JSON of a period ("day|week|month|year") and window ("current") as of a date.
	 */
	public void getRanking(Context context, String userId, String period, String window, String asOfDate, int first, int limit,
			final DataCallbacks.RankingDataCallback callback) throws IOException {
		// first and limit are sent as the query parameters "a" and "b", and the other three values
		// are URL-encoded. The raw body string goes to the callback without parsing.
		String uri = prefix20180807 + String.format(Locale.US, "fit/%s/ranking?period=%s&window=%s&date=%s&a=%d&b=%d", userId,
				URLEncoder.encode(period, "UTF-8"), URLEncoder.encode(window, "UTF-8"), URLEncoder.encode(asOfDate, "UTF-8"), first, limit);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(sslClient.getBody());
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * The ranking JSON of a team, with the same query as getRanking.
	 */
	public void getRankingGroup(Context context, String teamId, String period, String window, String asOfDate, int first, int limit,
			final DataCallbacks.RankingGroupCallback callback) throws IOException {
		// Uses the same query as getRanking, under the team path, and the body also goes through
		// as a raw string.
		String uri = prefix20180807 + String.format(Locale.US, "fit/team/%s/ranking?period=%s&window=%s&date=%s&a=%d&b=%d", teamId,
				URLEncoder.encode(period, "UTF-8"), URLEncoder.encode(window, "UTF-8"), URLEncoder.encode(asOfDate, "UTF-8"), first, limit);
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(sslClient.getBody());
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * The JSON of the user's teams ({"teams": […]}).
	 */
	public void getTeams(Context context, String userId, final DataCallbacks.JsonStringListener callback) throws IOException {
		String uri = prefix20180807 + String.format("fit/%s/teams", userId);
		// The body is handed over as raw text without checking that it is JSON.
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(sslClient.getBody());
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * The latest firmware of a device model, {"version", "date", "changes"}.
	 */
	public void checkFirmware(Context context, String deviceName, String firmwareVersion, final DataCallbacks.FirmwareCallback callback) throws IOException, JSONException {
		// deviceName forms a path segment without encoding, while firmwareVersion is encoded into
		// the query. optString turns any missing field into "".
		String uri = prefix20141216 + String.format("firmware/%s?version=%s", deviceName, URLEncoder.encode(firmwareVersion, "UTF-8"));
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			JSONObject json = new JSONObject(sslClient.getBody());
			callback.onSuccess(json.optString("version"), json.optString("date"), json.optString("changes"));
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * The social networks the app can share to, as a JSON array.
	 */
	public void getSocialNetworks(final DataCallbacks.SocialNetworksCallback callback) throws IOException, JSONException {
		String uri = prefix20141216 + "socialNetworks";
		// The whole body must parse as a JSON array, or a JSONException skips the callback.
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(new JSONArray(sslClient.getBody()));
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

	/**
	 * The text of the share QR code of a device, {"qrcode"}; the callback gets no image.
	 */
	public void getShareCode(String userId, String kind, String code, String displayName, final DataCallbacks.ImageListener callback) throws IOException, JSONException {
		// All four query values are URL-encoded. onSuccess always gets null as its first argument,
		// and "" for the code when the body has no "qrcode" field.
		String uri = prefix20141216 + String.format("runApp/%s/shareCode?type=%s&code=%s&name=%s", userId,
				URLEncoder.encode(kind, "UTF-8"), URLEncoder.encode(code, "UTF-8"), URLEncoder.encode(displayName, "UTF-8"));
		sslClient.get(uri);
		int httpStatusCode = sslClient.getHttpStatusCode();
		if (httpStatusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(null, new JSONObject(sslClient.getBody()).optString("qrcode"));
		} else {
			callback.onError(httpStatusCode, errorMessage(httpStatusCode, sslClient));
		}
	}

}
