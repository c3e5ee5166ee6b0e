/*
 * A bridge object whose @JavascriptInterface methods let script in the page of a CustomBrowser
 * open native dialogs, show floating buttons over the page, launch activities and run HTTP
 * requests. Most entry points take a JSON string, read optional keys, and do nothing when a
 * required key is missing or blank; parse errors are only printed. Methods that touch views post
 * their work to the UI thread through the context, because bridge calls arrive on a WebView
 * background thread. Results return to the page as script strings given to
 * customBrowser.loadJavascript, sometimes after a quoted placeholder such as 'message' or 'json'
 * is replaced with escaped data. The context must be an Activity, since most methods cast it to
 * one.
 */
package com.ixnodex.platform.shalou.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnodex.platform.shalou.LoginActivity;
import com.ixnodex.platform.shalou.PictureActivity;
import com.ixnodex.platform.shalou.R;
import com.ixnodex.platform.shalou.WebActivity;
import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MyHttpURLConnection;
import com.ixnodex.platform.shalou.common.MySharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APPJSPlus {
    public static final String TAG = "APPJSPlus";
    private Context context;
    private MyDevice myDevice;
    private CustomBrowser customBrowser;
    private CustomProgressDialog customProgressDialog;
    private CustomAlertDialog customAlertDialog;
    private CustomConfirmDialog customConfirmDialog;
    /**
     * Floating views are looked up once from the browser layout; the open*Floating methods only
     * attach click listeners and make them visible, and this class never hides them again.
     */
    private ImageView imgFloatBack, imgFloatAd, imgFloatComment, imgFloatShare;
    private TextView txtFloatComment;

    //初始化
    public APPJSPlus(Context _context, CustomBrowser _customBrowser) {
        context = _context;
        myDevice = new MyDevice(context);
        customBrowser = _customBrowser;
        // Must run after customBrowser is assigned, because initControls looks up every floating
        // view inside it.
        initControls();
    }

    //初始化控件
    private void initControls() {
        imgFloatBack = customBrowser.findViewById(R.id.imgfloatBack);
        imgFloatAd = customBrowser.findViewById(R.id.imgfloatAd);
        imgFloatComment = customBrowser.findViewById(R.id.imgfloatComment);
        txtFloatComment = customBrowser.findViewById(R.id.txtfloatComment);
        imgFloatShare = customBrowser.findViewById(R.id.imgfloatShare);
        // The progress, alert and confirm dialogs are built once and reused, so a second open call
        // reuses the same instance and replaces its click listeners; message, reward, lucky,
        // author and share dialogs are built fresh on each call instead.
        customProgressDialog = new CustomProgressDialog(context, R.style.ProgressDialog);
        customAlertDialog = new CustomAlertDialog(context, R.style.Dialog);
        customConfirmDialog = new CustomConfirmDialog(context, R.style.Dialog);
    }

    //打开进度对话框
    @JavascriptInterface
    public void openProgressDialog(final String json) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stays null when the JSON is malformed or has no "message" key, and then no
                // dialog appears: {"message":"Loading"} opens it, while {} or plain text does
                // nothing.
                String message = null;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("message")) {
                        message = jsonObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (message != null && !message.isEmpty()) {
                    customProgressDialog.openProgressDialog(message);
                }
            }
        });
    }

    //关闭进度对话框
    @JavascriptInterface
    public void closeProgressDialog() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posting to the UI queue keeps the order of calls, so a close that follows an
                // open from the page runs after that open rather than before it.
                customProgressDialog.closeProgressDialog();
            }
        });
    }

    //打开消息对话框
    @JavascriptInterface
    public void openMessageDialog(final String json) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Defaults used when a key is absent; any other string given for duration or
                // position is passed unchanged to the message dialog.
                String message = null, duration = "short", position = "bottom";
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("message")) {
                        message = jsonObject.getString("message");
                    }
                    if (jsonObject.has("duration")) {
                        duration = jsonObject.getString("duration");
                    }
                    if (jsonObject.has("position")) {
                        position = jsonObject.getString("position");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (message != null && !message.isEmpty()) {
                    // A new message dialog per call, so several messages can be requested back to
                    // back without sharing state.
                    CustomMessageDialog customMessageDialog = new CustomMessageDialog(context);
                    customMessageDialog.openMessageDialog(message, duration, position);
                }
            }
        });
    }

    //打开警告对话框
    @JavascriptInterface
    public void openAlertDialog(final String json) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = null, callback = null;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("message")) {
                        message = jsonObject.getString("message");
                    }
                    if (jsonObject.has("callback")) {
                        callback = jsonObject.getString("callback");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Both message and callback are required; an alert requested without a callback
                // script is silently skipped.
                if (message != null && !message.isEmpty() && callback != null && !callback.isEmpty()) {
                    final String strCallback = callback;
                    customAlertDialog.openAlertDialog(message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing first means the callback script runs with the alert already
                            // dismissed, so the callback may open another alert on the same reused
                            // instance.
                            customAlertDialog.closeAlertDialog();
                            customBrowser.loadJavascript(strCallback);
                        }
                    });
                }
            }
        });
    }

    //打开确认对话框
    @JavascriptInterface
    public void openConfirmDialog(final String json) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = null, confirmCallback = null, cancelCallback = null;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("message")) {
                        message = jsonObject.getString("message");
                    }
                    if (jsonObject.has("confirmCallback")) {
                        confirmCallback = jsonObject.getString("confirmCallback");
                    }
                    if (jsonObject.has("cancelCallback")) {
                        cancelCallback = jsonObject.getString("cancelCallback");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // All three fields are required; missing either callback means no confirm dialog
                // at all.
                if (message != null && !message.isEmpty() && confirmCallback != null && !confirmCallback.isEmpty() && cancelCallback != null && !cancelCallback.isEmpty()) {
                    final String strConfirmCallback = confirmCallback;
                    final String strCancelCallback = cancelCallback;
                    customConfirmDialog.openConfirmDialog(message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customConfirmDialog.closeConfirmDialog();
                            customBrowser.loadJavascript(strConfirmCallback);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customConfirmDialog.closeConfirmDialog();
                            customBrowser.loadJavascript(strCancelCallback);
                        }
                    });
                }
            }
        });
    }

    //打开登录对话框
    @JavascriptInterface
    public void openLoginDialog() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Takes no arguments from the page and always starts the login screen on top of
                // the current activity.
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
            }
        });
    }

    //打开打赏对话框
    @JavascriptInterface
    public void openRewardDialog(final String json) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String nickname = null, figure = null, callback = null;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("nickname")) {
                        nickname = jsonObject.getString("nickname");
                    }
                    if (jsonObject.has("figure")) {
                        figure = jsonObject.getString("figure");
                    }
                    if (jsonObject.has("callback")) {
                        callback = jsonObject.getString("callback");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Every field is required; the browser is handed to the reward dialog along with
                // the callback script string.
                if (nickname != null && !nickname.isEmpty() && figure != null && !figure.isEmpty() && callback != null && !callback.isEmpty()) {
                    CustomRewardDialog customRewardDialog = new CustomRewardDialog(context, R.style.Dialog, customBrowser);
                    customRewardDialog.openRewardDialog(nickname, figure, callback);
                }
            }
        });

    }

    //打开评论对话框
    @JavascriptInterface
    public void openCommentDialog(final String json) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = null, callback = null;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("message")) {
                        message = jsonObject.getString("message");
                    }
                    if (jsonObject.has("callback")) {
                        callback = jsonObject.getString("callback");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Unlike the other dialogs, an empty message is accepted here: it keeps whatever
                // text the comment box already holds, while a non-empty message replaces it.
                if (message != null && callback != null && !callback.isEmpty()) {
                    final String strCallback = callback;
                    final LinearLayout lytComment = customBrowser.findViewById(R.id.lytComment);
                    CustomRoundImageView imgFigure = lytComment.findViewById(R.id.imgFigure);
                    // Resets the avatar to the bundled image first, so a stale bitmap from an
                    // earlier call is never left showing when no local avatar can be loaded.
                    imgFigure.setImageResource(R.mipmap.img_figure);
                    //获取本地头像
                    MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
                    // The stored preference is treated as a file path; the avatar is replaced only
                    // when that file exists and decodes to a bitmap.
                    String Figure = mySharedPreferences.getString("figure", "");
                    if (Figure != null && !Figure.isEmpty()) {
                        File file = new File(Figure);
                        if (file.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(Figure);
                            if (bitmap != null) {
                                imgFigure.setImageBitmap(bitmap);
                            }
                        }
                    }
                    final EditText txtComment = lytComment.findViewById(R.id.txtComment);
                    if (message != null && !message.isEmpty()) {
                        txtComment.setText(message);
                    }
                    ImageView imgPostComment = lytComment.findViewById(R.id.imgPostComment);
                    // Re-set on every call, so the send button always runs the callback from the
                    // most recent request.
                    imgPostComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the current text at click time and trims it; a comment that is
                            // empty or only spaces sends nothing and keeps the box as is.
                            String strMessage = ((EditText) lytComment.findViewById(R.id.txtComment)).getText().toString().trim();
                            if (strMessage != null && !strMessage.isEmpty()) {
                                //转义评论内容，防止破坏脚本字符串
                                String escapedMessage = strMessage.replace("\\", "\\\\").replace("\'", "\\\'")
                                        .replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                                        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
                                        .replace("<", "\\x3c");
                                // Backslashes are doubled first so the backslashes added by later
                                // replacements are not doubled again; "<" becomes \x3c so a
                                // "</script>" sequence cannot appear. Every quoted 'message' in
                                // the callback is replaced: callback send('message') with text
                                // It's becomes send('It\'s').
                                customBrowser.loadJavascript(strCallback.replace("\'message\'", "\'" + escapedMessage + "\'"));
                                ((EditText) lytComment.findViewById(R.id.txtComment)).setText("");
                                //隐藏键盘
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                // After sending, the box is cleared and the keyboard hidden from
                                // the window that currently holds focus.
                                imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    });
                    // The first call only reveals the comment bar; a call made while it is already
                    // visible focuses the text box and raises the keyboard instead.
                    if (lytComment.getVisibility() == View.VISIBLE) {
                        //让EditText获取焦点
                        txtComment.requestFocus();
                        //显示键盘
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(txtComment, 0);
                    } else {
                        lytComment.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    //打开抽奖对话框
    @JavascriptInterface
    public void openLuckyDialog(final String json) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The raw JSON is passed on unparsed; this method checks none of its content.
                CustomLuckyDialog customLuckyDialog = new CustomLuckyDialog(context);
                customLuckyDialog.openLuckyDialog(json);
            }
        });
    }

    //打开历史返回浮标
    @JavascriptInterface
    public void openHistoryFloating() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tapping the back float finishes the activity hosting the browser rather than
                // stepping back in web history.
                imgFloatBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity) context).finish();
                    }
                });
                imgFloatBack.setVisibility(View.VISIBLE);
            }
        });
    }

    //打开广告浮标
    @JavascriptInterface
    public void openAdFloating(final String json) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgFloatAd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The JSON is parsed at tap time, not when the float is shown; a malformed
                        // string or missing "url" makes the tap do nothing.
                        String url = null;
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.has("url")) {
                                url = jsonObject.getString("url");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (url != null && !url.isEmpty()) {
                            Intent intent = new Intent(context, WebActivity.class);
                            intent.putExtra("url", url);
                            context.startActivity(intent);
                        }
                    }
                });
                imgFloatAd.setVisibility(View.VISIBLE);
            }
        });
    }

    //打开评论浮标
    @JavascriptInterface
    public void openCommentFloating(final String json) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows "0" when the key is missing or the JSON fails to parse; getString coerces
                // numbers, so {"comment":12} shows 12.
                String comment = "0";
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("comment")) {
                        comment = jsonObject.getString("comment");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                txtFloatComment.setText(comment);
                imgFloatComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same tap handling as the ad float: the URL is read from the captured
                        // JSON on each tap and opened in a WebActivity.
                        String url = null;
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.has("url")) {
                                url = jsonObject.getString("url");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (url != null && !url.isEmpty()) {
                            Intent intent = new Intent(context, WebActivity.class);
                            intent.putExtra("url", url);
                            context.startActivity(intent);
                        }
                    }
                });
                imgFloatComment.setVisibility(View.VISIBLE);
                txtFloatComment.setVisibility(View.VISIBLE);
            }
        });
    }

    //打开分享浮标
    @JavascriptInterface
    public void openShareFloating(final String json) {
        // Logs the raw share JSON at error level on the calling bridge thread, before any UI work
        // is posted.
        Log.e(TAG, "openShareFloating:" + json);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgFloatShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new share dialog is built on each tap from the JSON captured when the
                        // float was opened.
                        CustomShareDialog customShareDialog = new CustomShareDialog(context, json);
                        customShareDialog.openShareDialog();
                    }
                });
                imgFloatShare.setVisibility(View.VISIBLE);
            }
        });
    }

    //打开赞赏对话框
    @JavascriptInterface
    public void openAuthorDialog(final String json) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Like the lucky dialog, the JSON is forwarded unparsed.
                CustomAuthorDialog customAuthorDialog = new CustomAuthorDialog(context, R.style.Dialog);
                customAuthorDialog.openAuthorDialog(json);
            }
        });
    }

    //将返回内容转换为脚本字面量（JSON原样序列化，其他内容按字符串处理）
    private static String toScriptLiteral(String text) {
        // Produces text that can stand in a script where a value is expected: a single JSON value
        // keeps its JSON form, anything else becomes a quoted string. For example, {"a":1} stays
        // {"a":1}, 42 stays 42, and the plain word ok becomes "ok".
        String literal;
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            //后面还有内容时不是单个JSON值，整段按字符串处理
            if (tokener.nextClean() != 0) {
                literal = JSONObject.quote(text);
            } else if (value instanceof String) {
                // A top-level JSON string is re-quoted from its decoded value, so escapes come out
                // in the form quote produces.
                literal = JSONObject.quote((String) value);
            } else if (value instanceof JSONObject || value instanceof JSONArray
                    || value instanceof Number || value instanceof Boolean || value == JSONObject.NULL) {
                // Objects and arrays serialise compactly, numbers and booleans print as written,
                // and JSON null prints as null.
                literal = value.toString();
            } else {
                literal = JSONObject.quote(text);
            }
        } catch (JSONException e) {
            // Text that is not valid JSON at all is quoted whole.
            literal = JSONObject.quote(text);
        }
        return literal.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029").replace("<", "\\u003c");
    }

    //设置网页滚动
    @JavascriptInterface
    public void setWebScroll(boolean isWebScroll) {
        // Sets a static, process-wide flag on the calling bridge thread, inverted from the
        // argument: the page passing true stores false.
        CustomViewPager.isCanScroll = !isWebScroll;
    }

    //打开图片对话框
    @JavascriptInterface
    public void openPictureDialog(String jsonPicture) {
        // The two lists stay the same length: each accepted entry adds one URL and one
        // description, "" when "imgdes" is absent. For
        // [{"imgurl":"a"},{"imgdes":"x"},{"imgurl":"b","imgdes":"y"}] the lists become [a, b] and
        // ["", y]; entries without "imgurl" are dropped.
        ArrayList<String> imgUrl = new ArrayList<>();
        ArrayList<String> imgDes = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonPicture);
            for (int i = 0; i < jsonArray.length(); i++) {
                // An element that is not an object throws ClassCastException, caught by the
                // general catch below; pictures read before that element are still shown.
                JSONObject json = (JSONObject) jsonArray.get(i);
                if (json.has("imgurl")) {
                    imgUrl.add(json.getString("imgurl"));
                    if (json.has("imgdes")) {
                        imgDes.add(json.getString("imgdes"));
                    } else {
                        imgDes.add("");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (imgUrl.size() > 0) {
            // Skips launching when myDevice reports PictureActivity already running, so repeated
            // taps do not stack viewers.
            if (!myDevice.activityIsRun("PictureActivity")) {
                Intent intent = new Intent(context, PictureActivity.class);
                intent.putExtra("imgUrl", imgUrl);
                intent.putExtra("imgDes", imgDes);
                context.startActivity(intent);
            }
        }
    }

    //HTTP请求
    @JavascriptInterface
    public void httpRequest(final String json) {
        // Options are parsed on the calling bridge thread; only "url" is required, and every
        // callback is optional.
        String url = null, method = null, params = null, beforeCallback = null, successCallback = null, errorCallback = null, completeCallback = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("url")) {
                url = jsonObject.getString("url");
            }
            if (jsonObject.has("method")) {
                method = jsonObject.getString("method");
            }
            if (jsonObject.has("params")) {
                params = jsonObject.getString("params");
            }
            if (jsonObject.has("beforeCallback")) {
                beforeCallback = jsonObject.getString("beforeCallback");
            }
            if (jsonObject.has("successCallback")) {
                successCallback = jsonObject.getString("successCallback");
            }
            if (jsonObject.has("errorCallback")) {
                errorCallback = jsonObject.getString("errorCallback");
            }
            if (jsonObject.has("completeCallback")) {
                completeCallback = jsonObject.getString("completeCallback");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (url != null && !url.isEmpty()) {
            final String strUrl = url;
            final String strMethod = method;
            final String strParams = params;
            final String strBeforeCallback = beforeCallback;
            final String strSuccessCallback = successCallback;
            final String strErrorCallback = errorCallback;
            final String strCompleteCallback = completeCallback;
            // Each request runs on its own new thread, and each callback is posted back to the UI
            // thread, where loadJavascript is called.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MyHttpURLConnection myHttpURLConnection = new MyHttpURLConnection(context);
                    Map<String, Object> map = new HashMap<>();
                    // Every parameter value becomes a string through getString, so a nested object
                    // is sent as its JSON text; params that fail to parse leave the map empty.
                    if (strParams != null && !strParams.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(strParams);
                            Iterator keys = jsonObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next().toString();
                                String value = jsonObject.getString(key);
                                map.put(key, value);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Posted before the request starts; the before, success-or-error and complete
                    // callbacks enter the UI queue in that order and so run in that order.
                    if (strBeforeCallback != null && !strBeforeCallback.isEmpty()) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                customBrowser.loadJavascript(strBeforeCallback);
                            }
                        });
                    }
                    String result = "";
                    //未指定请求方式时按GET处理
                    if (strMethod != null && strMethod.toLowerCase().equals("post")) {
                        result = myHttpURLConnection.postServerReturnString(strUrl, map);
                    } else {
                        result = myHttpURLConnection.getServerReturnString(strUrl, map);
                    }
                    // A null or empty response counts as an error; the error callback receives no
                    // detail about what failed.
                    if (result != null && !result.isEmpty()) {
                        if (strSuccessCallback != null && !strSuccessCallback.isEmpty()) {
                            // The literal is built on the worker thread, so only the
                            // loadJavascript call waits for the UI thread.
                            final String json = toScriptLiteral(result);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each quoted 'json' placeholder is replaced by the literal,
                                    // so done('json') with the response {"a":1} becomes
                                    // done({"a":1}), and with the response ok becomes done("ok").
                                    customBrowser.loadJavascript(strSuccessCallback.replace("\'json\'", json));
                                }
                            });
                        }
                    } else {
                        if (strErrorCallback != null && !strErrorCallback.isEmpty()) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customBrowser.loadJavascript(strErrorCallback);
                                }
                            });
                        }
                    }
                    // Runs after either outcome, even when neither a success nor an error callback
                    // was given.
                    if (strCompleteCallback != null && !strCompleteCallback.isEmpty()) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                customBrowser.loadJavascript(strCompleteCallback);
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
