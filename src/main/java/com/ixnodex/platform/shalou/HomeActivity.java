/*
 * Builds the app's home screen: a four-page swipe pager whose first three pages are browsers
 * loading web sections and whose last page is a local "my" page showing the stored user profile.
 * The bottom radio group and the pager drive each other, so choosing a tab moves the pager and
 * swiping checks the matching tab. Selecting the last page fills it from shared preferences and,
 * when a session key is stored, refreshes it from the server on a background thread. Child screens
 * come back through onActivityResult with request code 100 (profile or settings) or 500 (login),
 * which reload the profile from preferences or from the server.
 */
package com.ixnodex.platform.shalou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MyFigureManager;
import com.ixnodex.platform.shalou.common.MyHttpURLConnection;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.common.MyVersionManager;
import com.ixnodex.platform.shalou.custom.CustomBrowser;
import com.ixnodex.platform.shalou.custom.CustomRoundImageView;
import com.ixnodex.platform.shalou.custom.CustomViewPager;
import com.ixnodex.platform.shalou.custom.CustomWebView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    private Context context;
    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    private MySharedPreferences mySharedPreferences;

    private ArrayList<View> pageViews;
    private CustomViewPager viewPager;
    private LinearLayout lytFooter;
    private RadioGroup radioGroup;
    private RadioButton radio1, radio2, radio3, radio4;

    /**
     * Profile values shared by setMyHome, getMyProfile and onActivityResult; getMyProfile assigns
     * them on its worker thread and reads them again inside the runnable it posts to the UI
     * thread.
     */
    private String Session_Key, Figure, Nickname, Sex, Summary;
    private CustomRoundImageView imgFigure;
    private TextView txtNickname;
    private ImageView imgSex;
    private TextView txtSummary;
    private LinearLayout lytProfile, lytWallet, lytFavorite, lytSubscription, lytSetting;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        context = this;
        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
        mySharedPreferences = new MySharedPreferences(context);

        viewPager = findViewById(R.id.viewPager_home);
        lytFooter = findViewById(R.id.lytFooter);
        radioGroup = findViewById(R.id.radioGroup);
        radio1 = findViewById(R.id.radio1);
        radio2 = findViewById(R.id.radio2);
        radio3 = findViewById(R.id.radio3);
        radio4 = findViewById(R.id.radio4);

        // 初始化 ViewPage 视图列表
        pageViews = new ArrayList<>();
        // Page order matches the four radio buttons; the first three reuse the web_home layout and
        // differ only by URL, while the fourth is the profile page.
        int[] pageIds = {R.layout.web_home, R.layout.web_home, R.layout.web_home, R.layout.my_home};
        // Has one entry fewer than pageIds because the last page loads no URL, so index i here
        // must stay aligned with page i.
        int[] pageUrls = {R.string.app_recommend_url, R.string.app_catalog_url, R.string.app_experience_url};

        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < pageIds.length; i++) {
            View view = inflater.inflate(pageIds[i], null);
            // True for i = 0, 1 and 2, so each browser page loads the host URL followed by its own
            // path, e.g. i = 1 loads app_host_web_url plus app_catalog_url; i = 3 skips this, so
            // pageUrls is never read past its end.
            if (i < (pageIds.length - 1)) {
                CustomBrowser customBrowser = view.findViewById(R.id.customBrowser);
                customBrowser.loadUrl(getString(R.string.app_host_web_url).concat(getString(pageUrls[i])));
            }
            pageViews.add(view);
        }

        // 设置预加载页面数量
        viewPager.setOffscreenPageLimit(pageViews.size());
        // 设置 ViewPage adapter
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so an identity
                // comparison is enough.
                return view == object;
            }

            // Pages are never inflated here; the views built once above are re-added, so a page
            // that was removed and added again keeps its loaded web content.
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pageViews.get(position), 0);
                return pageViews.get(position);
            }

            // Only detaches the view; it stays in pageViews so a later instantiateItem can attach
            // it again.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView(pageViews.get(position));
            }
        });
        // 页面切换时同步底部选项
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Mirrors a swipe onto the tabs; the resulting checked-change callback asks the
                // pager for the page it is already showing.
                if (position == 0) {
                    radioGroup.check(radio1.getId());
                } else if (position == 1) {
                    radioGroup.check(radio2.getId());
                } else if (position == 2) {
                    radioGroup.check(radio3.getId());
                } else if (position == 3) {
                    radioGroup.check(radio4.getId());
                    // The profile page is refreshed on every visit so values changed elsewhere
                    // appear; each visit also registers its click listeners again and, when logged
                    // in, starts another server refresh.
                    setMyHome();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // 初始当前页面
        viewPager.setCurrentItem(0, true);
        // Checked before the checked-change listener below is registered, so this initial check
        // does not call back into the pager.
        radioGroup.check(radio1.getId());

        // Tab-to-page mapping must stay in the same order as onPageSelected: radio1 to radio4 are
        // pages 0 to 3.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radio1.getId()) {
                    viewPager.setCurrentItem(0, true);
                } else if (checkedId == radio2.getId()) {
                    viewPager.setCurrentItem(1, true);
                } else if (checkedId == radio3.getId()) {
                    viewPager.setCurrentItem(2, true);
                } else if (checkedId == radio4.getId()) {
                    viewPager.setCurrentItem(3, true);
                }
            }
        });

        // 检测版本升级
        if (myDevice.isNetworkConnected()) {
            // The version check runs once per creation and only when myDevice reports a network
            // connection.
            MyVersionManager myVersionManager = new MyVersionManager(context);
            myVersionManager.execute();
        }
    }

    /**
     * Reads the cached profile from preferences, falling back to an anonymous nickname, the female
     * marker and a placeholder summary, then binds the profile page's views through activity-wide
     * findViewById, which finds them only once the my_home page is attached to the pager, and
     * wires the entry rows.
     */
    private void setMyHome() {
        Session_Key = mySharedPreferences.getString("session_key", "");
        Figure = mySharedPreferences.getString("figure", "");
        Nickname = mySharedPreferences.getString("nickname", "匿名用户");
        Sex = mySharedPreferences.getString("sex", "女");
        Summary = mySharedPreferences.getString("summary", "这家伙很懒，暂未填写");

        imgFigure = findViewById(R.id.imgFigure);
        txtNickname = findViewById(R.id.txtNickname);
        imgSex = findViewById(R.id.imgSex);
        txtSummary = findViewById(R.id.txtSummary);
        lytProfile = findViewById(R.id.lytProfile);
        lytWallet = findViewById(R.id.lytWallet);
        lytFavorite = findViewById(R.id.lytFavorite);
        lytSubscription = findViewById(R.id.lytSubscription);
        lytSetting = findViewById(R.id.lytSetting);

        // 设置头像
        if (Figure != null && !Figure.isEmpty()) {
            File file = new File(Figure);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(Figure);
                if (bitmap != null) {
                    imgFigure.setImageBitmap(bitmap);
                }
            }
        }

        // 个人信息点击事件
        lytProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The session key is re-read at click time rather than taken from the field, so a
                // login finished after the page was built counts; an empty key opens login with
                // request 500, which onActivityResult answers with a server refresh, and otherwise
                // the profile opens with request 100, after which onActivityResult reloads from
                // preferences.
                Session_Key = mySharedPreferences.getString("session_key", "");
                if (Session_Key == null || Session_Key.isEmpty()) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivityForResult(intent, 500);
                } else {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    startActivityForResult(intent, 100);
                }
            }
        });

        // 收藏点击事件
        lytFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session_Key = mySharedPreferences.getString("session_key","");
                if(Session_Key == null || Session_Key.isEmpty()) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivityForResult(intent, 500);
                } else {
                    // Favorites and subscriptions are started without a request code, so returning
                    // from them does not refresh this page.
                    Intent intent = new Intent(context, FavoriteActivity.class);
                    intent.putExtra("url", getString(R.string.app_host_web_url).concat(getString(R.string.app_favorite_url)));
                    context.startActivity(intent);
                }
            }
        });

        // 订阅点击事件
        lytSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session_Key = mySharedPreferences.getString("session_key","");
                if(Session_Key == null || Session_Key.isEmpty()) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivityForResult(intent, 500);
                } else {
                    Intent intent = new Intent(context, SubscriptionActivity.class);
                    intent.putExtra("url", getString(R.string.app_host_web_url).concat(getString(R.string.app_subscription_url)));
                    context.startActivity(intent);
                }
            }
        });

        txtNickname.setText(Nickname);
        // Any value other than the female marker, including the male marker written by
        // getMyProfile, shows the male icon.
        if (Sex.equals("女")) {
            imgSex.setImageResource(R.mipmap.icon_sex_female);
        } else {
            imgSex.setImageResource(R.mipmap.icon_sex_male);
        }

        // The getString default covers only a missing key, so an empty string stored under
        // "summary" is replaced here as well.
        if (Summary != null && !Summary.isEmpty()) {
            txtSummary.setText(Summary);
        } else {
            txtSummary.setText("这家伙很懒，暂未填写");
        }

        lytWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session_Key = mySharedPreferences.getString("session_key","");
                if (Session_Key == null || Session_Key.isEmpty()) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivityForResult(intent, 500);
                } else {
                    Intent intent = new Intent(context, WalletActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 设置点击事件
        lytSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Session_Key = mySharedPreferences.getString("session_key", "");
                if (Session_Key == null || Session_Key.isEmpty()) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivityForResult(intent, 500);
                } else {
                    Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
                    startActivityForResult(intent, 100);
                }
            }
        });

        // Uses the key read at the top of this method, so a server refresh is attempted only for a
        // logged-in user.
        if (Session_Key != null && !Session_Key.isEmpty()) {
            getMyProfile();
        }
    }

    /**
     * Fetches the profile on a new thread, stores nickname, sex and summary in preferences, then
     * updates the views on the UI thread; nothing happens without a network connection.
     */
    private void getMyProfile() {
        if (myDevice.isNetworkConnected()) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // The blocking request runs on this worker thread, not the UI thread.
                    String requestString = getString(R.string.app_host_aip_url).concat(getString(R.string.app_profile_url));
                    String responseString = myHttpURLConnection.getServerReturnString(requestString, null);
                    if (responseString != null && !responseString.isEmpty()) {
                        try {
                            JSONObject responseObject = new JSONObject(responseString);
                            String status = responseObject.getString("status");
                            // Only status "0" with a "data" member counts as success, and "data"
                            // is itself a JSON string parsed a second time; any other status
                            // leaves views and preferences unchanged.
                            if (status.equals("0")) {
                                if (responseObject.has("data")) {
                                    String data = responseObject.getString("data");
                                    JSONObject jsonObject = new JSONObject(data);

                                    // getString throws JSONException when a key is missing, which
                                    // is caught below, so all four keys must be present before
                                    // anything is stored or shown.
                                    Figure = jsonObject.getString("avatar");
                                    Nickname = jsonObject.getString("nickname");
                                    Sex = jsonObject.getString("sex");
                                    Summary = jsonObject.getString("summary");

                                    // An empty nickname or summary is replaced for display only
                                    // and not written, so the previously stored value stays in
                                    // preferences.
                                    if (Nickname != null && !Nickname.isEmpty()) {
                                        mySharedPreferences.putString("nickname", Nickname);
                                    } else {
                                        Nickname = "匿名用户";
                                    }
                                    // The server sends "0" for female; any other value, e.g. "1",
                                    // "" or null, becomes the male marker, and the result is
                                    // always written.
                                    if (Sex != null && Sex.equals("0")) {
                                        Sex = "女";
                                    } else {
                                        Sex = "男";
                                    }
                                    mySharedPreferences.putString("sex", Sex);
                                    if (Summary != null && !Summary.isEmpty()) {
                                        mySharedPreferences.putString("summary", Summary);
                                    } else {
                                        Summary = "这家伙很懒，暂未填写";
                                    }
                                    // Makes the puts above take effect; setMyHome and
                                    // onActivityResult later read these keys back.
                                    mySharedPreferences.commit();

                                    // Views may only be changed on the UI thread, so the parsed
                                    // values are applied through runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtNickname.setText(Nickname);
                                            if (Sex.equals("女")) {
                                                imgSex.setImageResource(R.mipmap.icon_sex_female);
                                            } else {
                                                imgSex.setImageResource(R.mipmap.icon_sex_male);
                                            }
                                            txtSummary.setText(Summary);
                                        }
                                    });

                                    if (Figure != null && !Figure.isEmpty() && Figure.startsWith("http://")) {
                                        MyFigureManager myFigureManager = new MyFigureManager(context, imgFigure, true);
                                        myFigureManager.execute(Figure);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            thread.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Profile or settings finished with RESULT_OK: everything is re-read from preferences,
            // since the child screen may have changed it, and the views are looked up the same way
            // setMyHome does.
            if (requestCode == 100) {
                Figure = mySharedPreferences.getString("figure", "");
                Nickname = mySharedPreferences.getString("nickname", "匿名用户");
                Sex = mySharedPreferences.getString("sex", "女");
                Summary = mySharedPreferences.getString("summary", "这家伙很懒，暂未填写");

                imgFigure = findViewById(R.id.imgFigure);
                txtNickname = findViewById(R.id.txtNickname);
                imgSex = findViewById(R.id.imgSex);
                txtSummary = findViewById(R.id.txtSummary);
                if (Figure != null && !Figure.isEmpty()) {
                    File file = new File(Figure);
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(Figure);
                        if (bitmap != null) {
                            imgFigure.setImageBitmap(bitmap);
                        }
                    }
                }

                txtNickname.setText(Nickname);
                if (Sex.equals("女")) {
                    imgSex.setImageResource(R.mipmap.icon_sex_female);
                } else {
                    imgSex.setImageResource(R.mipmap.icon_sex_male);
                }

                if (Summary != null && !Summary.isEmpty()) {
                    txtSummary.setText(Summary);
                } else {
                    txtSummary.setText("这家伙很懒，暂未填写");
                }
            }

            // 登录返回
            if (requestCode == 500) {
                // Back from login with RESULT_OK, so the profile is fetched from the server;
                // getMyProfile does nothing without a network connection.
                getMyProfile();
            }
        }

        // Result code 1000 from any child closes the home screen too, whatever the request code,
        // and is checked separately from the RESULT_OK handling above.
        if (resultCode == 1000) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the status bar and the bottom tabs, giving the pager the whole screen;
        // portrait restores both, and any other orientation changes nothing.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            lytFooter.setVisibility(View.GONE);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            lytFooter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Visits only pages currently attached as pager children; the instanceof check skips pages
        // whose lookup finds nothing or a view of another type.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View view = viewPager.getChildAt(i).findViewById(R.id.customWebView);
            if (view instanceof CustomWebView) {
                ((CustomWebView) view).removeAllViews();
                ((CustomWebView) view).destroy();
            }
        }
        viewPager.destroyDrawingCache();
        super.onDestroy();
    }
}
