/*
 * Calls the printer bridge the way the page does, through the object registered on the WebView,
 * and checks what it returns and what reaches the shared socket. Each test sets up permission and
 * bonded devices with vincular, sometimes after launch so it can first see the missing-permission
 * answer. Closing the shared socket makes every later connect fail with "socket closed", which
 * exposes which device the bridge chose.
 */
package ar.com.quameto.almazen

import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowLog

/** El puente como lo llama la página: el objeto que MainActivity registró en el WebView. */
@RunWith(RobolectricTestRunner::class)
class PuenteImpresoraTest {

    /**
     * NO_WRAP keeps the encoded text on one line, with no line breaks for the bridge to decode.
     */
    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    /**
     * Counts how many connections the bridge opened, by its log lines under its own tag that start
     * with "Conectada a".
     */
    private fun conexiones() = ShadowLog.getLogsForTag("AlmazenImpresora").count { it.msg.startsWith("Conectada a") }

    @Test
    fun imprimirMandaLosBytesYReusaLaConexion() {
        vincular("TP-POS58" to "00:11:22:33:44:02")
        val puente = arrancar().get().puente
        assertEquals("ok", puente.imprimir(base64("Hola\n".toByteArray())))
        assertEquals("ok", puente.imprimir(base64("Chau\n".toByteArray())))
        assertArrayEquals("Hola\nChau\n".toByteArray(), recibido())
        // One log line for two prints proves the second print reused the open connection.
        assertEquals(1, conexiones())
    }

    @Test
    fun imprimirUnTicketLargoLlegaEnteroYEnOrden() {
        vincular("TP-POS58" to "00:11:22:33:44:02")
        // Byte values run 0..255 and wrap, so index 300 holds 44; any reordering or lost chunk
        // breaks the comparison.
        val ticket = ByteArray(600) { it.toByte() }
        assertEquals("ok", arrancar().get().puente.imprimir(base64(ticket)))
        assertArrayEquals(ticket, recibido())
    }

    @Test
    fun imprimirConBase64MaloCortaLaConexion() {
        vincular("TP-POS58" to "00:11:22:33:44:02")
        val puente = arrancar().get().puente
        // A valid print first opens a connection, so the malformed base64 is seen to close it.
        assertEquals("ok", puente.imprimir(base64(byteArrayOf(1))))
        assertEquals("No se pudo imprimir: bad base-64", puente.imprimir("QQ=A"))
        assertEquals("desconectada", puente.estado())
    }

    @Test
    fun imprimirSinPermisoApagadoOSinConectarDiceElMotivo() {
        // The steps run from least to most set up: no permission, then permission with a refused
        // connection, then the adapter turned off.
        val puente = arrancar().get().puente
        assertEquals("Falta el permiso de Bluetooth. Dáselo a la app y volvé a intentar.", puente.imprimir("QQ=="))
        vincular("TP-POS58" to "00:11:22:33:44:02")
        socket.close()
        assertEquals("No se pudo conectar con TP-POS58: socket closed", puente.imprimir("QQ=="))
        assertEquals("desconectada", puente.estado())
        shadowOf(adaptador).setEnabled(false)
        assertEquals("El Bluetooth está apagado", puente.imprimir("QQ=="))
    }

    @Test
    fun eligeLaImpresoraElegidaLaDeNombreDeImpresoraOLaUnica() {
        val (caja, lector) = vincular("Caja" to "00:11:22:33:44:01", "Lector" to "00:11:22:33:44:03")
        val puente = arrancar().get().puente
        socket.close() // Cada intento dice a qué dispositivo quiso conectarse.
        // Neither bonded name is taken as a printer, so with no choice saved the bridge finds
        // none.
        assertEquals("No se encontró la impresora. Emparejala desde los ajustes de Bluetooth (PIN 0000).", puente.imprimir("QQ=="))
        puente.direccionElegida = lector.address
        assertEquals("No se pudo conectar con Lector: socket closed", puente.imprimir("QQ=="))
        vincular("Caja" to caja.address, "Lector" to lector.address, "mypos58" to "00:11:22:33:44:04")
        // This address is not bonded, so the choice is ignored and the device named mypos58 wins
        // over Caja and Lector.
        puente.direccionElegida = "00:11:22:33:44:99"
        assertEquals("No se pudo conectar con mypos58: socket closed", puente.imprimir("QQ=="))
        // The unknown choice stays saved; with Caja as the only bonded device, the bridge uses it.
        vincular("Caja" to caja.address)
        assertEquals("No se pudo conectar con Caja: socket closed", puente.imprimir("QQ=="))
    }

    @Test
    fun estadoSegunAdaptadorPermisoYConexion() {
        val puente = arrancar().get().puente
        assertEquals("sin_permiso", puente.estado())
        vincular("TP-POS58" to "00:11:22:33:44:02")
        assertEquals("desconectada", puente.estado())
        puente.imprimir("QQ==")
        assertEquals("conectada", puente.estado())
        // Unsupported Bluetooth reports "no_disponible" even though a connection was opened just
        // before.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("no_disponible", puente.estado())
    }

    @Test
    fun emparejarYListarMiranLasVinculadas() {
        val puente = arrancar().get().puente
        assertEquals("Falta el permiso de Bluetooth", puente.emparejar())
        // Without permission, listar returns an empty string rather than an error.
        assertEquals("", puente.listar())
        vincular()
        assertTrue(puente.emparejar().startsWith("No hay impresoras vinculadas."))
        // The device without a name is listed as "sin nombre"; rows are name, tab, MAC, split by
        // newlines and compared as a set because bonded order is not fixed.
        vincular(null to "00:11:22:33:44:01", "TP-POS58" to "00:11:22:33:44:02")
        assertEquals("ok", puente.emparejar())
        assertEquals(
            setOf("sin nombre\t00:11:22:33:44:01", "TP-POS58\t00:11:22:33:44:02"),
            puente.listar().split("\n").toSet()
        )
    }
}
