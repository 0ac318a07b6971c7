/*
 * Collects a road report (city, road name and an optional description) for the entry of
 * Report.list picked by the "position" extra, optionally with a cropped photo, and sends it to the
 * server. The photo flow runs from the add-photo click to a storage permission check, then a
 * chooser dialog, then the camera or gallery, then CropActivity, and the crop result sets the
 * shared file field. Submitting checks the text fields and PUTs the report as JSON. When the
 * server returns a message id, file is POSTed to the photo endpoint only if it exists. Either
 * final success opens Home, and failures show an alert built from the server's error body or a
 * generic server-error text.
 */
package com.norbero;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.GsonBuilder;
import com.norbero.constants.Api;
import com.norbero.constants.Constants;
import com.norbero.crop.CropActivity;
import com.norbero.gson.GsonGeneralMessage;
import com.norbero.gson.GsonReportSubmit;
import com.norbero.utils.JSONHelper;
import com.norbero.utils.LogUtil;
import com.norbero.utils.MyUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ReportSubmit extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "ReportSubmit";
    ImageView iv_back_header_home, iv_setting;
    TextView tv_submit,tv_title_header_home,tv_back_text,tv_add_photo;
    EditText et_city,et_road,et_desc;
    /**
     * position is the index into Report.list whose id is sent with the report. from selects the
     * label set: 1 picks the alternate strings, and any other value picks the default ones.
     */
    int position=0,from=0;
    TextView tv_city_ttl,tv_road_ttl;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_report_submit);
        // Analytics errors are caught and only printed, so the screen opens even if logging fails.
        try{
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ReportSubmit");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        catch (Exception e){e.printStackTrace();
        }
        // Prefixing "" turns a missing extra into the text "null", which parseInt rejects with
        // NumberFormatException. Callers must therefore put both extras as decimal strings, as
        // ReportTypes does.
        String strPosition = "" + getIntent().getStringExtra("position");
        String strFrom = "" + getIntent().getStringExtra("from");
        position=Integer.parseInt( strPosition);
        from=Integer.parseInt( strFrom);


        // Order matters: views must be bound before SetUpHeader and main touch them, and from must
        // already be parsed because SetUpHeader reads it.
        FindViewByID();
        SetUpHeader();
        main();
    }



    private void FindViewByID() {
        iv_back_header_home= findViewById(R.id.iv_back_header_home);
        iv_setting= findViewById(R.id.iv_setting);
        tv_submit=findViewById(R.id.tv_submit);
        tv_title_header_home=findViewById(R.id.tv_title_header_home);
        tv_back_text=findViewById(R.id.tv_back_text);
        tv_add_photo=findViewById(R.id.tv_add_photo);
        tv_city_ttl=findViewById(R.id.tv_city_ttl);
        tv_road_ttl=findViewById(R.id.tv_road_ttl);
        et_city=findViewById(R.id.et_city);
        et_road=findViewById(R.id.et_road);
        et_desc=findViewById(R.id.et_desc);
    }

    private void SetUpHeader() {
        tv_title_header_home.setText(getString(R.string.text_report));
        tv_back_text.setVisibility(View.GONE);
        iv_setting.setVisibility(View.GONE);
        // Unlike ReportTypes, this header shows tv_submit, which acts as the send button handled
        // in onClick.
        tv_submit.setVisibility(View.VISIBLE);
        iv_back_header_home.setVisibility(View.VISIBLE);
        // Only from equal to 1 switches the city and road titles and hints to the _sec strings; 0
        // or any other number keeps the plain ones.
        if (from==1)
        {
            tv_city_ttl.setText(getString(R.string.text_city_sec));
            et_city.setHint(getString(R.string.text_enter_city_sec));
            tv_road_ttl.setText(getString(R.string.text_road_name_sec));
            et_road.setHint(getString(R.string.text_enter_road_name_sec));
        }
        else {
            tv_city_ttl.setText(getString(R.string.text_city));
            et_city.setHint(getString(R.string.text_enter_city));
            tv_road_ttl.setText(getString(R.string.text_road_name));
            et_road.setHint(getString(R.string.text_enter_road_name));}
    }

    /**
     * All three clickable views share this activity as listener, and onClick tells them apart by
     * object identity.
     */
    private void main() {
        iv_back_header_home.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        tv_add_photo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    if (v==iv_back_header_home){
        onBackPressed();
    }
            else if (v==tv_add_photo){
                // Both storage permissions must already be held. If either is missing, the dialog
                // asks for both under request code 114, and onRequestPermissionsResult matches
                // that same code before opening the chooser.
                if (!App.Utils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || !App.Utils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    App.Utils.showPermissionsDialog(this, new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE},
                            114);
                    return;
                }else {
                    ShowImageChooserDialog();
                }

            }
    else if (v==tv_submit){
        // Trimmed text is tested, so a field holding only spaces counts as empty. City is checked
        // before road, focus moves to the first empty one, and the description may stay empty.
        if (et_city.getText().toString().trim().isEmpty()){
            et_city.requestFocus();
            App.Utils.ShowAlert(this,getResources().
                    getString(R.string.text_city_empty),
                    getResources().getString(R.string.text_alert_title));
        }
        else if (et_road.getText().toString().trim().isEmpty()){
            et_road.requestFocus();
            App.Utils.ShowAlert(this,getResources().
                    getString(R.string.text_road_empty),
                    getResources().getString(R.string.text_alert_title));
        }
        else {
        setReportListAPIRequest();
        }
    }
    }

    /**
     * Request codes that onActivityResult uses to tell which launched activity is answering.
     */
    final int CAMERA_REQUEST = 0;
    final int ACTION_REQUEST_GALLERY = 1;
    /**
     * Holds the image Uri between launching an activity and handling its result. The camera branch
     * reads it back instead of using the returned Intent.
     */
    private Uri mImageCaptureUri;
    private void ShowImageChooserDialog() {
        // Each of the three dialog options dismisses the dialog first; the gallery and camera
        // options then start their activity for a result.
        final Dialog dialog = new Dialog(this,R.style.DialogTransparent);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_photo_sel,
                null);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(dialogView);
        dialog.show();

        TextView tv_photo_cancel = dialog
                .findViewById(R.id.tv_photo_cancel);
        ImageView iv_gallery = dialog.findViewById(R.id.iv_gallery);
        ImageView iv_capture = dialog.findViewById(R.id.iv_camera);
        tv_photo_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        iv_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LaunchGallery();
            }
        });
        iv_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LaunchCamera();
            }
        });
    }

    public void LaunchCamera() {

        Intent intent1 = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        // The name is built from the app name and the current millis, e.g. millis 5000 gives
        // IMG_<app name>_5000.jpg.
        String fileName = "IMG_" + getResources().getString(R.string.app_name)
                + "_" + System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        // The photo path sits at the root of external storage. Its file Uri goes to the camera as
        // EXTRA_OUTPUT and is also kept in mImageCaptureUri for the result handler.
        File f = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/" + fileName);

        mImageCaptureUri = Uri.fromFile(f);

        intent1.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

        startActivityForResult(intent1, CAMERA_REQUEST);

    }
    public void LaunchGallery() {

        // Picks from the external image store; the chosen content Uri comes back as the result
        // Intent's data.
        Intent i = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, ACTION_REQUEST_GALLERY);

    }

    /**
     * ImagePath holds the latest path from the camera, gallery or crop result. file is set only
     * from the crop result, and whether it exists decides if the photo upload runs after the
     * report is saved.
     */
    String ImagePath = "";
    File file = null;
    /**
     * Reads the DATA column of the first row the content resolver returns for the Uri. Any
     * exception, such as a null cursor or a missing column, falls back to the Uri's own path, e.g.
     * a file Uri for /storage/a.jpg yields /storage/a.jpg.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String path = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(contentUri, proj, null,
                    null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            path = cursor.getString(column_index);

        } catch (Exception e) {
            path = contentUri.getPath();

        }
        return path;

    }
    /**
     * Makes sure the app root folder exists, then builds and logs a name from IMG_CAM_X.jpg with X
     * replaced by the current nano time. Only the source Uri is passed on, so the path that ends
     * up in file comes from the crop result instead.
     */
    private void beginCrop(Uri source) {
        String fileName = Constants.App_ROOT_FOLDER;
        File fileMake = new File(fileName);
        fileMake.mkdirs();

        String croppedImage = Constants.App_ROOT_FOLDER + "/"
                + "IMG_CAM_X.jpg".replace("X", App.Utils.GetCurrentNanoTime());
        File croppedImageFile = new File(croppedImage);
        LogUtil.Print(TAG, "file::" + croppedImageFile);
        Uri croppedImageFileuri = Uri.fromFile(croppedImageFile);

        startCrop(source);


    }
    /**
     * Opens CropActivity on the image with FLAG_IS_SQUARE set to true; its answer arrives in
     * onActivityResult under Constants.FLAG_CROP.
     */
    private void startCrop(Uri imageUri) {

        LogUtil.Print(TAG, "imageUri..." + imageUri);
        Intent i = new Intent(this, CropActivity.class);
        i.setData(imageUri);
        i.putExtra(Constants.FLAG_IS_SQUARE, true);
        startActivityForResult(i, Constants.FLAG_CROP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.Print(TAG, "onActivityResult=======");
        // A branch runs only on RESULT_OK, so a cancelled camera, gallery or crop leaves the state
        // unchanged. The crop branch can be reached only if FLAG_CROP differs from 0 and 1, since
        // the earlier branches test first.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            try {

                LogUtil.Print(TAG, "Inside camera Result=======");

                // The ImagePath set here is replaced once the crop returns. Any exception shows
                // the file-not-found alert instead of cropping.
                ImagePath = getRealPathFromURI(mImageCaptureUri);
                beginCrop(mImageCaptureUri);
            } catch (Exception e) {
                e.printStackTrace();
                App.Utils.ShowAlert(this, getResources().
                        getString(R.string.dialog_file_not_found),
                        getResources().getString(R.string.text_alert_title));
            }
        } else if (requestCode == ACTION_REQUEST_GALLERY && resultCode == RESULT_OK) {
            LogUtil.Print(TAG, "Inside gallery Result=======");
            try {
                // A null result Intent makes this throw, which lands in the file-not-found alert
                // below.
                Uri selectedImageUri = data.getData();
                mImageCaptureUri=data.getData();
                ImagePath = App.Utils.getRealPathFromURI(selectedImageUri);
                beginCrop(mImageCaptureUri);
                LogUtil.Print(TAG,"ImagePath gallery.."+ImagePath);

            } catch (Exception e) {
                e.printStackTrace();
                App.Utils.ShowAlert(this, getResources().
                        getString(R.string.dialog_file_not_found), getResources().getString(
                        R.string.text_alert_title));

            }

        }
        else if (requestCode == Constants.FLAG_CROP && resultCode == RESULT_OK) {
            LogUtil.Print(TAG, "Inside FLAG_CROP=======");
            try {
                // The crop returns the saved image path under Constants.image. A missing extra
                // leaves ImagePath null, and new File(null) throws NullPointerException, which is
                // caught and shown as file-not-found.
                ImagePath = data
                        .getStringExtra(Constants.image);
                // From here on, a successful report PUT checks this file with exists() to decide
                // on the upload.
                file=new File(ImagePath);
                LogUtil.Print(TAG,"imagepath gallery.."+ImagePath);

            } catch (Exception e) {
                e.printStackTrace();
                App.Utils.ShowAlert(this, getResources().
                        getString(R.string.dialog_file_not_found), getResources().getString(
                        R.string.text_alert_title));

            }

        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only grantResults[0] decides the outcome. Because WRITE_EXTERNAL_STORAGE was
            // requested first, its result decides whether the chooser reopens or the alert shows.
            case 114: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    LogUtil.Print("PermissionsResult", grantResults[0]
                            + " : PERMISSION_GRANTED");
                    ShowImageChooserDialog();
                } else {
                    // permission denied
                    LogUtil.Print("PermissionsResult", (grantResults.length > 0 ? "" + grantResults[0] : "")
                            + " : PERMISSION_DENIED");

                    App.Utils.ShowAlert(this, getResources().
                            getString(R.string.text_storage_permission_require_msg),
                            getResources().getString(R.string.text_alert_title));
                }
                return;
            }
        }
    }
    private void setReportListAPIRequest() {
        // Without a connection nothing is sent and only the no-internet alert appears.
        if (App.Utils.IsInternetOn()) {
            StringEntity entity = null;
            try {
                // The body is JSON built from the trimmed city, road and description plus the id
                // of Report.list's element at position. If the encoding is rejected, the exception
                // is only printed and entity stays null.
                entity = new StringEntity("" + JSONHelper.PutDataInMessageJSONObject(et_city.getText().toString().trim(),
                        et_road.getText().toString().trim(),et_desc.getText().toString().trim(),Report.list.get(position).getId().toString()).toString(), Constants.Content_type_json, "UTF-8");
                entity.setContentType(new BasicHeader("Content-Type", Constants.Content_type_json));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The token is appended right after Api.messagePut with no separator, so that constant
            // must already end where a query parameter can follow.
            String API = Api.messagePut + "user_token=" +
                    App.Utils.getString("user_token");
            LogUtil.Print(TAG, " params API..." + Api.messagePut);
            // Builds the same JSON a second time, only for the log line.
            LogUtil.Print(TAG, " entity..." + JSONHelper.PutDataInMessageJSONObject(et_city.getText().toString().trim(),
                    et_road.getText().toString().trim(),et_desc.getText().toString().trim(),Report.list.get(position).getId().toString()).toString());

            // The progress dialog opens in onStart and is closed at the start of onSuccess or at
            // the end of onFailure.
            App.client.put(this, API, entity, Constants.Content_type_json, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    App.Utils.showProgressDialog(ReportSubmit.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        App.Utils.dismissProgressDialog();
                        // The body is decoded with the platform default charset before Gson maps
                        // it.
                        String response = new String(responseBody);
                        LogUtil.Print(TAG, response);
                        GsonReportSubmit gsonObj = new GsonBuilder().create().fromJson(response, GsonReportSubmit.class);
                        // A non-null message means the report was stored, and its id links the
                        // photo. The upload runs only if a crop produced a file that still exists;
                        // otherwise Home opens at once.
                        if (gsonObj.getMessage() != null) {
                            if (file != null && file.exists()){
                                setPhotoInToMessageAPIReq(gsonObj.getMessage().getId());}
                                else {
                                    DisplaySuccessMessage();
                                }
                        } else {
                            App.Utils.ShowAlert(ReportSubmit.this, "" + gsonObj.getMessage(),
                                    getResources().getString(R.string.app_name));
                        }


                    } catch (Exception e) {
                        // Any exception in parsing or in the calls above, e.g. a body that is not
                        // valid JSON, ends in the generic server-error alert.
                        e.printStackTrace();
                        App.Utils.ShowAlert(ReportSubmit.this, getResources().getString(R.string.text_server_error),
                                getResources().getString(R.string.app_name));
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    String responseBodyStr = "";
                    if (responseBody != null) {
                        responseBodyStr = "responseBody==" + new String(responseBody);
                    }

                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + responseBodyStr);
                    // A server error body supplies the alert text. With no body, or one that does
                    // not parse, a generic server-error text is shown instead.
                    if (responseBody != null) {
                        try {
                            String response = new String(responseBody);
                            GsonGeneralMessage gsonObj = new GsonBuilder().create().fromJson(response, GsonGeneralMessage.class);
                            App.Utils.ShowAlert(ReportSubmit.this, "" + gsonObj.getMessage(),
                                    getResources().getString(R.string.app_name));
                        } catch (Exception e) {
                            App.Utils.ShowAlert(ReportSubmit.this, "" + getResources().getString(R.string.text_server_error),
                                    getResources().getString(R.string.app_name));
                        }
                    } else {
                        App.Utils.ShowAlert(ReportSubmit.this, "" + getResources().getString(R.string.text_server_error),
                                getResources().getString(R.string.app_name));
                    }
                    App.Utils.dismissProgressDialog();


                }
            });
        } else {
            App.Utils.ShowAlert(this, getResources().getString(R.string.text_internet),
                    getResources().getString(R.string.text_alert_title));
        }
    }

    /**
     * Second request of the chain, reached only after the report PUT returned a message id.
     */
    private void setPhotoInToMessageAPIReq(int messageId) {
        if (App.Utils.IsInternetOn()) {
            // Every X in Api.Photo becomes the id, e.g. id 42 turns each X into 42. The token is
            // then appended the same way as for the report.
            String photoApi = Api.Photo.replace("X", "" + messageId);
            String API = photoApi + "user_token=" +
                    App.Utils.getString("user_token");
            LogUtil.Print(TAG, " params API..." + photoApi);
            RequestParams params = new RequestParams();
            try {
                // Sent as the multipart part named "file". A FileNotFoundException is only
                // printed, and the POST is still sent.
                params.put("file",file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            LogUtil.Print(TAG, " params API..." + params);
            // Multipart POST with the same progress-dialog and alert handling as the report
            // request. The first dialog was already closed in the report's onSuccess before this
            // one opens.
            App.client.post(this, API, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    App.Utils.showProgressDialog(ReportSubmit.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        App.Utils.dismissProgressDialog();
                        String response = new String(responseBody);
                        LogUtil.Print(TAG, response);
                        GsonReportSubmit gsonObj = new GsonBuilder().create().fromJson(response, GsonReportSubmit.class);
                        // A non-null message confirms the upload and leads to Home; anything else
                        // shows an alert.
                        if (gsonObj.getMessage() != null) {
                            DisplaySuccessMessage();
                        } else {
                            App.Utils.ShowAlert(ReportSubmit.this, "" + gsonObj.getMessage(),
                                    getResources().getString(R.string.app_name));
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        App.Utils.ShowAlert(ReportSubmit.this, getResources().getString(R.string.text_server_error),
                                getResources().getString(R.string.app_name));
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    String responseBodyStr = "";
                    if (responseBody != null) {
                        responseBodyStr = "responseBody==" + new String(responseBody);
                    }

                    LogUtil.Print(TAG, "onFailure..statusCode==" + statusCode + "... \n" + responseBodyStr);
                    if (responseBody != null) {
                        try {
                            String response = new String(responseBody);
                            GsonGeneralMessage gsonObj = new GsonBuilder().create().fromJson(response, GsonGeneralMessage.class);
                            App.Utils.ShowAlert(ReportSubmit.this, "" + gsonObj.getMessage(),
                                    getResources().getString(R.string.app_name));
                        } catch (Exception e) {
                            App.Utils.ShowAlert(ReportSubmit.this, "" + getResources().getString(R.string.text_server_error),
                                    getResources().getString(R.string.app_name));
                        }
                    } else {
                        App.Utils.ShowAlert(ReportSubmit.this, "" + getResources().getString(R.string.text_server_error),
                                getResources().getString(R.string.app_name));
                    }
                    App.Utils.dismissProgressDialog();


                }
            });
        } else {
            App.Utils.ShowAlert(this, getResources().getString(R.string.text_internet),
                    getResources().getString(R.string.text_alert_title));
        }
    }
    /**
     * FLAG_ACTIVITY_CLEAR_TOP with NEW_TASK finishes every activity above an existing Home in the
     * task, this screen included. "from" is passed as the string 1.
     */
    private void DisplaySuccessMessage() {

        Intent i = new Intent(this,Home.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("from", "1");
        startActivity(i);

    }

}
