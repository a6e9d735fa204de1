/*
 * Dialog built in code that lists the found headbands and shows the current one's status. Callers
 * set the public fields, such as devices, currentDevice, state, the readings and scanning, and
 * then call render. render rebuilds the status line, enables or disables the buttons, shows or
 * hides the empty hint and refreshes the list. Every tap goes to selectionListener and does
 * nothing while it is null.
 */
package picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.ble.core.BleDevice;
import app.ble.device.BleDeviceManager;

import callbacks.DialogCallback;

import java.util.ArrayList;

/** The device manager: the headbands found, the current one's state and the extension action. */
public final class DevicePickerDialog extends Dialog {
    public String title;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView statusView;
    public final TextView hintView;
    public final TextView errorText;
    public final ListView listView;
    public final Button disconnectButton;
    public final Button scanButton;
    /**
     * Raw list of BleDevice. After it is replaced, refreshList or render must run; a null list
     * shows as empty.
     */
    public ArrayList devices = new ArrayList();
    public final BaseAdapter adapter;
    public DialogCallback selectionListener;
    public BleDevice currentDevice;
    /**
     * -1 means no state. render names states 0 to 2, and only state 1 (connected) adds the
     * details.
     */
    public int state = -1;
    public boolean contact;
    /**
     * A negative value hides the battery; attention and meditation are likewise hidden below 0.
     */
    public int batteryLevel = -1;
    public Integer contactState;
    public float attention = -1.0F;
    public float meditation = -1.0F;
    public boolean scanning;

    public DevicePickerDialog(Activity activity) {
        super(activity);
        setTitle("脑电设备");
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, for example 32 at density 2.0; list rows use half of it above
        // and below.
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        titleView = row(activity, root, 18.0F);
        // Both header rows run the action callback when tapped.
        titleView.setOnClickListener(v -> runAction());
        subtitleView = row(activity, root, 14.0F);
        subtitleView.setOnClickListener(v -> runAction());
        statusView = row(activity, root, 14.0F);
        errorText = row(activity, root, 14.0F);
        errorText.setTextColor(Color.parseColor("#C62828"));
        errorText.setVisibility(View.GONE);
        hintView = row(activity, root, 14.0F);
        hintView.setText("未发现脑电设备，请确认头环已开机后重新扫描");
        hintView.setVisibility(View.GONE);

        listView = new ListView(activity);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // A null list counts as empty, so the list view never asks for a row.
                return devices == null ? 0 : devices.size();
            }

            @Override
            public Object getItem(int position) {
                return devices.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only when it is a TextView.
                TextView item = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                item.setPadding(0, pad / 2, 0, pad / 2);
                item.setText(label((BleDevice) getItem(position)));
                return item;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (selectionListener != null) {
                // position indexes devices directly; this matches because the adapter draws its
                // rows from the same list.
                selectionListener.onDeviceSelected((BleDevice) devices.get(position));
            }
        });
        // Height 0 with weight 1 lets the list take whatever room the text rows and buttons leave.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

        LinearLayout buttons = new LinearLayout(activity);
        disconnectButton = new Button(activity);
        disconnectButton.setText("断开连接");
        disconnectButton.setOnClickListener(v -> {
            if (selectionListener != null) selectionListener.onDisconnect();
        });
        scanButton = new Button(activity);
        scanButton.setText("重新扫描");
        scanButton.setOnClickListener(v -> {
            if (selectionListener != null) selectionListener.onRescan();
        });
        buttons.addView(disconnectButton);
        buttons.addView(scanButton);
        root.addView(buttons);
        setContentView(root);
    }

    private static TextView row(Activity activity, LinearLayout root, float size) {
        TextView view = new TextView(activity);
        view.setTextSize(size);
        root.addView(view);
        return view;
    }

    private void runAction() {
        if (selectionListener != null) {
            selectionListener.onAction();
        }
    }

    private String label(BleDevice device) {
        String mac = BleDeviceManager.getDeviceMac(device);
        String name = null;
        try {
            // Reading the name can throw SecurityException when the Bluetooth connect permission
            // is missing; the name is then treated as absent.
            name = device.bluetoothDevice == null ? null : device.bluetoothDevice.getName();
        } catch (SecurityException ignored) {
        }
        // Example: a device with no name and MAC AA:BB:CC:DD:EE:FF shows the unknown-device label,
        // two spaces, then the MAC.
        String text = (name == null || name.isEmpty() ? "未知设备" : name) + "  " + (mac == null ? "" : mac);
        // The current device is marked with a leading dot, matched through isSameDevice.
        return BleDeviceManager.isSameDevice(device, currentDevice) ? "● " + text : text;
    }

    private static String stateName(int state) {
        return switch (state) {
            case 0 -> "连接中";
            case 1 -> "已连接";
            case 2 -> "断开中";
            default -> "未连接";
        };
    }

    /** Shows the connection, battery, contact, attention and meditation and the scan state. */
    public void render() {
        // Without a current device the state is forced to -1, so a stale state shows as not
        // connected.
        StringBuilder text = new StringBuilder(stateName(currentDevice == null ? -1 : state));
        // Details appear only while connected with a device. For example, contact true, battery 80
        // and attention 62.4 add the ready marker, 80% and 62.
        if (currentDevice != null && state == 1) {
            text.append(contact ? " · 数据已就绪" : " · 等待数据");
            if (batteryLevel >= 0) text.append(" · 电量 ").append(batteryLevel).append('%');
            // contactState 0 reads as no contact; any other number reads as good.
            if (contactState != null) text.append(" · 佩戴 ").append(contactState == 0 ? "未接触" : "良好");
            if (attention >= 0) text.append(" · 专注 ").append(Math.round(attention));
            if (meditation >= 0) text.append(" · 放松 ").append(Math.round(meditation));
        }
        if (scanning) {
            text.append(" · 正在扫描…");
        }
        statusView.setText(text);
        // Disconnect needs a device and a state other than -1 or 3.
        disconnectButton.setEnabled(currentDevice != null && state != 3 && state != -1);
        scanButton.setEnabled(!scanning);
        // The hint shows only when no scan is running and the list is empty.
        hintView.setVisibility(!scanning && adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        // Row labels depend on currentDevice, so the list is redrawn on every render.
        refreshList();
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }
}
