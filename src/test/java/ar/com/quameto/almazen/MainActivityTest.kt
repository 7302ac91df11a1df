package ar.com.quameto.almazen

import android.Manifest
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun AlertDialog.campo() = findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText

    @Test
    fun arrancaConElPuenteYLaDireccionGuardada() {
        val actividad = arrancar("http://caja.local/").get()
        assertEquals("http://caja.local/", shadowOf(actividad.webView).lastLoadedUrl)
        assertNull(ultimoDialogo())
        assertTrue(actividad.puente.disponible())
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(actividad).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun sinDireccionGuardadaPideLaDireccion() {
        val actividad = arrancar(null).get()
        assertNull(shadowOf(actividad.webView).lastLoadedUrl)
        assertEquals("https://sistema.example/caja/", ultimoDialogo()!!.campo().text.toString())
    }
}
