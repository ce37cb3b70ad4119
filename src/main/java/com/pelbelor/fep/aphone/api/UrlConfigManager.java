/*
 * Keeps a table of URL rewrite rules, persisted in preferences and mirrored in the static
 * urlConfigs list. loadUrlConfigs restores the list and then checks the server's version.
 * refreshUrlConfigs repeats that check only after the interval has expired, and fetchUrlConfigs
 * downloads and saves the full table. resolveUrl reads the in-memory list to swap a URL for its
 * replacement, so rules apply only once the list has been loaded or fetched.
 */
package com.pelbelor.fep.aphone.api;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.URLConfigEntity;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.IntervalUtil;

import java.util.ArrayList;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;


public class UrlConfigManager {

    /**
     * Shared by every caller. It can become null after loadUrlConfigs or after
     * saveUrlConfigs(null), which is why resolveUrl checks for null.
     */
    public static ArrayList<URLConfigEntity> urlConfigs = new ArrayList<>();

    public static void loadUrlConfigs(Context context){
        // Replaces the in-memory list with the stored one before the version check runs, so stored
        // rules apply even if the check fails.
        urlConfigs = (ArrayList<URLConfigEntity>) AppPrefKeys.getObject(context, "KEY_URL_CONFIG");
        checkConfigVersion();
    }

    /**
     * Returns the trimmed new_url of the first rule whose trimmed original_url equals the trimmed
     * url and whose op_key contains opKey, or null when nothing matches or no rules are loaded.
     */
    public static  String resolveUrl(String url, String opKey) {
        if(urlConfigs != null && urlConfigs.size() != 0){
            for(int i = 0; i < urlConfigs.size(); i++){
                // Later rules with the same URL and key are never reached, because the loop
                // returns on the first match.
                if(urlConfigs.get(i).original_url.trim().equals(url.trim()) && urlConfigs.get(i).op_key.contains(opKey))
                    return urlConfigs.get(i).new_url.trim();
            }
        }
        return null;
    }

    public static void saveUrlConfigs(ArrayList<URLConfigEntity> configs){
        // Writes to preferences first, then swaps the in-memory list, so the next loadUrlConfigs
        // reads the same table.
        AppPrefKeys.putObject(OwnApplicationLike.getOauthApplicationContext(), "KEY_URL_CONFIG", configs);
        urlConfigs = configs;
    }

    public static void refreshUrlConfigs(){
        // Uses the same 144 and 0L arguments that checkConfigVersion marks on success, so a
        // successful check delays the next one.
        if(IntervalUtil.isApiExpiredWithin(144, 0L, 300)) {
            checkConfigVersion();
        }

    }

    // Fetches the full URL config only when the server's version differs from the stored one.
    private static void checkConfigVersion(){
        // Asks for the url_config_version setting, which comes back as a SpokenConfigEntity whose
        // value is the version string.
        Request configRequest = RequestFactory.create(ApiRegistry.CONFIG_REQUEST, "url_config_version");
        RequestSender.send(configRequest, new RequestCallback() {
            @Override
            public void onFailure(Request request, String err) {

            }

            @Override
            public void onSuccess(Request request, Response response) {
                // The interval is marked only on success. After a failure, the next
                // refreshUrlConfigs call checks again at once.
                IntervalUtil.markApiCalledFor(144, 0L);
                SpokenConfigEntity entity = (SpokenConfigEntity) response.getData();
                if(entity != null) {
                    String newVersion = entity.value;
                    String oldVersion = AppPrefKeys.getString(OwnApplicationLike.getOauthApplicationContext(), "KEY_URL_CONFIG_VERISON");
                    // The stored version is saved trimmed, so trimming the new one avoids a
                    // refetch caused by whitespace alone.
                    if (!newVersion.trim().equals(oldVersion)) {
                        fetchUrlConfigs(newVersion.trim());
                    }
                }
            }
        });
    }

    /**
     * A public forced fetch. Because no version is passed, the stored version is left alone and a
     * later version check can still fetch again.
     */
    public static void fetchUrlConfigs(){
        fetchUrlConfigs(null);
    }

    /**
     * version is the trimmed server version to record once the table is saved, or null to leave
     * the stored version unchanged.
     */
    private static void fetchUrlConfigs(final String version){
        Request configRequest = RequestFactory.create(ApiRegistry.CONFIG_REQUEST, "url_config");
        RequestSender.send(configRequest, new RequestCallback() {
            @Override
            public void onFailure(Request request, String err) {

            }

            @Override
            public void onSuccess(Request request, Response response) {
                SpokenConfigEntity entity = (SpokenConfigEntity) response.getData();
                if(entity != null && !CommonUtils.isBlank(entity.value)){
                    String json = entity.value;
                    TypeToken<ArrayList<URLConfigEntity>> type = new TypeToken<ArrayList<URLConfigEntity>>() {};
                    try {
                        // Parses the setting's value as a JSON array of URLConfigEntity.
                        ArrayList<URLConfigEntity> configs = (ArrayList<URLConfigEntity>) JsonHp.getGson().fromJson(json, type.getType());
                        if (configs != null) {
                            // The version is written only after the table is saved, so a failed
                            // parse leaves the old version and the next check fetches again.
                            saveUrlConfigs(configs);
                            if (version != null) {
                                AppPrefKeys.putString(OwnApplicationLike.getOauthApplicationContext(), "KEY_URL_CONFIG_VERISON", version);
                            }
                        }
                    } catch (Exception e) {
                        // On a parse error the old table and version are kept.
                        e.printStackTrace();
                    }
                }else{
                    // An empty or missing value clears the rules in both preferences and memory,
                    // so resolveUrl returns null for every URL.
                    saveUrlConfigs(null);
                    // The version is recorded only when the server reported success, so a failed
                    // reply with no data does not stop the next check from refetching.
                    if (version != null && response.isSuccess()) {
                        AppPrefKeys.putString(OwnApplicationLike.getOauthApplicationContext(), "KEY_URL_CONFIG_VERISON", version);
                    }
                }
            }
        });
    }



}
