/*
 * Downloads one book's resource list, page layout and catalog from the server in a fixed chain of
 * requests, stores them in the local database, and reports progress to listeners as EventBus
 * ResultEvent posts. There is one loader per key built from grade, volume, book type, exercise
 * type and variant, and it is kept in a static map until a load ends in SUCCESS. Each request is
 * sent with this object as the callback, and onSuccess picks the next request from the type of the
 * one that finished: version check, download info, page info, catalog, and then a second version
 * request that triggers the save. The fields resources, imageFiles, pages, contents and
 * versionEntity carry data between these steps and are cleared after saving.
 */
package com.pelbelor.fep.aphone.util;

import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.dao.BookDownloadInfoDao;
import com.pelbelor.fep.aphone.dao.BookPageDao;
import com.pelbelor.fep.aphone.dao.BookPageDataDao;
import com.pelbelor.fep.aphone.dao.BookVersionDao;
import com.pelbelor.fep.aphone.dao.ContentDao;
import com.pelbelor.fep.aphone.dao.ResourceFileDao;
import com.pelbelor.fep.aphone.entity.BookDownloadInfoEntity;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.BookVersionEntity;
import com.pelbelor.fep.aphone.entity.ContentEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.event.ResultEvent;

import de.greenrobot.event.EventBus;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 加载书章数据
 */
public class BookDataLoader implements RequestCallback
{
    /**
     * When true, a version response is compared with the stored version; when false, it is the
     * last step of a download and leads to saving. load and checkUpdate set it true; refresh and
     * the no-local-version branch set it false.
     */
    private boolean checkVersion = true;

    private int gradeId, volume, bookType;

    private int exerciseType = 0;
    private int variant = 0;

    /**
     * True from the start of load, refresh or checkUpdate until NO_DATA, SUCCESS, UPDATE or
     * FAILURE is posted. While it is true, load only re-posts progress and does not start a second
     * chain.
     */
    private boolean loading = false;
    /**
     * Last progress stored by the download chain (30, 66, 80, 90, 100). The 10 posted when no
     * local version exists is not stored here, so load re-posts nothing during that step unless an
     * earlier run left a value.
     */
    private int progress;

    /**
     * The download record for this book, read or created by loadDownloadInfo and written with
     * if_update 0 at the end of saveAllData.
     */
    private BookDownloadInfoEntity downloadInfo;

    private BookVersionEntity versionEntity;
    private ArrayList<BookPageEntity> pages;
    /**
     * resources holds the full resource list. imageFiles holds only its type 1 entries and shrinks
     * as pages take their image sizes.
     */
    private ArrayList<ResourceFileEn> resources, imageFiles;
    private ArrayList<ContentEntity> contents;

    /**
     * Loaders indexed by makeKey value; the map is created on the first getInstance call.
     */
    private static Map<Integer, BookDataLoader> instances = null;


    private BookDataLoader(int gradeId, int volumes, int bookType, int exerciseType, int variant)
    {
        this.gradeId = gradeId;
        this.volume = volumes;
        this.bookType = bookType;
        this.exerciseType = exerciseType;
        this.variant = variant;
    }

    /**
     * Returns the loader stored under the key for these five values, or creates and stores one.
     * Repeated calls for the same book therefore share one chain and its loading flag until
     * removeInstance drops the loader.
     */
    public static BookDataLoader getInstance(int gradeId, int volume, int bookType, int exerciseType, int variant)
    {
        int key = makeKey(gradeId, volume, bookType, exerciseType, variant);

        if (instances == null) {
            instances = new HashMap<>();
        }

        BookDataLoader instance;
        if (instances.get(key) != null) {
            instance = instances.get(key);
        } else {

            instance = new BookDataLoader(gradeId, volume, bookType, exerciseType, variant);
            instances.put(key, instance);
        }
        return instance;
    }

    private static int makeKey(int gradeId, int volume, int bookType, int exerciseType, int variant)
    {

        // Example: grade 3, volume 1, book type 2, exercise type 1, variant 1 gives 3000 + 100 +
        // 20 + 10000 = 13120. With variant 0 the exercise type adds nothing and the key is 3120.
        return gradeId * 1000 + volume * 100 + bookType * 10 + exerciseType * 10000 * variant;
    }

    public static boolean isCached(int gradeId, int volume, int bookType, int exerciseType, int variant)
    {
        int key = makeKey(gradeId, volume, bookType, exerciseType, variant);
        // Returns what IntervalUtil.isApiExpiredFor reports for api code 104 and this key, which
        // is the same pair that markCached records.
        return IntervalUtil.isApiExpiredFor(104, key);
    }

    public static void markCached(int gradeId, int volume, int bookType, int exerciseType, int variant)
    {
        int key = makeKey(gradeId, volume, bookType, exerciseType, variant);
        // Records a call for api code 104 under this key. onSuccess does this when the stored
        // version already matches and after a download is saved.
        IntervalUtil.markApiCalledFor(104, key);
    }

    /**
     * Starts the chain with a version request unless one is already running. If one is running, it
     * only re-posts the stored progress, and only when that progress is above zero.
     */
    public void load()
    {
        //已开始加载
        if (loading) {
            //重新发送加载进度
            if (progress > 0) {
                ResultEvent event = new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.LOADING, progress);
                EventBus.getDefault().post(event);
            }
        } else {
            checkVersion = true;
            loading = true;
            // Reads or creates the download record before any response arrives, so saveAllData has
            // one to update.
            loadDownloadInfo();
            sendRequest(RequestFactory.create(ApiRegistry.BOOK_VERSION_REQUEST, gradeId, volume, bookType, exerciseType));
        }
    }

    /**
     * Forces a full download by deleting the stored book data first and skipping the version
     * comparison, so the version response at the end of the chain goes straight to saveAllData. It
     * does not check loading, and downloadInfo is filled in by saveAllData if it is still null.
     */
    public void refresh()
    {
        checkVersion = false;
        loading = true;
        clearLocalData();
        sendRequest(RequestFactory.create(ApiRegistry.BOOK_DOWNLOAD_INFO_REQUEST, gradeId, volume, bookType, exerciseType));
    }

    /**
     * Sends the same version request as load, but does not test loading or reload the download
     * record. A response whose version differs from the stored one posts UPDATE.
     */
    public void checkUpdate()
    {
        checkVersion = true;
        loading = true;
        sendRequest(RequestFactory.create(ApiRegistry.BOOK_VERSION_REQUEST, gradeId, volume, bookType, exerciseType));
    }

    public void sendRequest(Request request)
    {
        RequestSender.send(request, this);
    }

    //***********************************************Database operation handle*****************************************************************//

    /**
     * 绑定属性
     */
    private void bindPageAttributes()
    {
        // Stamps each page with this book's keys and business id 12, then copies image sizes. This
        // must run after buildImageFiles, because attachImageSize iterates imageFiles.
        if (pages == null || pages.size() == 0)
            return;
        for (BookPageEntity pageEntity : pages) {
            pageEntity.grade_id = gradeId;
            pageEntity.volume = volume;
            pageEntity.book_type = bookType;
            pageEntity.exercise_type = exerciseType;
            pageEntity.business_id = 12;
            attachImageSize(pageEntity);
        }
    }

    /**
     * 附加图片宽高
     */
    private void attachImageSize(BookPageEntity pageEntity)
    {
        if (pageEntity == null)
            return;
        // Matched images are removed from imageFiles, so each image gives its size to at most one
        // page and later pages search a shorter list. A page whose image id matches nothing keeps
        // its width and height unchanged.
        Iterator<ResourceFileEn> iterator = imageFiles.iterator();
        while (iterator.hasNext()) {
            ResourceFileEn image = iterator.next();
            if (image.id == pageEntity.image) {
                pageEntity.width = image.width;
                pageEntity.height = image.height;
                iterator.remove();
                break;
            }
        }
    }

    /**
     * 生成image list
     */
    private void buildImageFiles()
    {
        // The list is reused or created, so it is non-null after this method even when resources
        // is empty.
        if (imageFiles != null) {
            imageFiles.clear();
        } else {
            imageFiles = new ArrayList<>();
        }
        if (resources == null || resources.size() == 0)
            return;
        for (ResourceFileEn resourceEn : resources) {
            // Every resource, not only images, gets a group name built from the book keys; for
            // example, grade 3, volume 1, type 2, exercise 1 gives book_3_1_2_1_12.
            resourceEn.group_name = "book_" + gradeId + "_" + volume + "_" + bookType + "_" + exerciseType + "_12";
            if (resourceEn.type == 1) {
                imageFiles.add(resourceEn);
            }
        }
    }

    /**
     * 清除本地数据
     */
    private void clearLocalData()
    {
        // Removes the resources, the pages with their data, the contents and the stored version
        // for this book. With the version gone, a later version check finds none and downloads
        // everything again.
        ResourceFileDao.getInstance().deleteByBook(gradeId, volume, bookType, exerciseType, 12);
        BookPageDao.getInstance().deletePagesWithData(gradeId, volume, bookType, exerciseType, 12);
        ContentDao.getInstance().deleteByKeys(gradeId, volume, bookType, exerciseType, 12);
        BookPageDao.getInstance().deletePagesWithData(gradeId, volume, bookType, exerciseType, 12);
        BookVersionDao.getInstance().deleteVersion(gradeId, volume, bookType, exerciseType, 12);
    }

    /**
     * 保存点读数据
     */
    private void saveClickData()
    {
        // Gathers the click data of every page into one list and saves it in a single call. Pages
        // without click_data add nothing.
        ArrayList<BookPageDataEntity> clickDataEntities = new ArrayList<>();
        if (pages == null || pages.size() == 0)
            return;
        for (BookPageEntity page : pages) {
            if (page.click_data != null)
                clickDataEntities.addAll(page.click_data);
        }
        BookPageDataDao.getInstance().saveOrUpdateAll(clickDataEntities);
    }

    /**
     * 获取下载信息
     */
    private void loadDownloadInfo()
    {
        // Uses the stored record if one exists. Otherwise it builds an unsaved record with the
        // book keys, which only saveAllData writes to the database.
        downloadInfo = BookDownloadInfoDao.getInstance().findDownloadInfo(gradeId, volume, bookType, exerciseType, 12);
        if (downloadInfo == null) {
            downloadInfo = new BookDownloadInfoEntity();
            downloadInfo.grade_id = gradeId;
            downloadInfo.volume = volume;
            downloadInfo.book_type = bookType;
            downloadInfo.exercise_type = exerciseType;
            downloadInfo.business_id = 12;

        }
    }

    /**
     * 清除任务
     */
    private void removeInstance()
    {
        if (instances != null)
            instances.remove(makeKey(gradeId, volume, bookType, exerciseType, variant));
    }

    //***********************************************Database operation handle*****************************************************************//


    @Override
    public void onSuccess(Request request, Response response)
    {
        // A null or unsuccessful response ends the chain with FAILURE and progress 0, but the
        // loader stays in the map.
        if (response != null && response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.BOOK_VERSION_REQUEST:
                    versionEntity = (BookVersionEntity) response.getData();
                    //无资源
                    if (versionEntity == null) {
                        loading = false;
                        ResultEvent event = new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.NO_DATA, 100);
                        EventBus.getDefault().post(event);
                        break;
                    }

                    // First version request of a load or checkUpdate: the result depends on the
                    // version stored locally.
                    if (checkVersion) {
                        BookVersionEntity version = BookVersionDao.getInstance().findVersion(gradeId, volume, bookType, exerciseType, 12);
                        //版本一致，无需更新
                        if (version != null && versionEntity.publish_version == version.publish_version) {
                            // Matching publish_version means nothing is downloaded. The call is
                            // marked as cached and the loader is dropped from the map.
                            loading = false;
                            ResultEvent event = new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.SUCCESS, 100);
                            EventBus.getDefault().post(event);
                            markCached(gradeId, volume, bookType, exerciseType, variant);
                            removeInstance();
                        } else {
                            //本地无版本，直接下载
                            if (version == null) {
                                // No stored version: any partial data is wiped and the download
                                // chain starts. checkVersion becomes false so that the final
                                // version request saves instead of comparing.
                                clearLocalData();
                                sendRequest(RequestFactory.create(ApiRegistry.BOOK_DOWNLOAD_INFO_REQUEST, gradeId, volume, bookType, exerciseType));
                                checkVersion = false;
                                ResultEvent event = new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.LOADING, 10);
                                EventBus.getDefault().post(event);
                            } else {
                                // A different stored version is left in place. loading ends, and
                                // refresh is the method here that would then download the new
                                // data.
                                loading = false;
                                ResultEvent event = new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.UPDATE, 10);
                                EventBus.getDefault().post(event);
                            }
                        }
                    } else {//下载完成，保存数据
                        // Second version request of a download. Its versionEntity is the one that
                        // saveAllData stores.
                        progress = 90;
                        ResultEvent event = new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.LOADING, 90);
                        EventBus.getDefault().post(event);
                        markCached(gradeId, volume, bookType, exerciseType, variant);
                        saveAllData();
                        progress = 100;
                        ResultEvent progressEvent = new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.SUCCESS, 100);
                        EventBus.getDefault().post(progressEvent);
                        loading = false;
                        // A completed download removes the loader, so the next getInstance builds
                        // a fresh one.
                        removeInstance();
                    }
                    break;
                case ApiRegistry.BOOK_DOWNLOAD_INFO_REQUEST:
                    progress = 30;
                    ResultEvent event = new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.LOADING, 30);
                    EventBus.getDefault().post(event);
                    // buildImageFiles must run here, before the page request is sent, because the
                    // page step reads imageFiles.
                    resources = (ArrayList<ResourceFileEn>) response.getData();
                    buildImageFiles();
                    sendRequest(RequestFactory.create(ApiRegistry.BOOK_PAGE_INFO_REQUEST, gradeId, volume, bookType, exerciseType));
                    break;
                case ApiRegistry.BOOK_PAGE_INFO_REQUEST:
                    progress = 66;
                    ResultEvent progressEvent = new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.LOADING, 66);
                    EventBus.getDefault().post(progressEvent);
                    pages = (ArrayList<BookPageEntity>) response.getData();
                    bindPageAttributes();
                    sendRequest(RequestFactory.create(ApiRegistry.BOOK_CATALOG_REQUEST, gradeId, volume, bookType, exerciseType));
                    break;
                case ApiRegistry.BOOK_CATALOG_REQUEST:
                    progress = 80;
                    ResultEvent contentEvent = new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.LOADING, 80);
                    EventBus.getDefault().post(contentEvent);
                    contents = (ArrayList<ContentEntity>) response.getData();
                    // Every catalog entry is tagged with business id 12 before it is saved.
                    for (ContentEntity contentEntity : contents) {
                        contentEntity.business_id = 12;
                    }
                    // The chain ends with another version request; because checkVersion is false,
                    // its response triggers saving.
                    sendRequest(RequestFactory.create(ApiRegistry.BOOK_VERSION_REQUEST, gradeId, volume, bookType, exerciseType));
                    break;
            }

        } else {
            loading = false;
            EventBus.getDefault().post(new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.FAILURE, 0));
        }
    }

    /**
     * 保存所有数据
     */
    private void saveAllData()
    {
        //pages
        BookPageDao.getInstance().saveOrUpdateAll(pages);
        // Pages and their click data are saved first and outside the try block below.
        saveClickData();

        //resources
        ResourceFileDao.getInstance().saveOrUpdateAll(resources);


        // Only this block catches DbException. If one save here throws, the later saves in the
        // block are skipped, the trace is printed, and the fields below are still cleared.
        try {
            //content
            ContentDao.getInstance().saveAll(contents);
            //更新version
            BookVersionDao.getInstance().save(versionEntity);
            //记录下载信息
            if (downloadInfo == null)
                loadDownloadInfo();
            // if_update is written as 0 for the book after each completed download.
            downloadInfo.if_update = 0;
            BookDownloadInfoDao.getInstance().saveOrUpdate(downloadInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }

        // Drops the downloaded lists so the loader holds no book data after saving.
        pages = null;
        versionEntity = null;

        imageFiles = null;
        resources = null;
        contents = null;
    }

    @Override
    public void onFailure(Request request, String errorMsg)
    {
        // A request failure posts FAILURE with progress 0 and resets loading so that a later load
        // starts over. The loader stays in the map.
        loading = false;
        EventBus.getDefault().post(new ResultEvent(gradeId, volume, bookType, exerciseType, ResultEvent.ResultStatus.FAILURE, 0));
    }
}
