/*
 * Profile editor for avatar, nickname, sex and signature. Values load from shared preferences, and
 * each edit is written back to preferences at once and sets its own *_isChange flag. Nickname and
 * signature come back from child activities through onActivityResult and sex from a dialog. The
 * avatar comes from the system picker followed by a crop activity, is saved to figure.jpg and is
 * uploaded on a worker thread, which releases the Figure_Uploaded latch when done. Leaving by the
 * back button or back key calls saveMyProfile, which waits on that latch, posts only the changed
 * fields and then finishes.
 */
package com.ixnodex.platform.shalou;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MyHttpURLConnection;
import com.ixnodex.platform.shalou.common.MySecurity;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.custom.CustomDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    private Context context;
    private Button btnBack;                                                         //返回按钮
    private LinearLayout lytFigure, lytNickname, lytSex, lytSignature;              //头像，昵称，性别，个性签名
    private ImageView imgFigure;                                                    //头像
    private TextView txtNickname, txtSex, txtSummary;                               //昵称，性别，个性签名
    private CustomDialog customDialog;

    private MyDevice myDevice;                                                  //设备
    private MyHttpURLConnection myHttpURLConnection;                            //网络连接

    private MySharedPreferences mySharedPreferences;                                //全局数据

    /**
     * Local file path of the avatar image, as stored under the "figure" preference.
     */
    private String Figure;
    /**
     * Remote avatar URL taken from the upload response "url". It stays null unless an upload
     * succeeds.
     */
    private String Figure_Http;
    /**
     * Starts with count 0 so await returns at once when no upload was started; saveMyFigure
     * replaces it with a count-1 latch.
     */
    private CountDownLatch Figure_Uploaded = new CountDownLatch(0);                  //头像上传结束
    private String Nickname;
    private String Sex;
    private String Summary;

    /**
     * These flags are only ever set to true here; saveMyProfile uses them to pick which fields to
     * send.
     */
    private boolean Figure_isChange = false;                                         //判断头像是否改变
    private boolean Nickname_isChange = false;
    private boolean Sex_isChange = false;
    private boolean Summary_isChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        context = this;
        myDevice = new MyDevice(context);                                           //设备类
        myHttpURLConnection = new MyHttpURLConnection(context);
        mySharedPreferences = new MySharedPreferences(context);
        customDialog = new CustomDialog(context, R.layout.custom_profile_sex);

        // Defaults when nothing is stored: empty avatar path, nickname 未填写, sex 女, empty
        // signature.
        Figure = mySharedPreferences.getString("figure", "");
        Nickname = mySharedPreferences.getString("nickname", "未填写");
        Sex = mySharedPreferences.getString("sex", "女");
        Summary = mySharedPreferences.getString("summary", "");


        lytFigure = findViewById(R.id.lytFigure);                    //头像
        lytNickname = findViewById(R.id.lytNickname);                //昵称
        lytSex = findViewById(R.id.lytSex);                          //性别
        lytSignature = findViewById(R.id.lytSignature);              //个性签名
        btnBack = findViewById(R.id.btnBack);                              //返回按钮
        imgFigure = findViewById(R.id.imgFigure);                       //头像
        txtNickname = findViewById(R.id.txtNickname);                    //昵称
        txtSex = findViewById(R.id.txtSex);                              //性别
        txtSummary = findViewById(R.id.txtSummary);                      //个性签名

        txtNickname.setText(Nickname);

        txtSex.setText(Sex);

        // The avatar is shown only if the path is non-empty, the file exists and it decodes to a
        // bitmap; otherwise the layout's image stays.
        if (Figure != null && !Figure.isEmpty()){
            File img = new File(Figure);
            if (img.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(Figure);
                if (bitmap != null){
                    imgFigure.setImageBitmap(bitmap); //给ImageView动态设置图片
                }
            }
        }

        if (Summary != null && !Summary.isEmpty()){
            txtSummary.setText(Summary);
        }

        /**
         * 返回按钮
         */
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMyProfile();                                                        //保存个人信息到服务器
            }
        });

        /**
         * 头像
         */
        lytFigure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 100 is the image pick; its result is passed on to the crop activity
                // under code 400.
                startActivityForResult(intent, 100);
            }
        });
        /**
         * 预览头像
         */
        imgFigure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, FigureActivity.class);
                startActivity(intent);
            }
        });

        /**
         * 昵称
         */
        lytNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, NicknameActivity.class);
                intent.putExtra("nickname", txtNickname.getText().toString().trim());
                // Code 200 marks the nickname result handled in onActivityResult.
                startActivityForResult(intent, 200);
            }
        });

        /**
         * 性别
         */
        lytSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is opened before its views are looked up, and the listeners are
                // attached again each time it opens.
                customDialog.openDialog();

                LinearLayout lytMale = customDialog.findViewById(R.id.lytMale);
                LinearLayout lytFemale = customDialog.findViewById(R.id.lytFemale);
                LinearLayout lytClose = customDialog.findViewById(R.id.lytClose);

                lytMale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choice goes to preferences at once, so it stays on the device even
                        // if the later server save does not succeed.
                        Sex = "男";
                        Sex_isChange = true;

                        mySharedPreferences.putString("sex", Sex);
                        mySharedPreferences.commit();

                        txtSex.setText(Sex);
                        customDialog.closeDialog();
                    }
                });

                lytFemale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Sex = "女";
                        Sex_isChange = true;

                        mySharedPreferences.putString("sex", Sex);
                        mySharedPreferences.commit();

                        txtSex.setText(Sex);
                        customDialog.closeDialog();
                    }
                });

                lytClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.closeDialog();
                    }
                });
            }
        });

        /**
         * 个性签名
         */
        lytSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, SignatureActivity.class);
                // The signature editor always receives a non-null "summary" extra; request code
                // 300 routes its result back.
                if (Summary == null || Summary.isEmpty()){
                    intent.putExtra("summary", "");
                }else {
                    intent.putExtra("summary", Summary);
                }
                startActivityForResult(intent, 300);
            }
        });
    }

    /**
     * 保存个人信息到服务器
     */
    private void saveMyProfile(){
        // With no flag set, the screen just finishes and sends nothing.
        if (Figure_isChange || Nickname_isChange || Sex_isChange || Summary_isChange){  //信息有改变
            // The caller gets RESULT_OK whenever something changed, set before the server call and
            // independent of its outcome.
            setResult(RESULT_OK, getIntent());
            if (myDevice.isNetworkConnected()){
                new Thread(){
                    @Override
                    public void run() {
                        String returnData;

                        Map<String, Object> params = new HashMap<>();
                        if (Nickname_isChange){
                            params.put("nickname", MySecurity.URLEncode(Nickname));
                        }
                        if (Sex_isChange){
                            // Sex is sent as a number: 女 becomes 0, any other value becomes 1.
                            if (Sex.equals("女")){
                                params.put("sex", 0);
                            }else {
                                params.put("sex", 1);
                            }
                        }

                        if (Summary_isChange){
                            params.put("summary", MySecurity.URLEncode(Summary));
                        }
                        if (Figure_isChange){
                            try {
                                // Blocks until the avatar upload thread counts down. For example,
                                // if the user crops and at once presses back, the post waits for
                                // the upload callback.
                                Figure_Uploaded.await();                                //等头像上传结束
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The avatar field is sent only when the upload produced a URL.
                            if (Figure_Http != null && !Figure_Http.isEmpty()){
                                params.put("avatar", MySecurity.URLEncode(Figure_Http));
                            }
                        }
                        // The activity finishes only after this request returns, through the
                        // finally block or the else branch, whatever the reply holds.
                        returnData = myHttpURLConnection.postServerReturnString(getString(R.string.app_host_aip_url).concat(getString(R.string.app_profile_url)), params);
                        if (returnData != null && !returnData.isEmpty()){
                            try {
                                JSONObject status = new JSONObject(returnData);
                                if (status.getString("status").equals("0")){

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }finally {
                                finish();
                            }
                        }else{
                            finish();
                        }
                    }
                }.start();
            }else {
                // When offline, changes stay only in preferences and the screen closes.
                finish();
            }
        }else {
            finish();
        }
    }

    /**
     * 上传头像，获取头像地址
     */
    private void saveMyFigure(){
        // No upload is started without a path or a network; the latch then keeps its count of 0.
        if (Figure != null && !Figure.isEmpty() && myDevice.isNetworkConnected()){
            // The latch is kept in both the field and a local. The callbacks count down the local,
            // so each thread releases the latch it created even if a later upload replaces the
            // field.
            final CountDownLatch uploaded = Figure_Uploaded = new CountDownLatch(1);
            new Thread(){
                @Override
                public void run() {
                    // First asks the upload endpoint for a token; the reply must have status "0"
                    // and a data.uptoken string.
                    String returnData = myHttpURLConnection.getServerReturnString(getString(R.string.app_host_upload_url),null);
                    if (returnData != null && !returnData.isEmpty()){
                        try {
                            JSONObject status = new JSONObject(returnData);
                            if (status.getString("status").equals("0")){
                                String token = status.getJSONObject("data").getString("uptoken");
                                if (token != null && !token.isEmpty()){
                                    // The upload client uses a fixed zone host from resources with
                                    // HTTPS off; put sends the file with a null key.
                                    UploadManager uploadManager = new UploadManager(new Configuration.Builder().zone(new FixedZone(new String[]{getString(R.string.app_upload_zone_host)})).useHttps(false).build());
                                    uploadManager.put(Figure, null, token, new UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo info, JSONObject res) {
                                            // Figure_Http is set only on an OK response with a
                                            // "url". The latch is counted down either way, so
                                            // saveMyProfile is not left waiting on this path.
                                            if (info.isOK()){
                                                try {
                                                    Figure_Http = res.getString("url");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            uploaded.countDown();
                                        }
                                    }, null);
                                    // Returning skips the countDown below, because the completion
                                    // callback does it. Every failed token path falls through to
                                    // it instead.
                                    return;                                             //上传结束时由上面放行
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    uploaded.countDown();
                }
            }.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK){     //成功执行
            if (requestCode == 100){
                Uri uri = intent.getData();
                if (uri != null){
                    // Reuses the returned intent to launch the crop action: 1:1 aspect, 300x300
                    // output, with return-data true so the bitmap comes back in the "data" extra.
                    intent.setAction("com.android.camera.action.CROP");   //调用系统裁剪
                    intent.setDataAndType(uri, "image/*");              //设置数据和类型
                    intent.putExtra("crop", "true");                    //设置为可裁剪
                    intent.putExtra("aspectX", 1);                      //aspectX aspectY 是宽高的比例
                    intent.putExtra("aspectY", 1);

                    intent.putExtra("outputX", 300);                    //outputX outputY 是裁剪图片宽高
                    intent.putExtra("outputY", 300);

                    intent.putExtra("scale", true);                     //设置是否能缩放

                    intent.putExtra("return-data", true);               //设置是否返回数据
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

                    intent.putExtra("noFaceDetection", true);           //设置是否脸部识别
                    startActivityForResult(intent, 400);
                }
            }

            if (requestCode == 200){
                // Empty or missing results leave the nickname and its flag unchanged; the same
                // rule holds for the signature below.
                String nickname = intent.getStringExtra("nickname");
                if (nickname != null && !nickname.isEmpty()){
                    Nickname = nickname;
                    mySharedPreferences.putString("nickname", Nickname);
                    mySharedPreferences.commit();
                    Nickname_isChange = true;
                    txtNickname.setText(Nickname);
                }
            }

            if (requestCode == 300){
                String summary = intent.getStringExtra("summary");
                if (summary != null && !summary.isEmpty()){
                    Summary = summary;
                    mySharedPreferences.putString("summary", Summary);
                    mySharedPreferences.commit();
                    Summary_isChange = true;
                    txtSummary.setText(Summary);
                }
            }

            if (requestCode == 400){
                // Reads the cropped bitmap that the crop activity returned in the "data" extra.
                Bitmap bitmap = intent.getParcelableExtra("data");
                if (bitmap != null){
                    imgFigure.setImageBitmap(bitmap);
                    // Any existing figure.jpg is deleted, then the bitmap is written as JPEG at
                    // quality 100, with the stream closed in finally.
                    File image = new File(getFilesDir(),"figure.jpg");
                    if (image.exists()){
                        image.delete();
                    }

                    try {
                        FileOutputStream outputStream = new FileOutputStream(image);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }

                        // The path and change flag are updated only after the write succeeds. The
                        // upload then starts, and saveMyProfile later waits for it.
                        Figure = image.getPath();
                        Figure_isChange = true;

                        mySharedPreferences.putString("figure", Figure);
                        mySharedPreferences.commit();

                        saveMyFigure();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // The back key saves as well, then falls through to the default key handling.
            saveMyProfile();
        }
        return super.onKeyDown(keyCode, event);
    }
}
