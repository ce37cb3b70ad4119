/*
 * Runs the avatar picking flow for a host BaseActivity. A chooser dialog offers the camera or the
 * gallery, and runtime permissions are checked on Android M and above. The host must forward its
 * onActivityResult and onRequestPermissionsResult calls here. In MODE_CROP the image goes through
 * the system crop activity, is read back from cropFile, base64-encoded and uploaded, and the
 * upload reply arrives at onSuccess or onFailure. In the other mode the image is downsampled and
 * handed straight to AvatarCallback.getPhoto. selectedBitmap carries the latest decoded image from
 * the decode or upload step to the save in onSuccess.
 */
package com.pelbelor.fep.aphone.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.entity.SendUploadAvatarEntity;
import com.pelbelor.fep.aphone.entity.UploadAvatarEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.gjyy.aphone.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

public class AvatarPicker implements RequestCallback {

    /**
     * Values for mode. Only MODE_CROP is compared against; any other value takes the no-crop path
     * of decoding and calling getPhoto.
     */
    public static final int MODE_NORMAL = 100;
    public static final int MODE_CROP = 101;
    /**
     * Codes passed to startActivityForResult. The host must forward results to onActivityResult
     * with these codes unchanged, or the switch there matches nothing.
     */
    private static final int REQUEST_PICK_IMAGE = 0xF1;
    private static final int REQUEST_TAKE_PHOTO = 0xF2;
    private static final int REQUEST_CROP_IMAGE = 0xF3;

    /**
     * Permission request codes. showPermissionRationale, showSettingsGuide and
     * onRequestPermissionsResult all switch on these two values.
     */
    private static final int PERMISSION_CAMERA_REQUEST = 0x0A;
    private static final int PERMISSION_STORAGE_REQUEST = 0x0B;

    /**
     * The limit is 2048 KB. compressToLimit keeps lowering JPEG quality while the encoded size is
     * above it.
     */
    private static final int MAX_SIZE_KB = 1024 * 2;
    private static final String JPG_SUFFIX = ".jpg";
    private static final String MODULE_NAME = "sculpture";
    /**
     * The camera writes its full-size photo to this path. rotateAndSaveImage overwrites the same
     * file with the rotated copy.
     */
    private static final String TEMP_PHOTO_PATH = CommonUtils.getExternalStoragePath() + "/zhlgjyy//tempphoto.jpg";
    /**
     * The crop activity writes its result to this path, and onActivityResult reads it back from
     * cropFile rather than from the returned Intent.
     */
    private static final String CROP_PHOTO_PATH = CommonUtils.getExternalStoragePath() + "/zhlgjyy//cropphoto.jpg";

    private Dialog chooseDialog;
    private Button choosePictureButton;
    private Button takePictureButton;
    private String fileProviderAuthority;
    private BaseActivity activity;
    private AvatarCallback callback;
    private int mode;
    /**
     * Shared by takePhoto, the REQUEST_TAKE_PHOTO branch and rotateAndSaveImage. All of them must
     * refer to the same file for the photo to be found.
     */
    private File tempFile = new File(TEMP_PHOTO_PATH);
    /**
     * Set by decodeSampledBitmap or uploadAvatar. onSuccess saves it to disk and passes it to
     * uploadSuccess, so it must still hold the uploaded image when the reply arrives.
     */
    private Bitmap selectedBitmap;
    private ConfirmDialog permissionDialog;
    private File cropFile = new File(CROP_PHOTO_PATH);


    /**
     * The dialog is built at once, but callback stays null until setCallback is called, which is
     * why every callback use is null-checked.
     */
    public AvatarPicker(BaseActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;

        initDialog();
    }

    public void show() {
        chooseDialog.show();
    }

    private void initDialog() {
        // FileProvider.getUriForFile needs an authority matching a provider declared for this
        // package. The N+ branches below depend on this value.
        fileProviderAuthority = activity.getPackageName() + ".fileprovider";
        chooseDialog = new Dialog(activity, R.style.dim_dialog);
        chooseDialog.setContentView(R.layout.dialog_avatar_choose);
        chooseDialog.setCanceledOnTouchOutside(true);
        chooseDialog.getWindow().setGravity(Gravity.CENTER);
        // Only a cancel by back press or outside touch reaches this listener. dismiss() does not
        // fire it, so the cancel button reports cancel itself.
        chooseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.cancel();
                }
            }
        });
        View dialogView = chooseDialog.getWindow().getDecorView();
        takePictureButton = (Button) dialogView.findViewById(R.id.take_picture_btn);
        choosePictureButton = (Button) dialogView.findViewById(R.id.choose_picture_btn);
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_btn);

        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser is dismissed before branching, so it does not stay on screen under
                // the permission prompt or the camera.
                chooseDialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int checkCamera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                    int check = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Taking a photo needs both camera and external write access. If either is
                    // missing, showPermissionRationale requests both together.
                    if (checkCamera != PackageManager.PERMISSION_GRANTED || check != PackageManager.PERMISSION_GRANTED) {
                        showPermissionRationale(PERMISSION_CAMERA_REQUEST);
                    } else {
                        takePhoto();
                    }
                } else {
                    takePhoto();
                }
            }
        });

        choosePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Picking from the gallery needs read access only.
                    int check = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (check != PackageManager.PERMISSION_GRANTED) {
                        showPermissionRationale(PERMISSION_STORAGE_REQUEST);
                    } else {
                        pickFromGallery();
                    }
                } else {
                    pickFromGallery();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDialog.dismiss();
                if (callback != null) {
                    callback.cancel();
                }
            }
        });
    }

    /**
     * Explains why a permission is needed, then its OK button calls requestPermissions with the
     * same code. The answer comes back through the host to onRequestPermissionsResult. The dialog
     * is not cancelable, so the only way out is the request. Any code other than
     * PERMISSION_STORAGE_REQUEST falls to the camera set.
     */
    private void showPermissionRationale(final int requestCode) {
        String message;
        final String[] permissionArray;
        switch (requestCode) {
            case PERMISSION_STORAGE_REQUEST:
                permissionArray = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                message = "想要使用读取您的相册，拒绝您将无法使用相册功能";
                break;
            default:
                permissionArray = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                message = "想要使用您的相机用于拍照，拒绝您将无法使用拍照功能";
        }
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setCancelable(false);
        // The message is the app name followed by the text chosen above.
        dialog.setMessage(activity.getString(com.daasuu.ei.R.string.app_name) + message);
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(activity, permissionArray, requestCode);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shown after a denial. It sends the user to this app's system details screen. Nothing resumes
     * the flow on return; the user has to tap the chooser button again. A code matching neither
     * case leaves the message empty.
     */
    private void showSettingsGuide(int requestCode) {
        String message = "";
        switch (requestCode) {
            case PERMISSION_CAMERA_REQUEST:
                message = "使用相机需要您在设置中打开相机权限和文件存取权限";
                break;
            case PERMISSION_STORAGE_REQUEST:
                message = "使用相册需要您在设置中打开文件存取权限";
                break;
        }
        permissionDialog = new ConfirmDialog(activity);
        permissionDialog.setMessage(message);
        permissionDialog.setCancelable(true);
        permissionDialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setPositiveButton("设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                //启动应用设置
                Uri uri = Uri.parse("package:" + activity.getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                activity.startActivity(intent);
            }
        });
        permissionDialog.show();
    }

    private void pickFromGallery() {
        // Asks for any image from the external media store. The chosen item's URI comes back in
        // data.getData() under REQUEST_PICK_IMAGE.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pickIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
    }

    private void takePhoto() {
        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, fileProviderAuthority, tempFile));
            takeIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            takeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        }
        activity.startActivityForResult(takeIntent, REQUEST_TAKE_PHOTO);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0 is Activity.RESULT_CANCELED. Any of the three requests cancelled reports cancel and
        // stops here.
        if (resultCode == 0) {
            if (callback != null) {
                callback.cancel();
            }
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                // A null data means no image was chosen, and the callback is not notified.
                if (data != null) {
                    Uri uriForFile = data.getData();
                    // On N and above, the picked URI is turned into a file path by
                    // FilePathUtil.getPath and rewrapped as a FileProvider URI, so the same grant
                    // rules apply as for the camera file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File file = new File(FilePathUtil.getPath(activity, data.getData()));
                        uriForFile = FileProvider.getUriForFile(activity, fileProviderAuthority, file);
                    }
                    if (mode == MODE_CROP) {
                        cropImage(uriForFile);
                    } else {
                        selectedBitmap = decodeSampledBitmap(uriForFile);
                        if (callback != null) {
                            callback.getPhoto(selectedBitmap, uriForFile);
                        }
                    }
                }
                break;
            case REQUEST_TAKE_PHOTO:
                // RESULT_CANCELED was handled above. Any other non-OK code returns here without
                // notifying the callback.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                Uri uri;
                // The photo is located by tempFile, since the camera returned no URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity, fileProviderAuthority, tempFile);
                } else {
                    uri = Uri.fromFile(tempFile);
                }
                // The EXIF rotation is fixed before the image is cropped or decoded, so later
                // steps see it upright.
                uri = rotateAndSaveImage(uri);
                if (mode == MODE_CROP) {
                    cropImage(uri);
                } else {
                    selectedBitmap = decodeSampledBitmap(uri);
                    if (callback != null) {
                        callback.getPhoto(selectedBitmap, uri);
                    }
                }
                break;
            case REQUEST_CROP_IMAGE:
                // data only has to be non-null. The cropped image itself is read from cropFile.
                if (data != null) {
                    Uri resultUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        resultUri = FileProvider.getUriForFile(activity, fileProviderAuthority, cropFile);
                    } else {
                        resultUri = Uri.fromFile(cropFile);
                    }
                    // Only MODE_CROP uploads. cropImage is reached only in that mode, so the else
                    // branch is not taken by this class's own flow.
                    if (mode == MODE_CROP) {
                        uploadAvatar(resultUri);
                    } else {
                        selectedBitmap = decodeSampledBitmap(resultUri);
                        if (callback != null) {
                            callback.getPhoto(selectedBitmap, resultUri);
                        }
                    }
                }
                break;
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array is possible when the permission request was interrupted. It is
        // treated as neither grant nor denial.
        if (grantResults.length == 0) {
            return;
        }
        boolean granted = true;
        // Every permission in the request must be granted. One denial out of two (for example
        // camera granted, storage denied) counts as denied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            switch (requestCode) {
                case PERMISSION_CAMERA_REQUEST:
                    // Replaying the button click re-checks the permissions, which now pass, and
                    // starts the camera or gallery. It also calls dismiss on the already closed
                    // chooser.
                    takePictureButton.performClick();
                    break;
                case PERMISSION_STORAGE_REQUEST:
                    choosePictureButton.performClick();
                    break;
            }
        } else {
            showSettingsGuide(requestCode);
        }
    }

    /**
     * Starts the system crop activity on oldUri. The output goes to cropFile as a file URI on
     * every version. Below N but on API 19 or later, the input is first resolved to a file path
     * and passed as a file URI. The extras ask for a 1:1 square scaled to 240 by 240.
     */
    private void cropImage(Uri oldUri) {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri outUri = Uri.fromFile(cropFile);
            cropIntent.setDataAndType(oldUri, "image/*");
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
            cropIntent.putExtra("noFaceDetection", false);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri outputUri = Uri.fromFile(cropFile);
            if (Build.VERSION.SDK_INT >= 19) {
                String imagePath = FilePathUtil.getPath(activity, oldUri);
                Uri url = Uri.fromFile(new File(imagePath));
                cropIntent.setDataAndType(url, "image/*");
            } else {
                cropIntent.setDataAndType(oldUri, "image/*");
            }
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        }
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 240);
        cropIntent.putExtra("outputY", 240);
        cropIntent.putExtra("return-data", true);
        activity.startActivityForResult(cropIntent, REQUEST_CROP_IMAGE);
    }

    /**
     * Decodes the cropped file at full size into selectedBitmap, base64-encodes it, and sends it
     * under the "sculpture" module with a ".jpg" suffix. The user id is added only if a user is
     * logged in. The reply goes to this object's onSuccess or onFailure. An exception is only
     * printed, so no callback runs in that case.
     */
    private void uploadAvatar(Uri uri) {
        try {
            selectedBitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
            String base64_str = DisplayUtils.bitmapToBase64(selectedBitmap);
            SendUploadAvatarEntity sendUploadAvatarEntity = new SendUploadAvatarEntity();
            sendUploadAvatarEntity.module_name = MODULE_NAME;
            sendUploadAvatarEntity.suffix_name = JPG_SUFFIX;
            sendUploadAvatarEntity.base64_str = base64_str;
            if (OwnApplicationLike.getUserInfo() != null) {
                sendUploadAvatarEntity.user_id = OwnApplicationLike.getUserInfo().user_id;
            }
            activity.executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPLOAD_AVATAR_REQUEST, sendUploadAvatarEntity), this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The rotation is read from TEMP_PHOTO_PATH, not from imageUri, so this method only fits the
     * camera photo. When the EXIF rotation is 0, or any step throws, the input URI is returned
     * unchanged.
     */
    private Uri rotateAndSaveImage(Uri imageUri) {
        int rotate = getExifRotation(TEMP_PHOTO_PATH);
        try {
            if (rotate > 0) {
                Bitmap bitmap;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; // 只获取图片尺寸

                BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(imageUri), null, options);

                // A sample size of 4 decodes a quarter of the width and height, for example
                // 4000x3000 to 1000x750, before rotating.
                options.inSampleSize = 4;// 采样率设为4
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(imageUri), null, options);

                int degree = getExifRotation(TEMP_PHOTO_PATH);
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                // 创建新的图片
                Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                // The rotated copy replaces the original photo at the same path. The new JPEG
                // carries no EXIF orientation, so a second read of this file gives 0.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(tempFile);
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                // A new URI is built for the rewritten file, matching the scheme rules in
                // takePhoto.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(activity, fileProviderAuthority, tempFile);
                } else {
                    imageUri = Uri.fromFile(tempFile);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageUri;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Any other value, including a missing tag
     * or mirrored orientations, gives 0. An IOException while reading the file also gives 0.
     */
    public static int getExifRotation(String photoPath) {

        int rotate = 0;
        try {

            ExifInterface exifInterface = new ExifInterface(photoPath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();

        }
        return rotate;
    }


    /**
     * Two passes over the URI. The first reads only the dimensions. The second decodes with a
     * sample size that brings the long side near the 480 or 800 box, and the result then goes
     * through compressToLimit. If the stream cannot be opened, bm stays null and null is returned.
     */
    private Bitmap decodeSampledBitmap(Uri imageUri) {
        Bitmap bm = null;
        try {
            // 设置 inJustDecodeBounds 为 true 后，decodeStream 并不分配空间，但却计算出了原始图片的长度和宽度
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is = activity.getContentResolver().openInputStream(imageUri);
            bm = BitmapFactory.decodeStream(is, null, options);
            options.inJustDecodeBounds = false;
            float hh = 800f;// 这里设置高度为800f
            float ww = 480f;// 这里设置宽度为480f
            // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
            int wBe = 1;// be=1表示不缩放
            // Example: a 3000x2000 landscape gives 3000/480 = 6.25, truncated to 6. BitmapFactory
            // rounds this down to 4, giving 750x500. A square image matches neither branch and is
            // decoded at full size.
            if (options.outWidth > options.outHeight && options.outWidth > ww) {// 如果宽度大的话根据宽度固定大小缩放
                wBe = (int) (options.outWidth / ww);
            } else if (options.outWidth < options.outHeight && options.outHeight > hh) {// 如果高度高的话根据高度固定大小缩放
                wBe = (int) (options.outHeight / hh);
            }
            if (wBe <= 0)
                wBe = 1;
            options.inSampleSize = wBe;// 设置缩放比例
            is = activity.getContentResolver().openInputStream(imageUri);
            bm = BitmapFactory.decodeStream(is, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return compressToLimit(bm);
    }

    /**
     * Re-encodes the image as JPEG, lowering quality until it fits MAX_SIZE_KB, and decodes the
     * result back. A null input gives null.
     */
    private Bitmap compressToLimit(Bitmap image) {
        Bitmap bitmap = null;
        if (image != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
            int options = 100;
            // Sizes are compared in whole KB, so 2048.9 KB still passes. The first retry uses
            // quality 100 again, after which the quality goes 90, 80 and so on.
            while (baos.toByteArray().length / 1024 > MAX_SIZE_KB) { // 循环判断如果压缩后图片是否大于2M,大于继续压缩
                baos.reset();// 重置baos即清空baos
                image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
                options -= 10;// 每次都减少10
            }
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
            bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
        }
        return bitmap;
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Only the upload request is handled. On success it toasts, reports the USER_INFO_CHANGE
        // award, saves selectedBitmap under the path for the returned image_id, and calls
        // uploadSuccess. A non-success reply shows the server message.
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.UPLOAD_AVATAR_REQUEST:
                    activity.toast("上传头像成功");
                    UploadAvatarEntity uploadAvatarEntity = (UploadAvatarEntity) response.getData();
                    AwardUtil.grantAward(AwardUtil.AwardType.USER_INFO_CHANGE, 0, 0);
                    if(selectedBitmap!=null){
                        File avtarFile = new File(AppConfig.getImagePath(uploadAvatarEntity.image_id));
                        BufferedOutputStream bos;
                        try {
                            bos = new BufferedOutputStream(new FileOutputStream(avtarFile));
                            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                            bos.close();
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (callback != null) {
                        callback.uploadSuccess(selectedBitmap, uploadAvatarEntity);
                    }
                    break;
            }
        } else {
            activity.toast(response.getMessage());
        }
        // The loading dialog is hidden in both branches, after the save and the callback.
        activity.hideLoadingDialog();
    }

    @Override
    public void onFailure(Request request, String msg) {
        // A failed request only hides the loading dialog and shows the message. The callback is
        // not told, so its caller gets neither uploadSuccess nor cancel.
        activity.hideLoadingDialog();
        activity.toast(msg);
    }

    public void setCallback(AvatarCallback callback) {
        this.callback = callback;
    }

    /**
     * cancel covers the chooser being dismissed and the camera or picker being cancelled. getPhoto
     * fires in the non-crop mode. uploadSuccess fires after a successful upload in MODE_CROP.
     */
    public interface AvatarCallback {
        void cancel();
        void uploadSuccess(Bitmap selectedBitmap, UploadAvatarEntity uploadAvatarEntity);
        void getPhoto(Bitmap selectedBitmap, Uri uri);
    }
}
