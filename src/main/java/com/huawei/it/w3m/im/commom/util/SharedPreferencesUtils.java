/*
 * Stores per-user settings for the IM module in one private SharedPreferences file named
 * w3s_preferences, which getInstance opens lazily. getInstance is the only way to reach the
 * instance because the constructor is private. Typed put methods each write a single key and call
 * commit, which writes synchronously. Typed get methods return an empty string, false or zero for
 * missing keys. The other get/set pairs build their keys from the current user name from Commons,
 * and most also add the language, so each account and language keeps its own sync times, versions
 * and flags.
 */
package com.huawei.it.w3m.im.commom.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.w3.mobile.core.utility.Commons;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesUtils {
	/**
	 * Created eagerly; the preferences handle beside it is shared static state that the first
	 * getInstance call sets.
	 */
	private static SharedPreferencesUtils instance = new SharedPreferencesUtils();
	private static SharedPreferences sp;

	/**
	 * Synchronized so that two threads making the first call at once open the file only once;
	 * later calls just return the shared instance.
	 */
	public static synchronized SharedPreferencesUtils getInstance() {
		if (sp == null) {
			sp = W3mApp.getInstance().getSharedPreferences(
					"w3s_preferences", Context.MODE_PRIVATE);
		}
		return instance;
	}

	private SharedPreferencesUtils() {

	}

	public void putString(String key, String str) {
			// Each put opens its own editor and commits one key, so several puts in a row mean a
			// separate disk write for each key.
			SharedPreferences.Editor edit = sp.edit();
			edit.putString(key, str);
			edit.commit();
	}

	public void putLong(String key, long value) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putLong(key, value);
			edit.commit();
	}
	
	public void putBoolean(String key, Boolean value) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean(key, value);
			edit.commit();
	}
	
	public void putInt(String key,int value) {
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public String getString(String key) {
		// A missing key reads as "", not null, so an unset value cannot be told apart from an
		// empty one.
		return sp.getString(key, "");
	}

	public Boolean getBoolean(String key) {
		return sp.getBoolean(key, false);
	}

	public long getLong(String key) {
		// Returns 0 when the key was never written; the update-time getters inherit this, so a
		// user who has never synced reads 0.
		return sp.getLong(key, 0);
	}
	
	public int getInt(String key) {
		return sp.getInt(key,0);
	}

	

	// user contact update time... start
	public void setServerContactsUpdateTime(String updateTime) {
		putString(getContactsServerUpdateKey(), updateTime);
	}
	
	public String getServerContactsUpdateTime() {
		return getString(getContactsServerUpdateKey());
	}
	
	private static String getContactsServerUpdateKey() {
		// Example: user "user1" with language "en" gives "user1_contact_server_lastUpdateDate_en".
		// This key holds a String, while the similar contact key below holds a long.
		String account = Commons.getUserName();
		String language = Commons.getLanguage();
		return account + "_contact_server_lastUpdateDate_" + language;
    }
	// user contact update time... end
	
	public void setContactUpdateTime(Long updateTime){
		// The Long is unboxed here, so passing null throws NullPointerException.
		putLong(getContactsUpdateKey(),updateTime);
	}
	
	public Long getContactUpdateTime(){
		return getLong(getContactsUpdateKey());
	}
	
	private static String getContactsUpdateKey(){
		String account = Commons.getUserName();
        String language = Commons.getLanguage();
        return account + "_contact_lastUpdateDate_" + language;
	}
	
	public void setHotLineUpdateTime(Long updateTime){
		putLong(getHotLineUpdateTimeKey(), updateTime);
	}
	
	private static String getHotLineUpdateTimeKey(){
		String account = Commons.getUserName();
		String language = Commons.getLanguage();
		return account + "_hotline_lastUpdateDate_" + language;
	}
	
	public void setNewFriendsUpdateTime(long time) {
		 putLong(getNewFriendsUpdateTimeKey(), time);
	}
	
	public long getNewFriendsUpdateTime() {
		return getLong(getNewFriendsUpdateTimeKey());
	}
	
	private static String getNewFriendsUpdateTimeKey() {
		String account = Commons.getUserName();
		String language = Commons.getLanguage();
		return account + "_newfriends_update_time_" + language;
	}
	
	public void setNewFriendsCount(int count) {
		// The count is saved first. A broadcast with action huawei.w3.newfriends.count.changed
		// goes out only for positive counts, so zero or negative counts are stored without notice.
		putInt(getNewFriendsCountKey(), count);
		if(count > 0) {
			Intent intentSendCount = new  Intent();
			intentSendCount.setAction("huawei.w3.newfriends.count.changed");
			W3mApp.getInstance().getApplicationContext().sendBroadcast(intentSendCount);
		}
	}
	
	private static String getNewFriendsCountKey() {
		// Unlike most keys, this one has no language suffix, so one count is shared across
		// languages for the same account.
		String account = Commons.getUserName();
		return account + "_newfriends_count";
	}
	
	public Long getDepartmentLastUpdateTime(String enDpt){
		return getLong(getDepartmentLastUpdateKey(enDpt));
	}
	
	public void setDepartmentLastUpdateTime(String enDpt,Long time){
		putLong(getDepartmentLastUpdateKey(enDpt),time);
	}
	
	public String getOrganizationLastUpdateTime(){
		return getString(getOrganizationLastUpdateKey());
	}
	
	public void setOrganizationLastUpdateTime(String time){
		putString(getOrganizationLastUpdateKey(),time);
	}
	
	public String getDepartmentVersion(){
		return getString(getDepartmentVersionKey());
	}
	
	public void setDepartmentVersion(String version){
		putString(getDepartmentVersionKey(),version);
	}
	
	private static String getDepartmentVersionKey(){
		String account = Commons.getUserName();
		String language = Commons.getLanguage();
		return account + "_depat_version_" + language;
	}
	
	private static String getDepartmentLastUpdateKey (String enDpt){
		// The account is lower-cased here but not in the contact, hotline, new-friends or team
		// keys. Example: user "User1", department "rd" and language "en" give
		// "user1_rd_depat_update_time_en".
		String account = Commons.getUserName().toLowerCase();
		String language = Commons.getLanguage();
		return account + "_" + enDpt + "_depat_update_time_" + language;
	}
	
	private static String getOrganizationLastUpdateKey(){
		String account = Commons.getUserName().toLowerCase();
		String language = Commons.getLanguage();
		return account + "_organization_last_update_" + language;
	}
	
	public boolean getOrganizationInitialized(){
		return getBoolean(getOrganizationInitializedKey());
	}
	
	public void setOrganizationInitialized(boolean isInitialized){
		putBoolean(getOrganizationInitializedKey(), isInitialized);
	}
	
	private String getOrganizationInitializedKey(){
		String account = Commons.getUserName().toLowerCase();
		String language = Commons.getLanguage();
        return account + "_organization_initialized_" + language;
	}
	
	public Long getManageTeamLastUpdateTime() {
		return getLong(getManageTeamLastUpdateKey());
	}
	
	public void setManageTeamLastUpdateTime(Long updateTime) {
		putLong(getManageTeamLastUpdateKey(), updateTime);
	}
	
	private static String getManageTeamLastUpdateKey() {
		String account = Commons.getUserName();
		String language = Commons.getLanguage();
		return account + "_team_update_time_" + language;
	}
	
	public String getManageTeamVersion() {
		return getString(getManageTeamVersionKey());
	}

	public void setManageTeamVersion(String version) {
		putString(getManageTeamVersionKey(), version);
	}
	
	private static String getManageTeamVersionKey() {
		String account = Commons.getUserName();
		String language = Commons.getLanguage();
		return account + "_team_version_" + language;
	}
	
	/**
	 * 排队队列
	 * @param nodeId 节点ID
	 * @param accessCode 接入码
	 * @param vdnId VDNID
	 * @param callId 呼叫ID
	 */
	public void setCCQueueState(String nodeId, String accessCode, String vdnId, String callId) {
		// No underscore separates the account from the suffix, so user "user1" uses the key
		// "user1cc_queue_up_state".
		String account = Commons.getUserName().toLowerCase();
		// An empty nodeId clears the stored queue state by writing "", which getCCQueueState then
		// returns.
		if(TextUtils.isEmpty(nodeId)) {
			putString(account + "cc_queue_up_state", "");
			return;
		}
		// If any other field is empty, the call does nothing and any earlier stored state stays.
		if(TextUtils.isEmpty(accessCode) || TextUtils.isEmpty(vdnId) || TextUtils.isEmpty(callId)) {
			return;
		}
		// The four values are saved as one JSON object string with keys nodeId, accessCode, vdnId
		// and callId; if building it throws, nothing is stored.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("nodeId", nodeId);
			jsonObject.put("accessCode", accessCode);
			jsonObject.put("vdnId", vdnId);
			jsonObject.put("callId", callId);
			putString(account + "cc_queue_up_state", jsonObject.toString());
		} catch (JSONException e) {
		}
	}
	
	/**
	 * 排队队列
	 * @return json
	 */
	public String getCCQueueState() {
		// Returns the JSON string written by setCCQueueState, or "" when it was cleared or never
		// set.
		String account = Commons.getUserName().toLowerCase();
		return getString(account + "cc_queue_up_state");
	}
}
