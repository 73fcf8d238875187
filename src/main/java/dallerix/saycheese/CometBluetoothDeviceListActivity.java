package dallerix.saycheese;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import dallerix.saycheese_free.R;

import java.util.Set;

public class CometBluetoothDeviceListActivity extends Activity
{
    // EXTRA string to send on activity result
    public static String extraDeviceAddress = "device_address";
    public static String extraDeviceSecure = "device_secure";
    public static String extraDevicePairing = "device_pairing";

    // Member fields
    private BluetoothAdapter bluetoothAdapter;
    private Set<BluetoothDevice> bondedDevices = null;

    // Views
    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;

    private ListView pairedDevicesList;
    private ListView newDevicesList;

    private Button scanButton;

    // Pairing flags
    private boolean hasPairedDevices = false;
    private boolean hasNewDevices = false;

    // Dialog Builder
    private AlertDialog.Builder dialogBuilder = null;

    // member variables
    private int selectedPosition = -1;

    /**
     * Initialize the Bluetooth device list activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // requestWindowFeature must come before setContentView, or the window feature request
        // throws.
        setContentView(R.layout.activity_comet_bluetooth_list);

        // Set result CANCELED in case the user backs up
        setResult(Activity.RESULT_CANCELED);

        // Setup the button that allows the user to scan for devices
        scanButton = findViewById(R.id.ce_btn_scan);
        scanButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Discovery starts before the placeholder is added, but both run on the main
                // thread, so no ACTION_FOUND broadcast can arrive in between.
                startDiscovery();
                newDevicesAdapter.clear(); // Clear the discovered devices
                hasNewDevices = false; // the placeholder row below is no device

                String scanningMsg = CometBluetoothDeviceListActivity.this.getResources().getText(R.string.ce_bt_list_scanning).toString();
                // The scanning message is a placeholder row. The receiver replaces it on the first
                // found device and checks for it again when discovery finishes.
                newDevicesAdapter.add(scanningMsg);

                // The button stays hidden until ACTION_DISCOVERY_FINISHED makes it visible again,
                // so a second scan cannot start meanwhile.
                v.setVisibility(View.GONE); // Hide the scan button
            }
        });

        // Set the title of devices list
        TextView pairedTitleText = findViewById(R.id.ce_tv_title_paired_devices);
        pairedTitleText.setText(R.string.ce_bt_list_title_paired_devices);

        TextView newTitleText = findViewById(R.id.ce_tv_title_new_devices);
        newTitleText.setText(R.string.ce_bt_list_title_other_devices);

        // Initialize array adapters
        pairedDevicesAdapter = new ArrayAdapter<>(this, R.layout.comet_bluetooth_list_device_name);
        newDevicesAdapter = new ArrayAdapter<>(this, R.layout.comet_bluetooth_list_device_name);

        // Find and set up the paired devices ListView
        pairedDevicesList = findViewById(R.id.ce_lv_paired_devices);
        pairedDevicesList.setAdapter(pairedDevicesAdapter);
        pairedDevicesList.setOnItemClickListener(pairedItemClickListener);
        pairedDevicesList.setOnItemLongClickListener(pairedItemLongClickListener);

        // Find and set up the newly discovered devices ListView
        newDevicesList = findViewById(R.id.ce_lv_new_devices);
        newDevicesList.setAdapter(newDevicesAdapter);
        newDevicesList.setOnItemClickListener(newItemClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver handles both actions and is registered twice. onDestroy unregisters it
        // once, which removes both registrations.
        this.registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);

        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        loadBondedDevices();

        //create dialog builder
        dialogBuilder = new AlertDialog.Builder(this);
    }

    /**
     * Load bonded device list
     */
    private void loadBondedDevices()
    {
        // bondedDevices is kept because discoveryReceiver checks it to skip devices that are
        // already listed as paired.
        bondedDevices = bluetoothAdapter.getBondedDevices();

        // Clear old devices
        pairedDevicesAdapter.clear();

        // If there are paired devices, add each one to the ArrayAdapter
        if (bondedDevices.size() > 0)
        {
            for (BluetoothDevice device : bondedDevices)
            {
                pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
            // While this is false the only row is the "none paired" message, so clicks on it are
            // ignored.
            hasPairedDevices = true;
            Log.e("CometBluetoothDeviceListActivity", "BOND 1");
        }
        else
        {
            hasPairedDevices = false;

            String noDevices = getResources().getText(R.string.ce_bt_list_none_paired).toString();
            pairedDevicesAdapter.add(noDevices);
            Log.e("CometBluetoothDeviceListActivity", "BOND 0");
        }

        // Called after the adapter's contents are rebuilt so the paired list refreshes.
        pairedDevicesAdapter.notifyDataSetInvalidated();
    }

    /**
     * Start device discovery with the BluetoothAdapter
     */
    private void startDiscovery()
    {
        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.ce_bt_list_scanning);

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        // Request discovery from BluetoothAdapter
        bluetoothAdapter.startDiscovery();
    }

    /** Remove the bond of the selected paired device. */
    private void removePairedDevice()
    {
        // paired device extract device info
        String deviceRawName = pairedDevicesAdapter.getItem(selectedPosition);
        // The address is the last 17 characters of the row, matching the "name\naddress" format
        // written by loadBondedDevices, e.g. "AA:BB:CC:DD:EE:FF".
        String address = deviceRawName.substring(deviceRawName.length() - 17);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!BluetoothAdapter.checkBluetoothAddress(address))
        {
            // Invalid MAC address
        }

        // device remove
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);

        // pairing remove
        try
        {
            BluetoothDeviceHelper.removeBond(bluetoothDevice.getClass(), bluetoothDevice);
            // Waits half a second before reloading the bonded set, which is read again right after
            // the bond removal is requested. Any exception, including interruption, is swallowed
            // so the list still reloads.
            Thread.sleep(500);
        }
        catch (Exception ignored)
        {
        }

        // Reloads the list, which also resets hasPairedDevices when the last bond goes away.
        loadBondedDevices();
    }

    /**
     * When this activity has stopped, make sure we have
     * stopped device discovery.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();

        // Unregister broadcast listeners
        this.unregisterReceiver(discoveryReceiver);
    }

    /**
     * The on-click listener for all devices in the ListViews
     */
    private final AdapterView.OnItemClickListener pairedItemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> av, View v, int position, long id)
        {
            // Cancel discovery and return the selected device
            if (hasPairedDevices == true)
            {
                bluetoothAdapter.cancelDiscovery();

                // Get the device MAC address, which is the last 17 chars in the View
                // device_name + \n + device_mac_address.
                String info = ((TextView) v).getText().toString();
                // Relies on the row text ending in a 17-character MAC address.
                String address = info.substring(info.length() - 17);

                // Create the result Intent and include the MAC address
                Intent intent = new Intent();
                intent.putExtra(extraDeviceAddress, address);
                // Paired rows report pairing=false and new rows report pairing=true. Both report
                // secure=true.
                intent.putExtra(extraDeviceSecure, true);
                intent.putExtra(extraDevicePairing, false);

                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * Paired devices item long click listener
     */
    private final AdapterView.OnItemLongClickListener pairedItemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id)
        {
            boolean result = true;
            String noDevices = getResources().getText(R.string.ce_bt_list_none_paired).toString();

            // Get the list item text
            String info = ((TextView) v).getText().toString();

            // The "none paired" placeholder row has no address, so long-pressing it does nothing
            // and returns false.
            if (info.equalsIgnoreCase(noDevices))
            {
                result = false;
            }
            else
            {
                // remember selected position
                selectedPosition = position;

                // create alert dialog
                dialogBuilder.setIcon(R.drawable.tutorial_close)
                        .setTitle(R.string.message_del)
                        .setMessage(R.string.message_del_title)
                        .setPositiveButton(R.string.message_del, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                removePairedDevice();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.message_cancel, null)
                        .show();

                result = true;
            }

            return result;
        }
    };

    /**
     * pairing device item click listener
     */
    private final AdapterView.OnItemClickListener newItemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> av, View v, int position, long id)
        {
            // Cancel discovery and return the selected device
            if (hasNewDevices == true)
            {
                bluetoothAdapter.cancelDiscovery();

                // Get the device MAC address, which is the last 17 chars in the View
                String info = ((TextView) v).getText().toString();
                String address = info.substring(info.length() - 17);

                // Create the result Intent and include the MAC address
                Intent intent = new Intent();
                intent.putExtra(extraDeviceAddress, address);
                intent.putExtra(extraDeviceSecure, true);
                intent.putExtra(extraDevicePairing, true);

                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * changes the title when discovery is finished.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra
                        (BluetoothDevice.EXTRA_DEVICE);

                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED
                        && bondedDevices.contains(device) == false)
                {
                    String scanningMsg = getResources().getText(R.string.ce_bt_list_scanning).toString();

                    // The list is empty when another app's discovery finds a device before any
                    // scan from here.
                    if (newDevicesAdapter.getCount() > 0 && newDevicesAdapter.getItem(0).equalsIgnoreCase(scanningMsg))
                        newDevicesAdapter.clear();

                    // a new device was found.
                    hasNewDevices = true;

                    // Add the name and address to an array adapter to show in a ListView
                    newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
            // When discovery is finished, change the Activity title. A discovery cancelled by a
            // new scan reports its end after the new one has started, and is skipped.
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && !bluetoothAdapter.isDiscovering())
            {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.ce_bt_list_select_device);

                String scanningMsg = getResources().getText(R.string.ce_bt_list_scanning).toString();

                // If the placeholder is still first, nothing was found during the scan. The list
                // is empty when another app's discovery ends before any scan from here.
                if (newDevicesAdapter.getCount() > 0 && newDevicesAdapter.getItem(0).equalsIgnoreCase(scanningMsg))
                {
                    newDevicesAdapter.clear();

                    hasNewDevices = false;
                    String noDevices = getResources().getText(R.string.ce_bt_list_none_found).toString();

                    // no new devices
                    newDevicesAdapter.add(noDevices);
                }
                else
                {
                    // new devices are found.
                    hasNewDevices = true;
                }

                // Shows the scan button again for another scan.
                scanButton.setVisibility(View.VISIBLE);
            }
        }
    };
}
