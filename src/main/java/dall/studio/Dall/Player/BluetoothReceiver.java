/*
 * Reacts to Bluetooth connection broadcasts by recording car connections in BaseApplication and
 * optionally starting playback. A2DP and headset connections, and ACL connections of audio-class
 * devices, trigger playback when the "autoplay" preference is set. ACL connections judged to be a
 * car, by class or by name, are stored through setCarConnection, and a disconnect from that same
 * address clears the record. Playback goes straight to the running MusicService, or otherwise is
 * requested with a "play" command. The static helpers turn a device class into a readable label
 * and guess from a device name whether it belongs to a car.
 */
package dall.studio.Dall.Player;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import dall.studio.Dall.Player.music.MusicService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import unnamed.LabelPair;
import unnamed.Logger2;
import unnamed.PlaybackState;

public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Java requires distinct case constants, so the major and minor class values mixed in this
     * switch cannot overlap.
     */
    public static String getDeviceClassName(int deviceClass) {
        switch (deviceClass) {
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                return "car audio";
            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                return "hands free";
            case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                return "headphones";
            case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                return "hifi audio";
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                return "loud speaker";
            case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                return "portable audio";
            case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                return "audio uncategorized";
            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                return "wearable headset";
            case BluetoothClass.Device.COMPUTER_DESKTOP:
                return "computer desktop";
            case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                return "computer handheld pc pda";
            case BluetoothClass.Device.COMPUTER_LAPTOP:
                return "computer laptop";
            case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                return "computer uncategorized";
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                return "uncategorized";
            case BluetoothClass.Device.Major.MISC:
                return "misc";
            case BluetoothClass.Device.Major.PERIPHERAL:
                return "peripheral";
            case BluetoothClass.Device.Major.WEARABLE:
                return "wearable";
            case 1344: // peripheral keyboard class
                return "peripheral keyboard";
            case BluetoothClass.Device.PHONE_CELLULAR:
                return "phone cellular";
            case BluetoothClass.Device.PHONE_SMART:
                return "phone smart";
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                return "gaming toy";
            case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                return "wearable wrist watch";
            case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                return "set-top box";
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                return "display speaker";
            case BluetoothClass.Device.HEALTH_PULSE_RATE:
                return "health pulse rate";
            default:
                // try reflection
                try {
                    // Unknown values are looked up among the public int fields of
                    // BluetoothClass.Device; a match on AUDIO_VIDEO_CAMCORDER, for example, would
                    // give "audio video camcorder".
                    Field[] fields = BluetoothClass.Device.class.getDeclaredFields();
                    for (Field f : fields) {
                        if (f.getType().equals(int.class)) {
                            if (Modifier.isPublic(f.getModifiers())) {
                                // getInt(null) reads static fields; any exception ends the whole
                                // search and drops to the numeric fallback.
                                if(Integer.compare(f.getInt(null), deviceClass) == 0) {
                                    return f.getName().toLowerCase().replace("_", " ");
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger2.logError(t);
                }

                // With no match, the class value is returned as its decimal number.
                return Integer.toString(deviceClass);
        }
    }

    // guesses from the device name whether it belongs to a car
    public static boolean isCarName(String listName) {

        if(TextUtils.isEmpty(listName)) {
            return false;
        }

        // Lowercasing makes every test below case-insensitive.
        listName = listName.toLowerCase();
        // Once "car" appears anywhere, only a whole-word "car" counts and the brand list is never
        // checked: "My-Car" becomes "my car" and matches, while "Carrot Speaker" does not, and
        // neither does "Oscar Toyota".
        if(listName.contains("car")) {
            // Hyphens and underscores count as word breaks, so "CAR_KIT" is tested as "car kit".
            listName = listName.replace("-", " ").replace("_", " ");
            return listName.startsWith("car ")
                    || listName.contains(" car ")
                    || listName.endsWith(" car");
        }

        // Brands are matched as substrings anywhere in the name, so "My Ford Radio" matches
        // through "ford".
        return listName.contains("honda")
                || listName.contains("mazda")
                || listName.contains("subaru")
                || listName.contains("kia motors")
                || listName.contains("toyota")
                || listName.contains("ford")
                || listName.contains("volkswagen")
                || listName.contains("buick")
                || listName.contains("vw radio")
                || listName.contains("vw phone")
                || listName.contains("vw bt")
                || listName.contains("lexus")
                || listName.contains("kia rdm")
                || listName.contains("chevrolet")
                || listName.contains("nissan")
                || listName.contains("volvo")
                || listName.contains("bmw")
                || listName.contains("mb bluetooth")
                || listName.contains("audi")
                || listName.contains("hyundai")
                || listName.contains("citroën")
                || listName.contains("citroen")
                || listName.contains("skoda")
                || listName.contains("jaguar")
                || listName.contains("peugeot")
                || listName.contains("fiat")
                || listName.contains("seat")
                || listName.contains("opel")
                || listName.contains("mitsubishi")
                || listName.contains("tesla")
                || listName.contains("gmc")
                || listName.contains("cadillac")
                || listName.contains("renault")
                || listName.contains("suzuki")
                || listName.contains("eonon");
    }

    /**
     * Returns true only for the audio/video classes listed below; other classes such as set-top
     * box or gaming toy give false, as do a missing device or a missing class.
     */
    public final boolean isAudioDevice(Intent intent) {
        if(intent == null) {
            return false;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        boolean result = false;
        if (device != null) {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            if (bluetoothClass != null) {
                int deviceClass = bluetoothClass.getDeviceClass();
                if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                        || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                        || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
                        || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO
                        || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER
                        || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO
                        || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                        || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED) {
                    result = true;
                }
            }
        }
        return result;
    }

    public final LabelPair createDeviceInfo(Intent intent) {
        if(intent == null) {
            return null;
        }
        LabelPair result = null;
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null) {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            if (bluetoothClass != null) {
                int deviceClass = bluetoothClass.getDeviceClass();
                String name = device.getName();
                // Car audio and hands-free classes count as a car without looking at the name.
                boolean connectedWithCar = deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE;

                // uncategorized devices are judged by their name
                if(!connectedWithCar && deviceClass == BluetoothClass.Device.Major.UNCATEGORIZED) {
                    connectedWithCar = isCarName(name);
                }
                if (connectedWithCar) {
                    String address = device.getAddress();
                    // onReceive reads the pair's label as the device name and its key as the
                    // address.
                    result = new LabelPair(name, address, getDeviceClassName(deviceClass));
                }
            }
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent == null) {
            return;
        }

        // Several branches can set this flag; playback is started at most once per broadcast,
        // after the work for that event.
        boolean sendPlay = false;
        String action = intent.getAction();

        if(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
            // Only the connected state triggers autoplay; connecting, disconnecting and a missing
            // extra (-1) leave it off.
            if(BluetoothA2dp.STATE_CONNECTED == state) {
                // The "autoplay" preference defaults to false, so nothing plays until it has been
                // switched on.
                sendPlay = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoplay", false);
            }
            if(Logger2.enabled) {
                Logger2.log("Bluetooth a2dp intent received: " + intent + " state " + state);
            }

        } else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Both profiles inherit EXTRA_STATE from BluetoothProfile, so the A2DP constant names
            // the same extra on this headset broadcast.
            int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
            if(BluetoothHeadset.STATE_CONNECTED == state) {
                sendPlay = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoplay", false);
            }
            if(Logger2.enabled) {
                Logger2.log("Bluetooth headset intent received: " + intent + " state " + state);
            }
        } else if(BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {

            // Null unless the device is judged to be a car, so ordinary devices leave the stored
            // car connection untouched.
            LabelPair deviceInfoMap = createDeviceInfo(intent);

            BaseApplication instance = BaseApplication.getInstance();
            if(instance != null && deviceInfoMap != null) {
                // Stamps the current time, which starts the two-minute window that
                // BaseApplication.checkCarConnection tests.
                instance.setCarConnection(System.currentTimeMillis(), true,
                        deviceInfoMap.label, deviceInfoMap.key);
            }

            // Audio-class devices also trigger autoplay on the ACL link, independent of the car
            // test.
            if(isAudioDevice(intent)) {
                sendPlay = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoplay", false);
            }

            if(Logger2.enabled) {
                if(deviceInfoMap != null) {
                    Logger2.log("Bluetooth connected with car: " + deviceInfoMap.label);
                } else {
                    Logger2.log("Bluetooth connected with device: " + intent);
                }
            }

        } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // only the disconnect of the remembered car device clears the car connection
            BaseApplication instance = BaseApplication.getInstance();
            // Skipped when no car address is stored, so disconnects of other devices never clear
            // the record.
            if(instance != null && !TextUtils.isEmpty(instance.getDeviceAddress())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null &&
                        TextUtils.equals(instance.getDeviceAddress(),
                                device.getAddress())) {
                    // save disconnected state
                    instance.setCarConnection(-1L, false, null, null);
                }
            }

            if(Logger2.enabled) {
                Logger2.log("Bluetooth disconnected.");
            }
        }

        if(sendPlay) {
            MusicService musicService = BaseApplication.getMusicService();
            if(musicService != null) {
                // only when playback is not active
                if (!PlaybackState.isActive(musicService.getState())) {
                    musicService.playCurrent();
                }
            } else {
                // Without a running service, API 26 and later route the command through
                // PendingIntentReceiver.sendCommand instead of calling startService directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PendingIntentReceiver.sendCommand(context, "play");
                } else {

                    // On older releases the broadcast intent is replaced by an explicit intent
                    // that starts MusicService with this action and "play" in its "command" extra.
                    intent = new Intent(context, MusicService.class);
                    intent.setAction("dall.studio.Dall.Player.cmd");
                    intent.putExtra("command", "play");
                    context.startService(intent);
                }
            }
        }
    }
}
