/*
 * Scans for Bluetooth devices whose names start with "SP-102", lists them and connects to the one
 * the user taps through BtSppManager. onCreate registers this fragment with the manager for state,
 * data and discovery callbacks. onViewCreated starts the manager, discovery and the search
 * animation, and the re-search button repeats that after clearing the list. Discovery results
 * arrive in device and finished, connection states in state, and incoming bytes in data. data
 * builds a version string from those bytes and, on one particular frame, closes the spinner, stops
 * the manager and finishes the activity. The bound device's name and address are kept in default
 * SharedPreferences under DEVICE_NAME and DEVICE_MAC.
 */
package com.zendaza.ukfh.fragment;

import a.b.c.fragment.BaseFragment;
import a.b.c.manager.BtSppManager;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.elvitec.header.HeaderManager;
import com.zendaza.ukfh.R;
import com.zendaza.ukfh.adapter.SearchDeviceAdapter;
import com.zendaza.ukfh.widget.SearchBluetoothView;

import java.util.ArrayList;

public class SearchDeviceFragment extends BaseFragment implements View.OnClickListener, BtSppManager.StateCallback, BtSppManager.DiscoveryCallback, AdapterView.OnItemClickListener, BtSppManager.DataCallback {

    /**
     * Discovered devices in order of arrival, unique by address. The adapter shares this list, so
     * each change is followed by notifyDataSetChanged, and it is only changed on the UI thread.
     */
    private final ArrayList<BluetoothDevice> arrayList = new ArrayList<>();
    /**
     * The device the user last chose to connect. State 4 saves it, and the retry dialog reconnects
     * it.
     */
    private BluetoothDevice bluetoothDevice;
    private SearchDeviceAdapter adapter;

    private BtSppManager btSppManager;
    /**
     * Parser state for data, kept across calls so that a frame split over several chunks still
     * parses. initConnectCount is 1 just after the 0x01 start byte, 2 when the next byte is 3, and
     * -1 once that pattern is broken.
     */
    private int initConnectCount;
    /**
     * Counts the version bytes read since the start byte (1 = none yet, 2 = one, 3 = two). It is
     * -1 when the end byte came before two had been read.
     */
    private int versionCount;
    private String version = "";
    private ProgressDialog progressDialog;

    private SearchBluetoothView searchBluetoothView;
    private ListView listView;
    private TextView tvResearch;
    private TextView tvName;

    public static SearchDeviceFragment newInstance() {
        Bundle args = new Bundle();

        SearchDeviceFragment fragment = new SearchDeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is set up before any view exists, and all three callbacks point back at this
        // fragment; onDestroy tears the manager down.
        btSppManager = BtSppManager.getInstance(mActivity);
        btSppManager.onCreate(savedInstanceState);
        btSppManager.setStateCallback(this);
        btSppManager.setDataCallback(this);
        btSppManager.setDiscoveryCallback(this);

        // Keeps the screen on by setting the flag on the host activity's window.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view may be null if the fragment is destroyed before onViewCreated ran, so its
        // animation is stopped only when present. Discovery is stopped before the manager's own
        // onDestroy.
        if (searchBluetoothView != null) {
            searchBluetoothView.stop();
        }
        btSppManager.stopDiscovery();
        btSppManager.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_search_device, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeaderManager headerManager = new HeaderManager();
        headerManager.initOther(mActivity, view);

        listView = view.findViewById(R.id.listView);
        searchBluetoothView = view.findViewById(R.id.searchBluetoothView);
        tvResearch = view.findViewById(R.id.tv_research);
        tvName = view.findViewById(R.id.tv_name);
        tvResearch.setOnClickListener(this);
        view.findViewById(R.id.tv_unbind).setOnClickListener(this);

        adapter = new SearchDeviceAdapter(mActivity, arrayList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Not cancelable at all, so it closes only through the dismiss in state 3's handler or in
        // data on the completing frame.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.dialog_bind_device_ing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // Starts the manager, then discovery, then the animation, which device or finished stops.
        btSppManager.start();
        btSppManager.startDiscovery();
        searchBluetoothView.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A device whose name and address both equal the stored DEVICE_NAME and DEVICE_MAC counts
        // as already bound and only gets a notice. Empty names or addresses never match, even
        // against the empty defaults. Nothing happens unless btSppManager.openBluetooth() returns
        // true.
        BluetoothDevice bluetoothDevice = arrayList.get(position);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String deviceName = sharedPreferences.getString("DEVICE_NAME", "");
        String deviceMac = sharedPreferences.getString("DEVICE_MAC", "");
        if (btSppManager.openBluetooth() && bluetoothDevice != null) {
            if (!TextUtils.isEmpty(bluetoothDevice.getName())
                    && bluetoothDevice.getName().equals(deviceName)
                    && !TextUtils.isEmpty(bluetoothDevice.getAddress())
                    && bluetoothDevice.getAddress().equals(deviceMac)) {
                new AlertDialog.Builder(mActivity)
                        .setMessage(mActivity.getString(R.string.bound_hint))
                        .setPositiveButton(R.string.confirm, null)
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                // Remembered so that state can save it and the retry dialog can reconnect the same
                // device.
                this.bluetoothDevice = bluetoothDevice;
                btSppManager.connect(bluetoothDevice);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_research:
                // Re-search resets the screen to its searching layout, empties the list and
                // restarts the manager and discovery. The button stays hidden until finished shows
                // it again.
                tvName.setText(R.string.bind_name_searching);
                searchBluetoothView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                arrayList.clear();
                adapter.notifyDataSetChanged();
                searchBluetoothView.start();
                btSppManager.start();
                btSppManager.startDiscovery();
                tvResearch.setVisibility(View.INVISIBLE);
                break;
            case R.id.tv_unbind:
                mActivity.finish();
                break;
        }
    }

    @Override
    public void state(int state) {
        // Only states 4 and 3 are handled; every other value is ignored.
        switch (state) {
            case 4: {
                // State 4 writes the chosen device's name and address to preferences. If no device
                // was chosen here, nothing is written.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                if (bluetoothDevice != null) {
                    sharedPreferences.edit()
                            .putString("DEVICE_NAME", bluetoothDevice.getName())
                            .putString("DEVICE_MAC", bluetoothDevice.getAddress())
                            .apply();
                }
                break;
            }
            case 3: {
                // The dialog work is posted to the UI thread. Confirm reconnects the remembered
                // device and reshows the spinner; Cancel leaves the spinner closed.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(mActivity)
                                .setMessage(mActivity.getString(R.string.device_connect_failture))
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (bluetoothDevice != null) {
                                            btSppManager.connect(bluetoothDevice);
                                        }
                                        if (!progressDialog.isShowing()) {
                                            progressDialog.show();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                });
                break;
            }
        }
    }

    @Override
    public void device(final BluetoothDevice bluetoothDevice) {
        // TextUtils.isEmpty also covers a null name, which the startsWith test could not take.
        if (TextUtils.isEmpty(bluetoothDevice.getName())) {
            return;
        }
        if (bluetoothDevice.getName().startsWith("SP-102")) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A device already listed by address is not added again, yet the adapter is
                    // still refreshed. The first match stops the animation and swaps it for the
                    // list.
                    if (arrayList.size() > 0) {
                        boolean isHas = false;
                        for (int i = 0; i < arrayList.size(); i++) {
                            if (bluetoothDevice.getAddress().equals(arrayList.get(i).getAddress())) {
                                isHas = true;
                                break;
                            }
                        }
                        if (!isHas) {
                            arrayList.add(bluetoothDevice);
                        }
                    } else {
                        arrayList.add(bluetoothDevice);
                    }
                    adapter.notifyDataSetChanged();
                    searchBluetoothView.stop();
                    if (searchBluetoothView.getVisibility() == View.VISIBLE) {
                        searchBluetoothView.setVisibility(View.GONE);
                    }
                    if (listView.getVisibility() != View.VISIBLE) {
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void finished() {
        // Runs at the end of a discovery pass, and in both cases the re-search button becomes
        // visible. With no devices, the search animation stays visible but stopped and the label
        // reports failure. Otherwise the list is shown.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvResearch.setVisibility(View.VISIBLE);
                if (arrayList.size() <= 0) {
                    tvName.setText(R.string.bind_name_search_failure);
                    if (searchBluetoothView.getVisibility() != View.VISIBLE) {
                        searchBluetoothView.setVisibility(View.VISIBLE);
                    }
                    if (listView.getVisibility() == View.VISIBLE) {
                        listView.setVisibility(View.GONE);
                    }
                    searchBluetoothView.stop();
                } else {
                    tvName.setText(R.string.bind_name_searching);
                    if (searchBluetoothView.getVisibility() == View.VISIBLE) {
                        searchBluetoothView.setVisibility(View.GONE);
                    }
                    if (listView.getVisibility() != View.VISIBLE) {
                        listView.setVisibility(View.VISIBLE);
                    }
                    searchBluetoothView.stop();
                }
            }
        });
    }

    @Override
    public void data(int size, byte[] bytes) {
        // Only the first size bytes of the buffer are read. Example: 0x01, 0x03, 0xFF sets
        // initConnectCount to 1, then 2. The 0xFF, which is -1 as a signed byte, then sees 2, so
        // the spinner is dismissed, the manager stopped and the activity finished. version holds
        // "2" but is not saved because versionCount is only 2.
        for (int i = 0; i < size; i++) {
            int value = bytes[i];
            if (value == 0x01) {
                // Each frame starts a new version string, so no earlier frame's digits stay in it.
                initConnectCount = 1;
                versionCount = 1;
                version = "";
            } else if (value == -1) {
                if (versionCount == 3) {
                    PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("DEVICE_VERSION", version).apply();
                } else {
                    versionCount = -1;
                }
                if (initConnectCount == 2) {
                    initConnectCount = -1;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                    // Only the dismiss is posted to the UI thread; stop and finish run right away
                    // on the calling thread.
                    btSppManager.stop();
                    mActivity.finish();
                }
            } else {
                // initConnectCount reaches 2 only when 3 is the first byte after the start byte;
                // any other data byte sets it to -1.
                if (value == 3 && initConnectCount == 1) {
                    initConnectCount = 2;
                } else {
                    initConnectCount = -1;
                }
                // Version bytes are read as unsigned (256 + value for negatives) and lowered by 1
                // unless zero. Example: 0x03 then 0x85 gives 3 - 1 = 2; then 0x85 is -123, which
                // becomes 133 and then 132, so version becomes "2.132".
                if (versionCount == 1) {
                    versionCount = 2;
                    if (value < 0) {
                        value = 256 + value;
                    }
                    if (value > 0) {
                        value = value - 1;
                    }
                    version += value;
                } else if (versionCount == 2) {
                    versionCount = 3;
                    if (value < 0) {
                        value = 256 + value;
                    }
                    if (value > 0) {
                        value = value - 1;
                    }
                    version += "." + value;
                } else {
                    // Any byte past the second, or any byte outside a frame, empties version.
                    version = "";
                }
            }
        }
    }
}
