package ru.rentara.camera.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.rentara.camera.media.AudioOut

/**
 * Маршрутизация аудиовыхода (голос бота для пользователя).
 *
 * Два выхода:
 *  - HEADSET — наушники (гарнитура в коммуникационном списке); если её там нет — fallback на MEDIA-стрим.
 *  - SPEAKER — динамик телефона.
 */
class AudioRouter(context: Context) {

    private val am = context.getSystemService(AudioManager::class.java)
    /**
     * Device callbacks arrive on the main thread, so refresh() and apply() run there too.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val _headsetAvailable = MutableStateFlow(false)
    val headsetAvailable: StateFlow<Boolean> = _headsetAvailable

    /** Имя подключённой гарнитуры или "" если нет. */
    private val _headsetName = MutableStateFlow("")
    val headsetName: StateFlow<String> = _headsetName

    /** Активный выход. */
    var current: AudioOut = AudioOut.SPEAKER
        private set

    /** true → воспроизведение идёт через MEDIA-стрим (headset-fallback). */
    var useMediaStream: Boolean = false
        private set

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = refresh()
    }

    fun start() {
        am.registerAudioDeviceCallback(callback, handler)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        refresh()
    }

    fun stop() {
        am.unregisterAudioDeviceCallback(callback)
        // From S on, clearing the communication device undoes setComm(). Older versions reset the
        // speakerphone and SCO flags that setComm() may have set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
        else {
            am.isSpeakerphoneOn = false
            am.stopBluetoothSco()
        }
        am.mode = AudioManager.MODE_NORMAL
    }

    /** Переключить выход. HEADSET без доступной гарнитуры игнорируется. */
    fun select(out: AudioOut) {
        if (out == AudioOut.GLASSES) return                 // не поддерживается
        if (out == AudioOut.HEADSET && !_headsetAvailable.value) return  // гарнитуры нет
        // current can still change later without a select() call. refresh() switches to HEADSET
        // when a headset appears and back to SPEAKER when it is removed.
        current = out
        apply()
    }

    private fun refresh() {
        // Гарнитура в коммуникационном списке — или среди медиа-выходов.
        val headset = headsetDevice() ?: mediaHeadset()
        // This must be computed before the flow is updated, because it compares against the
        // previous value. That is how only the false→true edge is caught.
        val newlyAvailable = headset != null && !_headsetAvailable.value
        _headsetAvailable.value = headset != null
        // A null productName becomes "".
        _headsetName.value = headset?.productName?.toString().orEmpty()
        // Auto-select только при появлении гарнитуры (edge false→true), а не при каждом refresh.
        if (newlyAvailable) current = AudioOut.HEADSET
        // Гарнитура выдернута, но current=HEADSET → вернуть дефолт.
        if (current == AudioOut.HEADSET && headset == null) current = AudioOut.SPEAKER
        apply()
    }

    /** Применить текущий выход к AudioManager. headsetAvailable менять НЕ должен — это результат refresh(). */
    private fun apply() {
        // Reset on every apply, so the fallback flag is cleared when switching back to the
        // speaker.
        useMediaStream = false
        when (current) {
            AudioOut.HEADSET -> {
                // For example, an A2DP-only headset makes headsetAvailable true through
                // mediaHeadset(). It is not in this list, so playback falls back to the MEDIA
                // stream.
                val dev = headsetDevice()
                if (dev == null) {
                    // Гарнитуры в коммуникационном списке нет → fallback на MEDIA-стрим.
                    useMediaStream = true
                    clearComm()
                } else setComm(dev)
            }
            else -> speakerDevice()?.let { setComm(it) }
        }
    }

    private fun setComm(dev: AudioDeviceInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.setCommunicationDevice(dev)
        } else {
            @Suppress("DEPRECATION")
            when (dev.type) {
                // Before S, routing to SCO requires the speakerphone off and SCO started. The
                // other branches stop SCO first.
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> { am.isSpeakerphoneOn = false; am.startBluetoothSco(); am.isBluetoothScoOn = true }
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> { am.stopBluetoothSco(); am.isBluetoothScoOn = false; am.isSpeakerphoneOn = true }
                else -> { am.stopBluetoothSco(); am.isBluetoothScoOn = false; am.isSpeakerphoneOn = false }
            }
        }
    }

    private fun clearComm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
    }

    /**
     * Before S there is no communication-device list, so all output devices are searched.
     */
    private fun commDevices(): List<AudioDeviceInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.availableCommunicationDevices
        else am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()

    /** Гарнитура в коммуникационном списке: USB / BT / проводные наушники. */
    private val headsetTypes = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_USB_HEADSET,
    ) + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setOf(AudioDeviceInfo.TYPE_BLE_HEADSET) else emptySet()

    /**
     * The first matching device wins. With several headsets connected, the list order decides
     * which one is used.
     */
    private fun headsetDevice(): AudioDeviceInfo? = commDevices().firstOrNull { it.type in headsetTypes }

    private fun speakerDevice(): AudioDeviceInfo? =
        commDevices().firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

    /** Bluetooth A2DP-гарнитура среди выходов — доступна только через MEDIA-стрим. */
    private fun mediaHeadset(): AudioDeviceInfo? =
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        }
}
