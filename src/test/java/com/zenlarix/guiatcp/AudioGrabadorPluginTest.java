/*
 * Checks the AudioGrabador plugin through the bridge, calling it as the web page would. With
 * microphone permission already granted, iniciar starts a recording that
 * GrabacionService.estaGrabando reports, estado mirrors it, and detener ends it. Without
 * permission, iniciar gives no immediate reply, and the held call resolves only once the
 * permission dialog is answered. Each test builds a new Telefono, which resets the service's
 * static recording flag, so one test's state doesn't reach the next.
 */
package com.zenlarix.guiatcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telefono.Telefono;

@RunWith(RobolectricTestRunner.class)
public class AudioGrabadorPluginTest {

    private static final String[] MICROFONO = { Manifest.permission.RECORD_AUDIO };

    @Test
    public void conPermisoIniciaInformaYDetiene() throws Exception {
        Telefono telefono = new Telefono();
        // Granting before the call lets iniciar answer at once instead of asking, so the response
        // is non-null.
        shadowOf(telefono.app).grantPermissions(MICROFONO);
        assertTrue(telefono.llamar("AudioGrabador", "iniciar", null).getJSONObject("data").getBoolean("ok"));
        // estaGrabando is true here because Telefono.respuesta delivers the started service intent
        // while it waits for the reply.
        assertTrue(GrabacionService.estaGrabando());
        assertTrue(telefono.llamar("AudioGrabador", "estado", null).getJSONObject("data").getBoolean("grabando"));
        assertTrue(telefono.llamar("AudioGrabador", "detener", null).getJSONObject("data").getBoolean("ok"));
        assertEquals(false, telefono.llamar("AudioGrabador", "estado", null).getJSONObject("data").getBoolean("grabando"));
        // Detener sin nada grabando también responde ok.
        assertTrue(telefono.llamar("AudioGrabador", "detener", null).getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void sinPermisoPideElAvisoYSegunLaRespuestaGrabaORechaza() throws Exception {
        Telefono telefono = new Telefono();
        // A null result means no reply arrived within respuesta's 100 rounds of 10 ms, because the
        // call is held while the permission dialog is up.
        assertNull(telefono.llamar("AudioGrabador", "iniciar", null));
        assertArrayEquals(MICROFONO, shadowOf(telefono.actividad).getLastRequestedPermission().requestedPermissions);
        // Denial sends PERMISSION_DENIED results through the activity's dispatch, and respuesta
        // then picks up the rejection of the held call.
        telefono.contestarPermiso(false);
        assertEquals("Sin permiso de micrófono no se puede grabar.",
            telefono.respuesta().getJSONObject("error").getString("message"));
        assertEquals(false, GrabacionService.estaGrabando());

        // The permission is still missing, so the dialog is requested again; approving grants it
        // and the same call resolves ok.
        assertNull(telefono.llamar("AudioGrabador", "iniciar", null));
        telefono.contestarPermiso(true);
        assertTrue(telefono.respuesta().getJSONObject("data").getBoolean("ok"));
        assertTrue(GrabacionService.estaGrabando());
    }
}
