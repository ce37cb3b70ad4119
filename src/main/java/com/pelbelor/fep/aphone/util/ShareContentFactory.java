/*
 * Builds share payloads for oral practice results as SocializeShareEntity objects. Each payload
 * holds a share page URL, a title and Chinese promotional text built from the app name and a level
 * name. buildShareUrl picks the PK or regular share page and appends a URL-encoded JSON parameter
 * carrying the record id and a signature. buildResultShare picks its text by match outcome, while
 * buildPassShare and buildGradeShare describe a passed level; buildGradeShare also adds the user's
 * grade and volume labels.
 */
package com.pelbelor.fep.aphone.util;

import com.daasuu.ei.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.GradeLevel;
import com.pelbelor.fep.aphone.config.VolumeType;

import java.net.URLEncoder;

import zhl.common.share.SocializeShareEntity;

public class ShareContentFactory {

    /**
     * forPk is a Boolean that is unboxed outside the try block, so passing null throws.
     */
    public static String buildShareUrl(int record_id, Boolean forPk){
        String url = null;
        if(forPk){
                url = "https://share.example/oral-pk-share/oral-pk-share.html";
        }else{
                url = "https://share.example/oral-share/oral-share.html";
        }

        try {
            StringBuffer key = new StringBuffer();
            // Builds the JSON {"record_id":"<id>","sign":"<hash>"}, where the hash input is
            // "<userId>_<recordId>"; the whole JSON is URL-encoded as one query component,
            // followed by business_id=12.
            key.append("{\"record_id\":\"").append(record_id).append("\",\"sign\":\"");
            String hash = OwnApplicationLike.getUserId()+"_"+record_id;
            key.append(zhl.common.utils.HashUtils.hash(hash)+"\"}" );
            url += "?"+ URLEncoder.encode(key.toString(), "utf-8")+"&business_id=12";
        }catch(Exception e){
            e.printStackTrace();
            url += "?business_id=12";
        }
        return url;
    }

    public static SocializeShareEntity buildResultShare(int record_id, int success, String name){
        SocializeShareEntity shareEntity = new SocializeShareEntity();
        // Result shares always point to the PK page.
        shareEntity.share_url = buildShareUrl(record_id,true);
        // 1 selects the win text, 0 the loss text, and any other value the draw text; for example,
        // 2 gives the draw message.
        if (success == 1){
            shareEntity.title = OwnApplicationLike.getOauthApplicationContext().getResources().getString(R.string.app_name)+"";
            shareEntity.content = "技压群雄，功力大增！我在“"+OwnApplicationLike.getOauthApplicationContext().getResources().getString(R.string.app_name)+"" +name+"";
        }else if(success == 0){
            shareEntity.title = OwnApplicationLike.getOauthApplicationContext().getResources().getString(R.string.app_name)+"";
            shareEntity.content = "泪奔泪流…… 我在“"+OwnApplicationLike.getOauthApplicationContext().getResources().getString(R.string.app_name)+"" +name+"》关卡中PK失败，不服！放学不要走！我们再战！！";
        }else{
            shareEntity.title = OwnApplicationLike.getOauthApplicationContext().getResources().getString(R.string.app_name)+"";
            shareEntity.content = "势均力敌，下次再战！我在“"+OwnApplicationLike.getOauthApplicationContext().getResources().getString(R.string.app_name)+"" +name+"";
        }

        shareEntity.drawable = com.pelbelor.gjyy.aphone.R.drawable.share_img;
        shareEntity.image_url = "";
        return shareEntity;
    }

    public static SocializeShareEntity buildPassShare(int record_id, String name){
        SocializeShareEntity shareEntity = new SocializeShareEntity();

        shareEntity.share_url = buildShareUrl(record_id,false);
        // Pass shares carry an empty title, unlike result shares, whose title is the app name.
        shareEntity.title = "";
        shareEntity.content = "过关咯！我在“"+OwnApplicationLike.getOauthApplicationContext().getResources().getString(R.string.app_name)+"" +name+"口语闯关成功。我已经练了这么久，大家来挑战我吧";
        shareEntity.drawable = com.pelbelor.gjyy.aphone.R.drawable.share_img;
        shareEntity.image_url = "";
        return shareEntity;
    }

    public static SocializeShareEntity buildGradeShare(int record_id, String name){
        SocializeShareEntity shareEntity = new SocializeShareEntity();

        shareEntity.share_url = buildShareUrl(record_id,false);
        shareEntity.title = "";
        // Grade and volume labels come from the current user's info through the GradeLevel and
        // VolumeType code lookups, placed before the level name.
        shareEntity.content = "过关咯！我在“"+OwnApplicationLike.getOauthApplicationContext().getResources().getString(R.string.app_name)+""
        		+GradeLevel.fromCode(OwnApplicationLike.getUserInfo().grade_id).getLabel() +VolumeType.fromCode(OwnApplicationLike.getUserInfo().volume).getLabel() + name + "口语闯关成功。我已经练了这么久，大家来挑战我吧";
        shareEntity.drawable = com.pelbelor.gjyy.aphone.R.drawable.share_img;
        shareEntity.image_url = "";
        return shareEntity;
    }

}
