/*
 * Fetches the signed-in user's money records from the server on a worker thread and, back on the
 * UI thread, binds them to the list with one row per record. Any failure shows a message dialog
 * instead of the list. The request is made once, from onCreate, and only when the device reports a
 * network; there is no retry or refresh.
 */
package com.ixnodex.platform.shalou;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ixnodex.platform.shalou.sl.Caller;
import com.ixnodex.platform.shalou.sl.Status;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wallet's records: the user's money records from the server, each with its title, amount and
 * time.
 */
public class FlowActivity extends CommonActivity {

    private Button btnBack;
    private ListView listViewFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow);

        btnBack = findViewById(R.id.btnBack);
        listViewFlow = findViewById(R.id.listViewFlow);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a network no request is made, and the list stays empty until the page is opened
        // again.
        if (myDevice.isNetworkConnected()) {
            getRecords();
        } else {
            customMessageDialog.openMessageDialog("请检查网络");
        }
    }

    private void getRecords() {
        // The request runs off the UI thread because Android forbids network calls there; results
        // come back through runOnUiThread, since only that thread may touch views.
        new Thread() {
            @Override
            public void run() {
                final ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
                boolean isOK = false;
                String response = caller.get(getString(R.string.app_host_aip_url).concat(getString(R.string.app_records_url)));
                if (response != null && !response.isEmpty()) {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // Only a status accepted by Status.isOK leads to parsing; any other status
                        // falls through with isOK still false, so the failure dialog shows.
                        if (Status.isOK(responseObject.getString(Caller.RESPONSE_KEY_STATUS))) {
                            JSONArray records = new JSONArray(responseObject.getString(Caller.RESPONSE_KEY_DATA));
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject record = records.getJSONObject(i);
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                // Each map key must match the from-array given to SimpleAdapter
                                // below; getString also turns a numeric amount such as 12.5 into
                                // the text "12.5".
                                map.put("title", record.getString("title"));
                                map.put("amount", record.getString("amount"));
                                map.put("time", record.getString("time"));
                                listItem.add(map);
                            }
                            // Set only after every record is parsed, so one record missing a key
                            // discards the whole list; an empty array still counts as success and
                            // shows an empty list.
                            isOK = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A final copy for the Runnable, since isOK is reassigned above.
                final boolean isLoaded = isOK;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isLoaded) {
                            listViewFlow.setAdapter(new SimpleAdapter(FlowActivity.this, listItem, R.layout.listview_flow_item,
                                    new String[] { "title", "amount", "time" }, new int[] { R.id.txtTitle, R.id.txtAmount, R.id.txtTime }));
                        } else {
                            customMessageDialog.openMessageDialog("记录获取失败");
                        }
                    }
                });
            }
        }.start();
    }
}
