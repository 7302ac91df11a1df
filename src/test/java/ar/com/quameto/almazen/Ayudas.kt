package ar.com.quameto.almazen

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

// Lo que comparten las pruebas: la app como la arranca Android, y la impresora que simulan las
// sombras de Bluetooth de Robolectric.

val app: Application get() = RuntimeEnvironment.getApplication()
val preferencias get() = app.getSharedPreferences("almazen", Context.MODE_PRIVATE)
val adaptador get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

fun arrancar(url: String? = "http://caja.local/") = Robolectric.buildActivity(MainActivity::class.java).also {
    if (url != null) preferencias.edit().putString("url", url).commit()
    it.setup()
}

val MainActivity.webView: WebView get() = findViewById(R.id.webview)
val MainActivity.puente get() = shadowOf(webView).getJavascriptInterface("AlmazenImpresora") as PuenteImpresora

/** Permiso dado y Bluetooth prendido, con estos dispositivos vinculados. */
fun vincular(vararg dispositivos: Pair<String?, String>): List<BluetoothDevice> {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adaptador).setEnabled(true)
    val lista = dispositivos.map { (nombre, mac) -> adaptador.getRemoteDevice(mac).also { shadowOf(it).setName(nombre) } }
    shadowOf(adaptador).setBondedDevices(lista.toSet())
    return lista
}

/** El socket que Robolectric da a cualquier dispositivo: el mismo en que escribe el puente. */
val socket: BluetoothSocket
    get() = adaptador.getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID())

fun recibido(): ByteArray = shadowOf(socket).outputStreamSink.let { it.readNBytes(it.available()) }

fun ultimoDialogo(): AlertDialog? {
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowDialog.getLatestDialog() as AlertDialog?
}

fun AlertDialog.mensaje() = findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

fun AlertDialog.pulsar(boton: Int) {
    getButton(boton).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
