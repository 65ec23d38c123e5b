/*
 * Runs a Bluetooth device inquiry on its own thread and passes each device found to
 * BluetoothSearchForm. When findServices is called for a chosen device, the first service record's
 * connection URL and friendly name are copied into either SettingsForm or AccountForm. The
 * constructor stores itself in the static instance and starts the thread, so the static stopSearch
 * depends on a scanner existing and its run having assigned discoveryAgent. Failures at any stage
 * stop the search form and reset its flags rather than propagating.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import rendaria.basic.RendaRia;

/**
 * Discovers Bluetooth devices and their service records for GPS connectivity.
 */
public final class BluetoothScanner extends Thread implements DiscoveryListener
{

    /**
     * True only between starting the inquiry and its completion or cancellation; stopSearch checks
     * it so that it does not cancel an inquiry that is not running.
     */
    public static boolean searching = false;
    /**
     * Most recently constructed scanner; the static stopSearch cancels through this object's
     * discovery agent.
     */
    private static BluetoothScanner instance = null;
    /**
     * Number of deviceDiscovered callbacks in the current inquiry; run resets it and
     * inquiryCompleted reports it.
     */
    private int deviceCount = 0;
    private LocalDevice localDevice = null;
    private DiscoveryAgent discoveryAgent = null;

    public BluetoothScanner()
    {
        // The constructor starts the thread at once, so run may already be executing before the
        // caller receives the reference.
        instance = this;
        start();
    }

    public final void run()
    {
        try
        {
            // The count and the form's flags are cleared first so that results from an earlier
            // search do not carry over.
            deviceCount = 0;
            BluetoothSearchForm.resetFlags();
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            discoveryAgent = localDevice.getDiscoveryAgent();
            // Set before startInquiry, so a stopSearch that arrives while the inquiry is starting
            // can still cancel it.
            searching = true;
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        }
        catch (Exception e)
        {
            // Any failure, such as no usable local device, ends the form's search instead of
            // leaving it waiting for callbacks that never come.
            BluetoothSearchForm.stopSearch();
            BluetoothSearchForm.resetFlags();
        }
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
    {
        // The running count doubles as the device number passed to the form: the first device is
        // 1, the second 2.
        deviceCount++;

        try
        {
            // Passing false allows a cached name instead of forcing a fresh query to the remote
            // device.
            String name = remoteDevice.getFriendlyName(false);
            BluetoothSearchForm.addDevice(name, remoteDevice, deviceCount);
        }
        catch (IOException e)
        {
            BluetoothSearchForm.stopSearch();
            BluetoothSearchForm.resetFlags();
        }
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] services)
    {
        // Only the first record is used, and an empty array leaves the current screen unchanged.
        if (services.length > 0)
        {
            try
            {
                // SettingsForm.active decides which form receives the chosen device; otherwise the
                // account form receives it.
                if (SettingsForm.active)
                {
                    // The URL requests no authentication or encryption, and false means the local
                    // device does not have to be master.
                    SettingsForm.deviceAddress = services[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    SettingsForm.deviceName = services[0].getHostDevice().getFriendlyName(false);
                    SettingsForm.instance.deviceItem.setText("\n" + SettingsForm.deviceName);
                    RendaRia.disp.setCurrent(SettingsForm.instance);
                }
                else
                {
                    AccountForm.deviceAddress = services[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    AccountForm.deviceName = services[0].getHostDevice().getFriendlyName(false);
                    AccountForm.instance.deviceInfoItem.setText("\n" + AccountForm.deviceName);
                    RendaRia.disp.setCurrent(AccountForm.instance);
                }
            }
            catch (Exception e)
            {
                BluetoothSearchForm.stopSearch();
                BluetoothSearchForm.resetFlags();
            }
        }
    }

    public final void serviceSearchCompleted(int transId, int respCode)
    {
        // The form is reset for every response code; the status label is then set to match the
        // code, and unknown codes leave the label as it was.
        BluetoothSearchForm.resetFlags();
        BluetoothSearchForm.stopSearch();

        if (respCode == DiscoveryListener.SERVICE_SEARCH_COMPLETED)
        {
            BluetoothSearchForm.statusItem.setLabel("Service Search Success");
        }
        else if (respCode == DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE)
        {
            BluetoothSearchForm.statusItem.setLabel("Device Not Reachable");
        }
        else if (respCode == DiscoveryListener.SERVICE_SEARCH_ERROR)
        {
            BluetoothSearchForm.statusItem.setLabel("Service Search Error");
        }
        else if (respCode == DiscoveryListener.SERVICE_SEARCH_NO_RECORDS)
        {
            BluetoothSearchForm.statusItem.setLabel("No Services Avaliable");
        }
        else if (respCode == DiscoveryListener.SERVICE_SEARCH_TERMINATED)
        {
            BluetoothSearchForm.statusItem.setLabel("Service Search Terminated");
        }
    }

    public final void inquiryCompleted(int discType)
    {
        searching = false;
        BluetoothSearchForm.populateDeviceList();

        if (BluetoothSearchForm.searching)
        {
            BluetoothSearchForm.stopSearch();
        }

        String msg = "Device Search ";

        if (discType == DiscoveryListener.INQUIRY_COMPLETED)
        {
            msg += "Completed.";
        }
        else if (discType == DiscoveryListener.INQUIRY_ERROR)
        {
            msg += "ERROR.";
        }
        else if (discType == DiscoveryListener.INQUIRY_TERMINATED)
        {
            msg += "Terminated.";
        }

        // The status shows only the count, for example "\n3 Devices Found" after three
        // deviceDiscovered callbacks.
        BluetoothSearchForm.statusItem.setText("\n" + deviceCount + " Devices Found");
    }

    public final void findServices(RemoteDevice remoteDevice)
    {
        // A running inquiry is cancelled before the service search starts.
        stopSearch();

        try
        {
            // The search looks for records matching a single UUID built from 0x100L, and the null
            // attribute set requests only the default attributes.
            UUID[] uuidSet = new UUID[1];
            uuidSet[0] = new UUID(0x100L);
            discoveryAgent.searchServices(null, uuidSet, remoteDevice, this);
        }
        catch (Exception e)
        {
            // Any exception while starting the service search resets the form and asks the user to
            // search again.
            BluetoothSearchForm.stopSearch();
            BluetoothSearchForm.resetFlags();
            BluetoothSearchForm.statusItem.setLabel("Device Not Found");
            BluetoothSearchForm.statusItem.setText("Press OK to Search Again");
        }
    }

    /**
     * Clears the flag before cancelling, so the inquiryCompleted callback that follows a
     * cancellation already sees searching as false.
     */
    public static void stopSearch()
    {
        if (searching)
        {
            searching = false;
            instance.discoveryAgent.cancelInquiry(instance);
        }
    }
}
