/*
 * Queues background downloads of word audio for recite lists and search results. Each method skips
 * the work unless Wi-Fi is connected, collects the non-empty audio URLs as resources, and returns
 * early when there is nothing to fetch. It then derives a download id from the sorted word ids, so
 * the same set of words in any order maps to the same DownloadManager instance. The download
 * itself runs inside DownloadManager, which is set to release itself automatically.
 */
package com.pelbelor.fep.aphone.util.paper;

import android.text.TextUtils;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.SearchWordEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import zhl.common.utils.Logger;
import zhl.common.utils.NetworkUtils;

/**
 * 预下载相关
 */
public class WordAudioDownloader {
    /**
     * 下载背诵单词
     */
    public static void downloadReciteAudio(List<ReciteWordEntity> reciteWords) {
        // Without force, this overload only downloads over Wi-Fi.
        downloadReciteAudio(reciteWords, false);
    }

    /**
     * 下载背诵单词
     */
    public static void downloadReciteAudio(List<ReciteWordEntity> reciteWords,
            boolean force) {
        // force=true skips the Wi-Fi check, so audio can download over mobile data.
        if (!force && !NetworkUtils.isWifiConnected(OwnApplicationLike.getOauthApplicationContext())) {
            return;
        }
        if (reciteWords == null || reciteWords.size() == 0) {
            return;
        }
        ArrayList<Integer> wordIds = new ArrayList<>();
        ArrayList<ResourceFileEn> resourceFileEns = new ArrayList<>();
        for (ReciteWordEntity entity : reciteWords) {
            if (!TextUtils.isEmpty(entity.audio_url)) {
                ResourceFileEn resourceFileEn = new ResourceFileEn();
                resourceFileEn.type = 2;
                resourceFileEn.id = 0;
                resourceFileEn.url = entity.audio_url;
                resourceFileEns.add(resourceFileEn);
            }
            // Each non-empty sentence audio URL becomes its own resource, after the word's own
            // audio.
            if (entity.sentence_audio_url != null
                    && entity.sentence_audio_url.size() != 0) {
                for (int i = 0; i < entity.sentence_audio_url.size(); i++) {
                    if (!TextUtils.isEmpty(entity.sentence_audio_url.get(i))) {
                        ResourceFileEn resourceFileEn = new ResourceFileEn();
                        resourceFileEn.type = 2;
                        resourceFileEn.id = 0;
                        resourceFileEn.url = entity.sentence_audio_url.get(i);
                        resourceFileEns.add(resourceFileEn);
                    }
                }
            }
            // Every word's id goes into the key, including words with no audio at all, so two
            // lists that differ only by silent words get different download ids.
            wordIds.add(entity.id);
        }
        if (resourceFileEns.size() == 0) {
            return;
        }
        // With ids [5, 3], sorting gives the string "[3, 5]", and its hashCode is the download id;
        // any order of the same ids gives the same id.
        Collections.sort(wordIds);
        int downloadId = Arrays.toString(wordIds.toArray()).hashCode();
        Logger.log("下载", "单词列表生成的下载id = " + downloadId);
        DownloadManager.getInstance(downloadId).enableAutoRelease()
                .startDownload(resourceFileEns, null);
    }

    /**
     * 下载查词单词
     */
    public static void downloadSearchAudio(List<SearchWordEntity> searchWords) {
        // Unlike downloadReciteAudio, this method has no force option, so search audio is only
        // fetched over Wi-Fi.
        if (!NetworkUtils.isWifiConnected(OwnApplicationLike.getOauthApplicationContext())) {
            return;
        }
        if (searchWords == null || searchWords.size() == 0) {
            return;
        }
        ArrayList<ResourceFileEn> resourceFileEns = new ArrayList<>();
        ArrayList<Integer> wordIds = new ArrayList<>();
        for (SearchWordEntity entity : searchWords) {
            if (!TextUtils.isEmpty(entity.audio_url)) {
                ResourceFileEn resourceFileEn = new ResourceFileEn();
                resourceFileEn.type = 2;
                resourceFileEn.id = 0;
                resourceFileEn.url = entity.audio_url;
                resourceFileEns.add(resourceFileEn);
                // Here only words that have audio add their material_id to the key.
                wordIds.add(entity.material_id);
            }
        }
        if (resourceFileEns.size() == 0) {
            return;
        }
        Collections.sort(wordIds);
        int downloadId = Arrays.toString(wordIds.toArray()).hashCode();
        Logger.log("下载", "单词列表生成的下载id = " + downloadId);
        DownloadManager.getInstance(downloadId).enableAutoRelease()
                .startDownload(resourceFileEns, null);
    }
}
