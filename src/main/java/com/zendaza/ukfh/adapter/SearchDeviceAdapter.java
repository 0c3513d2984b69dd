/*
 * Shows Bluetooth devices in a list, using the platform's two-line item: the device name on top
 * and its hardware address below. The list is kept by reference, and a null list counts as empty.
 */
package com.zendaza.ukfh.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendaza.ukfh.R;

import java.util.ArrayList;

public class SearchDeviceAdapter extends BaseAdapter {

    private ArrayList<BluetoothDevice> arrayList;
    private LayoutInflater layoutInflater;

    public SearchDeviceAdapter(Context context, ArrayList<BluetoothDevice> arrays) {
        layoutInflater = LayoutInflater.from(context);
        arrayList = arrays;
    }

    @Override
    public int getCount() {
        return arrayList == null ? 0 : arrayList.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        // A null list gives null. A position out of range throws from ArrayList.
        return arrayList == null ? null : arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(android.R.id.text1);
            viewHolder.mac = convertView.findViewById(android.R.id.text2);
            convertView.setTag(viewHolder);
            // The pressed background is set only on inflate and stays on the view through
            // recycling.
            convertView.setBackgroundResource(R.drawable.selector_pressed_transparent);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BluetoothDevice device = arrayList.get(position);
        // A null entry leaves the texts that the recycled view showed before.
        if (device != null) {
            viewHolder.name.setText(device.getName());
            viewHolder.mac.setText(device.getAddress());
        }
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        TextView mac;
    }
}
