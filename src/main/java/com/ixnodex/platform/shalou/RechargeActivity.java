/*
 * Lets the user top up a balance by entering an amount and choosing between WeChat Pay and Alipay,
 * then starts the chosen payment. The amount field's watcher limits input to two decimals and
 * controls the clear button and the Next button, while a bottom dialog sets the payment label.
 * Next checks the stored user id, the amount and the network, then calls WeixinOrder or
 * AlipayOrder. Each runs in two stages on worker threads: it posts the user id and amount to the
 * server to get a prepared order, then hands that order to the payment SDK. When the SDK call
 * returns, the activity sets RESULT_OK and finishes; any failure instead shows a message dialog.
 */
package com.ixnodex.platform.shalou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MyHttpURLConnection;
import com.ixnodex.platform.shalou.common.MySecurity;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.custom.CustomDialog;
import com.ixnodex.platform.shalou.custom.CustomMessageDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends AppCompatActivity
{
    private Context context;
    /**
     * The launching intent, returned unchanged as the result data when a payment has been handed
     * to an SDK.
     */
    private Intent intent;
    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    private MySharedPreferences mySharedPreferences;
    /**
     * Built on the custom_wallet_account layout, which supplies the WeChat, Alipay and close rows
     * used by the payment picker.
     */
    private CustomDialog customDialog;
    private CustomMessageDialog customMessageDialog;

    private Button btnBack,btnClearMoney,btnNext;
    /**
     * The text of txtPay is the only record of the chosen payment method, and the Next handler
     * dispatches on it.
     */
    private TextView txtPay,txtMoney;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        context=this;
        intent=getIntent();
        myDevice=new MyDevice(context);
        myHttpURLConnection=new MyHttpURLConnection(context);
        mySharedPreferences=new MySharedPreferences(context);
        customDialog=new CustomDialog(context,R.layout.custom_wallet_account);
        customMessageDialog=new CustomMessageDialog(context);

        btnBack=findViewById(R.id.btnBack);
        txtPay=findViewById(R.id.txtPay);
        txtMoney=findViewById(R.id.txtMoney);
        btnClearMoney=findViewById(R.id.btnClearMoney);
        btnNext=findViewById(R.id.btnNext);

        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        txtPay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The row views are looked up and their listeners attached again on every opening,
                // so each opening wires the current dialog content.
                customDialog.openDialog();
                LinearLayout lytWeixin=customDialog.findViewById(R.id.lytWeixin);
                LinearLayout lytZhifubao=customDialog.findViewById(R.id.lytZhifubao);
                LinearLayout lytClose=customDialog.findViewById(R.id.lytClose);
                lytWeixin.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // This exact label is the key the Next handler compares against to pick
                        // WeixinOrder, so the two strings must stay identical.
                        txtPay.setText("微信");
                        customDialog.closeDialog();
                    }
                });
                lytZhifubao.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Likewise this label selects AlipayOrder in the Next handler.
                        txtPay.setText("支付宝");
                        customDialog.closeDialog();
                    }
                });
                lytClose.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        customDialog.closeDialog();
                    }
                });
            }
        });
        txtMoney.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                String temp=s.toString();
                // posDot is -1 when there is no dot, and the trimming below runs only when the dot
                // is past the first character.
                int posDot=temp.indexOf(".");
                // allow at most two digits after the decimal point
                if(posDot>0)
                {
                    // Only one extra digit is deleted per call, but the deletion edits the
                    // Editable and fires afterTextChanged again, so longer input is trimmed step
                    // by step: "1.2345" becomes "1.235", then "1.23".
                    if(temp.length()-posDot-1>2)
                    {s.delete(posDot+3,posDot+4);}
                }
                // Next is enabled only if a payment method has already been chosen; choosing the
                // method later does not run this check.
                if(txtMoney.getText().toString().length()>0)
                {
                    btnClearMoney.setVisibility(View.VISIBLE);
                    if(txtPay.getText().toString().length()>0)
                    {
                        btnNext.setEnabled(true);
                    }
                }
                else
                {
                    // An empty field always disables Next and hides the clear button, whatever the
                    // payment label says.
                    btnNext.setEnabled(false);
                    btnClearMoney.setVisibility(View.GONE);
                }
            }
        });
        btnClearMoney.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing the text fires the watcher, which also hides the clear button; Next is
                // disabled here as well.
                txtMoney.setText("");
                btnNext.setEnabled(false);
            }
        });

        // Next starts disabled until the watcher sees a non-empty amount.
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An empty user id is treated as not being logged in, and the user is told to log
                // in again.
                String user_id=mySharedPreferences.getString("user_id","");
                String amount=txtMoney.getText().toString().trim();
                if(!user_id.isEmpty())
                {
                    // The leading "0" reads a lone "." as 0.
                    if(Float.valueOf("0"+amount)>0)
                    {
                        // Without a connection, neither order is requested and a "check the
                        // network" message is shown instead.
                        if(myDevice.isNetworkConnected())
                        {
                            // If the label matches neither payment name, the click does nothing.
                            String strPay=txtPay.getText().toString().trim();
                            if(strPay.equals("微信"))
                            {
                                WeixinOrder(user_id,amount);
                            }
                            else if(strPay.equals("支付宝"))
                            {
                                AlipayOrder(user_id,amount);
                            }
                        }
                        else
                        {
                            customMessageDialog.openMessageDialog("请检查网路");
                        }
                    }
                    else
                    {
                        customMessageDialog.openMessageDialog("请认真输入金额");
                    }
                }
                else
                {
                    customMessageDialog.openMessageDialog("身份失败，请重新登陆");
                }
            }
        });
    }

    /**
     * Requests a WeChat Pay order for the given user and amount, and when the server returns one,
     * sends it to the WeChat app. All network work and the SDK call run off the UI thread, and
     * every dialog or finish call is posted back through runOnUiThread.
     */
    private void WeixinOrder(final String user_id,final String amount)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                Map<String,Object>map=new HashMap<String,Object>();
                // Both values are URL-encoded before being placed in the form map posted to the
                // server.
                map.put("user_id",MySecurity.URLEncode(user_id));
                map.put("amount",MySecurity.URLEncode(amount));
                // The endpoint is the pay host string joined with the WeChat order path, both
                // taken from string resources.
                String url=getString(R.string.app_host_pay_url).concat(getString(R.string.app_weixin_order_url));
                String str=myHttpURLConnection.postServerReturnString(url,map);
                // A null or empty reply from the connection helper is reported as a failed top-up.
                if(str!=null&&!str.isEmpty())
                {
                    try
                    {
                        JSONObject json=new JSONObject(str);
                        // "msg" is compared case-insensitively with "success". A missing "msg" key
                        // throws JSONException, which shows the failure message.
                        if(json.getString("msg").toLowerCase().equals("success"))
                        {
                            // A success reply without a "data" key is also reported as a failure.
                            if(json.has("data"))
                            {
                                // "data" is read as text and parsed again, so it works whether the
                                // server sends a nested object or a JSON string; its "pay_info"
                                // holds the order as XML.
                                final String xml_payinfo=new JSONObject(json.getString("data")).getString("pay_info");
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The XML is flattened into a key/value map, and any field
                                        // missing from it leaves that PayReq field null.
                                        Map<String,String>map=MyDevice.decodeXml(xml_payinfo);
                                        PayReq request=new PayReq();
                                        request.appId=map.get("appid");
                                        request.partnerId=map.get("partnerid");
                                        request.prepayId=map.get("prepayid");
                                        request.packageValue=map.get("package");
                                        request.nonceStr=map.get("noncestr");
                                        request.timeStamp=map.get("timestamp");
                                        request.sign=map.get("sign");
                                        // The API object is created without an app id and is then
                                        // registered with the appid taken from the server's order
                                        // before the request is sent.
                                        IWXAPI msgApi=WXAPIFactory.createWXAPI(context,null);
                                        msgApi.registerApp(request.appId);
                                        msgApi.sendReq(request);
                                        // setResult and finish are posted to the UI thread because
                                        // this code is running on a worker thread.
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                setResult(RESULT_OK,intent);
                                                finish();
                                            }
                                        });
                                    }
                                }).start();
                            }
                            else
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {customMessageDialog.openMessageDialog("充值失败");}
                                });
                            }
                        }
                        else
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {customMessageDialog.openMessageDialog("充值失败");}
                            });
                        }
                    }
                    catch (JSONException e)
                    {
                        // A reply that can't be read fails like an empty one.
                        e.printStackTrace();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {customMessageDialog.openMessageDialog("充值失败");}
                        });
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {customMessageDialog.openMessageDialog("充值失败");}
                    });
                }
            }
        }.start();
    }

    /**
     * Follows the same request and reply checks as WeixinOrder, but uses the Alipay order path.
     * The "pay_info" text is passed unchanged to the Alipay SDK as its order string.
     */
    private void AlipayOrder(final String user_id,final String amount)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                Map<String,Object>map=new HashMap<String,Object>();
                map.put("user_id",MySecurity.URLEncode(user_id));
                map.put("amount",MySecurity.URLEncode(amount));
                String url=getString(R.string.app_host_pay_url).concat(getString(R.string.app_alipay_order_url));
                String str=myHttpURLConnection.postServerReturnString(url,map);
                if(str!=null&&!str.isEmpty())
                {
                    try
                    {
                        JSONObject json=new JSONObject(str);
                        // A reply without "msg" throws JSONException here and is reported through
                        // the failure dialog below.
                        if(json.getString("msg").toLowerCase().equals("success"))
                        {
                            if(json.has("data"))
                            {
                                // Unlike the WeChat flow, pay_info is not decoded; the server
                                // prepares the whole order string.
                                final String payinfo=new JSONObject(json.getString("data")).getString("pay_info");
                                // PayTask.pay blocks while the Alipay checkout runs, so it gets
                                // its own thread rather than the UI thread.
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The activity is passed as the host, so the Alipay SDK
                                        // can show its checkout over this screen.
                                        PayTask alipay=new PayTask(RechargeActivity.this);
                                        alipay.pay(payinfo);
                                        // The activity finishes once pay returns; the result it
                                        // returns is not examined here.
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                setResult(RESULT_OK,intent);
                                                finish();
                                            }
                                        });
                                    }
                                }).start();
                            }
                            else
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {customMessageDialog.openMessageDialog("充值失败");}
                                });
                            }
                        }
                        else
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {customMessageDialog.openMessageDialog("充值失败");}
                            });
                        }
                    }
                    catch (JSONException e)
                    {
                        // A reply that can't be read fails like an empty one.
                        e.printStackTrace();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {customMessageDialog.openMessageDialog("充值失败");}
                        });
                    }
                    catch(Exception e)
                    {
                        // As in the WeChat flow, exceptions other than JSONException are only
                        // logged.
                        e.printStackTrace();
                    }
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {customMessageDialog.openMessageDialog("充值失败");}
                    });
                }
            }
        }.start();
    }

    // extracts the ";memo={...};" segment from an Alipay result string
    private String getAlipayResult(String str)
    {
        Log.v("123455",str);
        String strMemo="";
        String patten=";memo=\\{(\\S+)?\\};";
        Pattern p=Pattern.compile(patten);
        Matcher m=p.matcher(str);
        if(m.find())
        {strMemo=m.group(0);}
        return strMemo;
    }
}
