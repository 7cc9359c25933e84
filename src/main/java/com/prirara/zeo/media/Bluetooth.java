package com.prirara.zeo.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.SimpleLoggerImpl;

import java.util.Set;

/**
 * Static holder: init must run before any other method, because adapter and audioManager are null
 * until then.
 */
public class Bluetooth {

    public static BluetoothAdapter adapter;
    public static Logger logger = new SimpleLoggerImpl(Bluetooth.class);
    public static AudioManager audioManager;

    /**
     * True only if Bluetooth is on and a bonded device renders audio or is a hands-free, car-audio
     * or wearable-headset class; devices without a class are skipped.
     */
    public static boolean isAvailable() {

        if (!adapter.isEnabled()) {
            return false;
        } else {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            for (BluetoothDevice device : bondedDevices) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass != null) {
                    if (bluetoothClass.hasService(BluetoothClass.Service.RENDER) ||
                            (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) ||
                            (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) ||
                            (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public static boolean isSupported() {
        logger.v("Bluetooth isSupported " + audioManager);
        return audioManager.isBluetoothScoAvailableOffCall();
    }

    public static void init(Context context) {
        logger.v("Bluetooth init");
        if(adapter == null) {
            // getDefaultAdapter returns null on hardware without Bluetooth; adapter then stays
            // null and the next init call tries again.
            adapter = BluetoothAdapter.getDefaultAdapter();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            logger.v("Bluetooth init success");
        }
    }

    /**
     * Only the SCO audio link is started or stopped; the adapter itself is not switched.
     */
    public static void enable(boolean status) {
        logger.v("Bluetooth toggle " + status + "   " + audioManager);
        if(status) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
    }


}
