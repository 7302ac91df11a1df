/*
 * Carries ESC/POS-style ticket bytes from a web page to a paired thermal printer over classic
 * Bluetooth serial. Page calls enter through the bridge methods, which check permission and
 * adapter state, decode the base 64 payload and stream it in timed blocks. The socket and stream
 * are shared state: they are opened lazily by imprimir through conectar, reused while the socket
 * reports connected, and cleared together by desconectar after any failure. The target device is
 * picked from the bonded list: the manually chosen address first, then a name heuristic.
 */
package ar.com.quameto.almazen

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import java.io.OutputStream
import java.util.UUID

/**
 * Puente hacia la impresora térmica por Bluetooth: disponible(), listar(),
 * emparejar(), imprimir() y estado(), síncronos, llamados desde la página.
 *
 * Usa SPP (Bluetooth clásico, serie): los bytes que llegan en base 64 se pasan
 * a la impresora tal cual.
 *
 * Va enviando el ticket en bloques chicos con una pausa entre uno y otro.
 *
 * La conexión se abre al imprimir y se reusa mientras ande; si falla, se cierra.
 */
class PuenteImpresora(private val contexto: Context) {

    /**
     * Set together in conectar and cleared together in desconectar, so both are null or both hold
     * the open connection.
     */
    private var socket: BluetoothSocket? = null
    private var salida: OutputStream? = null

    /** Dirección MAC de la impresora elegida a mano. Si está entre las
     *  vinculadas, se usa antes que cualquier otra. */
    var direccionElegida: String? = null

    /**
     * Looked up again on every access; null when the system has no Bluetooth service or adapter.
     */
    private val adaptador: BluetoothAdapter?
        get() = (contexto.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter

    /** Desde Android 12 hace falta el permiso BLUETOOTH_CONNECT. */
    fun tienePermisos(): Boolean {
        // Below API 31 the connect permission is granted at install time, so no runtime check
        // applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            contexto,
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Answers true without checking hardware or permission; estado() reports the real condition.
     */
    @JavascriptInterface
    fun disponible(): Boolean = true

    @SuppressLint("MissingPermission") // tienePermisos() lo chequea antes
    @JavascriptInterface
    fun estado(): String {
        // Checks run in order, so a missing adapter wins over a missing permission, and an adapter
        // that is off reports the same "desconectada" as a closed socket.
        if (adaptador == null) return "no_disponible"
        if (!tienePermisos()) return "sin_permiso"
        if (adaptador?.isEnabled != true) return "desconectada"
        // Reflects only the last opened socket; it never tries to connect.
        return if (socket?.isConnected == true) "conectada" else "desconectada"
    }

    /** Recibe el ticket en base 64 y lo manda a la impresora.
     *  Devuelve "ok" o el motivo del fallo. */
    @SuppressLint("MissingPermission")
    @JavascriptInterface
    @Synchronized
    fun imprimir(base64: String): String {
        if (!tienePermisos()) return "Falta el permiso de Bluetooth. Dáselo a la app y volvé a intentar."
        val ad = adaptador ?: return "Este equipo no tiene Bluetooth"
        if (!ad.isEnabled) return "El Bluetooth está apagado"
        return try {
            // A live socket is reused; otherwise conectar picks a device and opens a new one,
            // returning early with its message on failure.
            if (socket?.isConnected != true) {
                val error = conectar()
                if (error != null) return error
            }
            // Malformed base 64 throws IllegalArgumentException, which the catch below turns into
            // a failure message and a disconnect.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val flujo = salida ?: return "La impresora se desconectó"
            // En bloques de BLOQUE bytes, con una pausa entre uno y otro.
            var enviados = 0
            while (enviados < bytes.size) {
                // For 600 bytes the writes are 256, 256 and 88 bytes, with two 30 ms pauses
                // between them. An empty payload skips the loop but still connects and returns
                // "ok".
                val hasta = minOf(enviados + BLOQUE, bytes.size)
                flujo.write(bytes, enviados, hasta - enviados)
                flujo.flush()
                enviados = hasta
                // No pause after the last block.
                if (enviados < bytes.size) Thread.sleep(PAUSA_MS)
            }
            Log.i(TAG, "Ticket enviado: ${bytes.size} bytes")
            "ok"
        } catch (e: Exception) {
            Log.e(TAG, "Error al imprimir", e)
            // Any write error drops the connection, so the next imprimir reconnects from scratch.
            desconectar()
            "No se pudo imprimir: ${e.message ?: "error de conexión"}"
        }
    }

    /** Verifica que haya al menos un dispositivo vinculado. */
    @SuppressLint("MissingPermission")
    @JavascriptInterface
    fun emparejar(): String {
        if (!tienePermisos()) return "Falta el permiso de Bluetooth"
        // Nothing is paired here; any bonded device, printer-like name or not, makes this "ok".
        return if (impresorasVinculadas().isEmpty())
            "No hay impresoras vinculadas. Emparejala primero desde los ajustes de Bluetooth de Android (PIN 0000)."
        else
            "ok"
    }

    /**
     * Pasa los dispositivos vinculados, uno por línea, para elegir a mano.
     *
     * Formato: un dispositivo por línea, "nombre\tdirección".
     */
    @SuppressLint("MissingPermission") // tienePermisos() lo chequea antes
    @JavascriptInterface
    fun listar(): String {
        if (!tienePermisos()) return ""
        // Unnamed devices show as "sin nombre"; with no permission or no bonded devices the result
        // is an empty string.
        return impresorasVinculadas().joinToString("\n") { d ->
            "${d.name ?: "sin nombre"}\t${d.address}"
        }
    }

    /** Devuelve null si quedó conectada, o el motivo si no. */
    @SuppressLint("MissingPermission")
    private fun conectar(): String? {
        val destino = elegirImpresora()
            ?: return "No se encontró la impresora. Emparejala desde los ajustes de Bluetooth (PIN 0000)."
        return try {
            // Any earlier connection is closed before the new socket is created.
            desconectar()
            val nuevo = destino.createRfcommSocketToServiceRecord(SPP)
            // Blocks until the RFCOMM link is up and throws when the device is off or out of
            // range.
            nuevo.connect()
            socket = nuevo
            salida = nuevo.outputStream
            Log.i(TAG, "Conectada a ${destino.name} (${destino.address})")
            null
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo conectar", e)
            desconectar()
            "No se pudo conectar con ${destino.name ?: "la impresora"}: ${e.message ?: "revisá que esté encendida"}"
        }
    }

    @SuppressLint("MissingPermission") // tienePermisos() lo chequea antes
    private fun elegirImpresora(): BluetoothDevice? {
        // A chosen address that is not among the bonded devices is ignored, and the name heuristic
        // applies.
        val vinculadas = impresorasVinculadas()
        // La que se eligió a mano tiene prioridad.
        direccionElegida?.let { mac ->
            vinculadas.firstOrNull { it.address == mac }?.let { return it }
        }
        // Si no, la primera cuyo nombre parezca de impresora; si ninguna,
        // la única vinculada, cuando hay una sola.
        return vinculadas.firstOrNull { d ->
            val n = d.name ?: return@firstOrNull false
            // Case-insensitive substring match, so "mypos58" matches "POS58". If no name matches,
            // singleOrNull returns null when two or more devices are bonded.
            NOMBRES.any { n.contains(it, ignoreCase = true) }
        } ?: vinculadas.singleOrNull()
    }

    @SuppressLint("MissingPermission")
    private fun impresorasVinculadas(): List<BluetoothDevice> {
        if (!tienePermisos()) return emptyList()
        return try {
            // A null bonded set becomes an empty list.
            adaptador?.bondedDevices?.toList().orEmpty()
        } catch (e: SecurityException) {
            Log.e(TAG, "Sin permiso para leer los dispositivos vinculados", e)
            emptyList()
        }
    }

    /**
     * Close errors are swallowed and fields always end null, so repeated calls are harmless.
     */
    @Synchronized
    fun desconectar() {
        try { salida?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        salida = null
        socket = null
    }

    companion object {
        private const val TAG = "AlmazenImpresora"

        // UUID estándar del perfil serie (SPP).
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

        /**
         * Block size in bytes and the pause after each block except the last, as used by imprimir.
         */
        private const val BLOQUE = 256
        private const val PAUSA_MS = 30L

        // Nombres típicos de estas impresoras térmicas.
        private val NOMBRES = listOf("TP-POS", "POS58", "POS-58", "Printer", "BlueTooth Printer")
    }
}
