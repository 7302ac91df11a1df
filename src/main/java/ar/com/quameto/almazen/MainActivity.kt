/*
 * Hosts a WebView that loads a configurable system address and exposes a printer bridge to the
 * page's JavaScript as "AlmazenImpresora". Two settings live in private shared preferences: the
 * page address and the chosen printer address. The saved printer address is handed to the bridge
 * at startup and again whenever the user picks a printer. The options menu lets the user change
 * the address, pick a paired printer, send a test ticket or reload the page. On Android 12 and
 * later, Bluetooth permissions are requested before printers are listed, and the bridge is
 * disconnected when the printer changes and when the activity is destroyed.
 */
package ar.com.quameto.almazen

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var puente: PuenteImpresora
    private val preferencias by lazy { getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE) }

    companion object {
        private const val PREFERENCIAS = "almazen"
        private const val CLAVE_URL = "url"
        private const val CLAVE_IMPRESORA = "impresora"
        private const val URL_POR_DEFECTO = "https://sistema.example/caja/"
        private const val PEDIDO_PERMISOS = 1001
    }

    override fun onCreate(estado: Bundle?) {
        super.onCreate(estado)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        puente = PuenteImpresora(this)
        // The printer address is restored before any page loads, so the page can print without the
        // menu; null means no printer has been chosen yet.
        puente.direccionElegida = preferencias.getString(CLAVE_IMPRESORA, null)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            mediaPlaybackRequiresUserGesture = false
        }
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        // The bridge is registered before loadUrl, so the object already exists when the page
        // first runs its scripts.
        webView.addJavascriptInterface(puente, "AlmazenImpresora")

        // Back steps through the page's own history first and only closes the activity when there
        // is none left.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        pedirPermisosBluetooth()

        val url = preferencias.getString(CLAVE_URL, null)
        // With no saved address, nothing loads until the dialog is confirmed; the dialog is
        // prefilled with the default address.
        if (url.isNullOrBlank()) pedirDireccion(URL_POR_DEFECTO) else webView.loadUrl(url)
    }

    private fun pedirPermisosBluetooth() {
        // Below API 31 these runtime permissions do not exist, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (puente.tienePermisos()) return
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            PEDIDO_PERMISOS
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, "Dirección del sistema")
        menu.add(0, 2, 1, "Elegir impresora")
        menu.add(0, 3, 2, "Probar impresora")
        menu.add(0, 4, 3, "Recargar")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The default is used both when no address was ever saved and if the stored value
            // comes back null.
            1 -> pedirDireccion(preferencias.getString(CLAVE_URL, URL_POR_DEFECTO) ?: URL_POR_DEFECTO)
            2 -> elegirImpresora()
            3 -> probarImpresora()
            4 -> webView.reload()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun pedirDireccion(actual: String) {
        val campo = EditText(this).apply {
            setText(actual)
            hint = "https://... o http://192.168.0.10:5174/caja/"
        }
        AlertDialog.Builder(this)
            .setTitle("Dirección del sistema")
            .setMessage("Para probar contra una notebook en la misma red, usá su IP y el puerto 5174.")
            .setView(campo)
            .setPositiveButton("Abrir") { _, _ ->
                val nueva = campo.text.toString().trim()
                // Blank input is neither saved nor loaded. Because the dialog cannot be cancelled
                // by tapping outside it, the page keeps whatever it already showed.
                if (nueva.isNotEmpty()) {
                    preferencias.edit().putString(CLAVE_URL, nueva).apply()
                    webView.loadUrl(nueva)
                }
            }
            .setNegativeButton("Cancelar", null)
            .setCancelable(false)
            .show()
    }

    private fun elegirImpresora() {
        // Without permission the request is only started, and the user must open this option again
        // after granting it.
        if (!puente.tienePermisos()) { pedirPermisosBluetooth(); return }
        // Each line is "name\taddress"
        val lista = puente.listar().split("\n").filter { it.isNotBlank() }.map { it.split("\t") }
        // A line without a tab yields a one-element list, so getOrNull below gives null instead of
        // throwing.
        if (lista.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("No hay impresoras vinculadas")
                .setMessage("Emparejá la TP-POS58 desde los ajustes de Bluetooth de Android (el PIN es 0000) y volvé a entrar acá.")
                .setPositiveButton("Entendido", null)
                .show()
            return
        }
        // For example, "Caja\t00:11:22:33:44:55" becomes the two-line label "Caja" over the
        // address; a line without a tab shows "null" as its second line.
        val etiquetas = lista.map { "${it.getOrNull(0)}\n${it.getOrNull(1)}" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Elegí la impresora")
            .setItems(etiquetas) { _, indice ->
                val direccion = lista[indice].getOrNull(1)
                // The address is saved, then given to the bridge, then the old connection is
                // dropped, so the next print connects to the newly chosen device.
                preferencias.edit().putString(CLAVE_IMPRESORA, direccion).apply()
                puente.direccionElegida = direccion
                puente.desconectar()
                Toast.makeText(this, "Impresora: ${lista[indice].getOrNull(0)}", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    private fun probarImpresora() {
        // The print call runs on a worker thread, and the result is shown through runOnUiThread
        // because dialogs may only be built on the main thread.
        Thread {
            // ESC/POS: ESC @ reinicia; ESC t 2 elige la página de códigos 850, en la que siguen
            // á é í ó ú ñ; 32 guiones llenan el papel de 58 mm; ESC d 4 avanza para cortar.
            val prueba = byteArrayOf(0x1B, 0x40) +
                "ALMAZEN\n".toByteArray(Charsets.US_ASCII) +
                byteArrayOf(0x1B, 0x74, 2) +
                intArrayOf(0xA0, 0x82, 0xA1, 0xA2, 0xA3, 0xA4, 0x0A).map { it.toByte() } +
                "--------------------------------\n".toByteArray(Charsets.US_ASCII) +
                byteArrayOf(0x1B, 0x64, 4)
            // The bytes go through the same Base64 string entry point the page uses. NO_WRAP keeps
            // the text on a single line.
            val base64 = Base64.encodeToString(prueba, Base64.NO_WRAP)
            // The bridge returns "ok" on success; any other string is shown verbatim as the error
            // message.
            val error = puente.imprimir(base64)
            runOnUiThread {
                val mensaje =
                    if (error == "ok") "Prueba enviada. Fijate que la línea de guiones entre justa en el ancho del papel y que los acentos salgan bien."
                    else error
                AlertDialog.Builder(this)
                    .setTitle("Prueba de impresora")
                    .setMessage(mensaje)
                    .setPositiveButton("Cerrar", null)
                    .show()
            }
        }.start()
    }

    override fun onDestroy() {
        // This disconnects the printer while the bridge is still reachable, before the activity
        // finishes tearing down.
        puente.desconectar()
        super.onDestroy()
    }
}
