/*
 * Drives MainActivity under Robolectric the way a user would: launching it with or without a saved
 * address, clicking its menu items, pressing back and destroying it. Every test launches through
 * arrancar, and some first bond devices with vincular. Results are read back from the stored
 * preferences, the WebView shadow, the latest toast, the latest dialog and the bytes left in the
 * shared Bluetooth socket.
 */
package ar.com.quameto.almazen

import android.Manifest
import android.content.DialogInterface
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Reads the address field as the first child of the AppCompat custom-view frame, so it only
     * works for dialogs built with an EditText as their view.
     */
    private fun AlertDialog.campo() = findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText

    @Test
    fun arrancaConElPuenteYLaDireccionGuardada() {
        val actividad = arrancar("http://caja.local/").get()
        assertEquals("http://caja.local/", shadowOf(actividad.webView).lastLoadedUrl)
        assertNull(ultimoDialogo())
        assertTrue(actividad.puente.disponible())
        // Compares as a list, so the order of the two permissions asked for at launch matters as
        // well as their presence.
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(actividad).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun sinDireccionGuardadaPideLaDireccion() {
        // Passing null skips saving an address, so the activity starts with no "url" preference at
        // all.
        val actividad = arrancar(null).get()
        assertNull(shadowOf(actividad.webView).lastLoadedUrl)
        // With nothing saved, no page is loaded and the dialog comes prefilled with the default
        // address.
        assertEquals("https://sistema.example/caja/", ultimoDialogo()!!.campo().text.toString())
    }

    @Test
    fun direccionDelSistemaGuardaYAbreLaNueva() {
        val actividad = arrancar("http://caja.local/").get()
        shadowOf(actividad).clickMenuItem(1)
        val dialogo = ultimoDialogo()!!
        assertEquals("http://caja.local/", dialogo.campo().text.toString())
        // The spaces around the text check that the stored and loaded address are trimmed.
        dialogo.campo().setText(" http://otra.local/caja/ ")
        dialogo.pulsar(DialogInterface.BUTTON_POSITIVE)
        assertEquals("http://otra.local/caja/", preferencias.getString("url", null))
        assertEquals("http://otra.local/caja/", shadowOf(actividad.webView).lastLoadedUrl)
    }

    @Test
    fun direccionVaciaOCanceladaNoCambiaNada() {
        val actividad = arrancar("http://caja.local/").get()
        shadowOf(actividad).clickMenuItem(1)
        // A blank entry accepted with OK and a real entry dismissed with Cancel must both leave
        // the saved and loaded address untouched.
        ultimoDialogo()!!.run { campo().setText("  "); pulsar(DialogInterface.BUTTON_POSITIVE) }
        shadowOf(actividad).clickMenuItem(1)
        ultimoDialogo()!!.run { campo().setText("http://otra.local/"); pulsar(DialogInterface.BUTTON_NEGATIVE) }
        assertEquals("http://caja.local/", preferencias.getString("url", null))
        assertEquals("http://caja.local/", shadowOf(actividad.webView).lastLoadedUrl)
    }

    @Test
    fun elegirImpresoraGuardaLaElegidaYCortaLaConexion() {
        vincular("Caja" to "00:11:22:33:44:01", "TP-POS58" to "00:11:22:33:44:02")
        val actividad = arrancar().get()
        // Printing first opens a connection, so the later "desconectada" shows that choosing a
        // printer closes it.
        assertEquals("ok", actividad.puente.imprimir("QQ=="))
        shadowOf(actividad).clickMenuItem(2)
        val lista = ultimoDialogo()!!.listView
        // Each row shows the device name and its MAC on two lines, in bonded order.
        assertEquals("Caja\n00:11:22:33:44:01", lista.adapter.getItem(0))
        lista.performItemClick(null, 0, 0)
        assertEquals("00:11:22:33:44:01", preferencias.getString("impresora", null))
        assertEquals("00:11:22:33:44:01", actividad.puente.direccionElegida)
        assertEquals("desconectada", actividad.puente.estado())
        assertEquals("Impresora: Caja", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun elegirImpresoraSinVinculadasExplicaYSinPermisoLoPide() {
        val actividad = arrancar().get()
        val alArrancar = shadowOf(actividad).lastRequestedPermission
        shadowOf(actividad).clickMenuItem(2)
        assertNull(ultimoDialogo())
        // Without the Bluetooth permission, no dialog opens; instead a new permission request
        // replaces the one made at launch.
        assertNotSame(alArrancar, shadowOf(actividad).lastRequestedPermission)
        // With no arguments, vincular only grants the permission and turns the adapter on, leaving
        // the bonded list empty.
        vincular()
        shadowOf(actividad).clickMenuItem(2)
        assertTrue(ultimoDialogo()!!.mensaje().startsWith("Emparejá la TP-POS58"))
    }

    @Test
    fun probarImpresoraMandaElTicketDePrueba() {
        vincular("TP-POS58" to "00:11:22:33:44:02")
        val actividad = arrancar().get()
        shadowOf(actividad).clickMenuItem(3)
        assertTrue(esperarDialogo().mensaje().startsWith("Prueba enviada."))
        // Decoding as ISO-8859-1 maps each char to exactly one byte, so this string equals the
        // expected ticket bytes one for one.
        assertEquals(
            "\u001B@ALMAZEN\n\u001Bt\u0002\u00A0\u0082\u00A1\u00A2\u00A3\u00A4\n" + "-".repeat(32) + "\n\u001Bd\u0004",
            String(recibido(), Charsets.ISO_8859_1)
        )
    }

    @Test
    fun probarImpresoraMuestraElMotivoDelFallo() {
        // No vincular call, so the permission is missing and the test print fails with that
        // reason.
        val actividad = arrancar().get()
        shadowOf(actividad).clickMenuItem(3)
        assertEquals("Falta el permiso de Bluetooth. Dáselo a la app y volvé a intentar.", esperarDialogo().mensaje())
    }

    private fun esperarDialogo(): AlertDialog {
        // Polls instead of reading once: up to 500 tries 10 ms apart, about five seconds, before
        // failing.
        repeat(500) { ultimoDialogo()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("No apareció el diálogo de la prueba")
    }

    @Test
    fun recargarVuelveACargarLaPagina() {
        val actividad = arrancar().get()
        shadowOf(actividad).clickMenuItem(4)
        assertEquals(1, shadowOf(actividad.webView).reloadInvocations)
    }

    @Test
    fun atrasVuelveEnElHistorialYSinHistorialCierra() {
        val actividad = arrancar().get()
        // Two history entries let the first back press go back one page; the second finds no
        // history left and finishes the activity.
        shadowOf(actividad.webView).pushEntryToHistory("http://caja.local/")
        shadowOf(actividad.webView).pushEntryToHistory("http://caja.local/ventas")
        actividad.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(actividad.webView).goBackInvocations)
        assertFalse(actividad.isFinishing)
        actividad.onBackPressedDispatcher.onBackPressed()
        assertTrue(actividad.isFinishing)
    }

    @Test
    fun cerrarLaAppCierraLaConexion() {
        vincular("TP-POS58" to "00:11:22:33:44:02")
        // Keeps the controller so the activity can be destroyed after printing opened the socket.
        val controlador = arrancar()
        assertEquals("ok", controlador.get().puente.imprimir("QQ=="))
        controlador.destroy()
        assertFalse(socket.isConnected)
    }
}
