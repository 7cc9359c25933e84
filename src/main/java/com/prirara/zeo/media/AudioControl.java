package com.prirara.zeo.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.SimpleLoggerImpl;
import com.prirara.zeo.media.tcp.SSlAudio;
import com.prirara.zeo.utils.ZeoAppContext;

public class AudioControl {
    /**
     * Static, so all instances share it: a second setAudioMode before restoreAudioState overwrites
     * the mode saved by the first.
     */
    public static int savedMode;
    public Logger logger = new SimpleLoggerImpl(SSlAudio.class);
    public boolean speakerOn = false;


    public boolean bluetoothOn = false;
    public AudioManager audioManager = null;

    public AudioControl(AudioManager audioManager){

        this.audioManager = audioManager;
    }

    /**
     * Case-insensitive substring match on the manufacturer; any exception, such as a null
     * MANUFACTURER, gives false.
     */
    public static boolean isSONY() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String manufacturerWLowerCase = manufacturer.toLowerCase();
            if (-1 != manufacturerWLowerCase.indexOf("sony")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isSamsung() {
        try {
            String manufacturer = Build.MANUFACTURER;
            manufacturer = manufacturer.toLowerCase();
            if (-1 != manufacturer.indexOf("samsung")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }


    public static boolean isNokia() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String manufacturerWLowerCase = manufacturer.toLowerCase();
            if (-1 != manufacturerWLowerCase.indexOf("nokia")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean isLenova() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String manufacturerWLowerCase = manufacturer.toLowerCase();
            if (-1 != manufacturerWLowerCase.indexOf("lenovo")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Wi-Fi (type 1) is checked before mobile (type 0), so with both up the result is
     * CONNECTED_TO_WIFI; with neither it stays noNetwork.
     */
    public static String checkNetworkStatus(Context context) {
        String status = "noNetwork";
        NetworkInfo wifiNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting())
            status = ZeoAppContext.CONNECTED_TO_WIFI;
        else if (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting())
            status = ZeoAppContext.CONNECTED_TO_DATA;
        return status;
    }


    /**
     * Saves the mode and speaker state before switching, so restoreAudioState can put the mode
     * back; Sony and Nokia get MODE_IN_CALL, all others MODE_IN_COMMUNICATION.
     */
    public void setAudioMode() {

        savedMode = this.audioManager.getMode();
        this.speakerOn = this.audioManager.isSpeakerphoneOn();

        if (isSONY()) {
            this.audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else if (isNokia()) {
            this.audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * The speaker is forced off and the saved mode restored; SCO is dropped only while Bluetooth
     * audio is active, and failures there are ignored.
     */
    public void restoreAudioState() {
        this.audioManager.setSpeakerphoneOn(false);
        this.audioManager.setMode(savedMode);
        if(this.audioManager.isBluetoothA2dpOn() || this.audioManager.isBluetoothScoOn()) {
            try {
                this.audioManager.setBluetoothScoOn(false);
                this.audioManager.stopBluetoothSco();
            } catch (Exception e) {

            }
        }
        try {
            // Stops SCO a second time only when toggleBluetooth last left bluetoothOn set.
            if (Bluetooth.isAvailable() && Bluetooth.isSupported() && this.bluetoothOn) {
                Bluetooth.enable(false);
            }
        }catch(Exception e) {logger.e(e);}
    }

    /**
     * Flips the cached flag seeded by setAudioMode, so it matches the device only while nothing
     * else changes the speaker.
     */
    public void toggleSpeakerMode() {
        this.speakerOn = !this.speakerOn;
        this.audioManager.setSpeakerphoneOn(this.speakerOn);
    }

    public void toggleBluetooth() {
        try {
            logger.e("Bluetooth status isAvailable:" + Bluetooth.isAvailable());
            logger.e("Bluetooth status isSupported:" + Bluetooth.isSupported());
            // Bluetooth.init must have run first, or the checks throw and the exception goes to a
            // logger that does nothing; when unavailable or unsupported, bluetoothOn stays
            // unchanged.
            if (Bluetooth.isAvailable() &&
                    Bluetooth.isSupported()) {
                boolean enable;
                if (!bluetoothOn) {
                    enable = true;
                    bluetoothOn = true;
                } else {
                    enable = false;
                    bluetoothOn = false;
                }
                Bluetooth.enable(enable);
            }
        } catch(Exception e) {
            logger.e(e);
        }
    }
}
