/*
 * Tests GrabacionService directly, driving onStartCommand through Robolectric's ServiceController
 * instead of the plugin. Starting posts a notification titled "Grabando intercambio" that opens
 * MainActivity and carries a "Detener" action; a repeated start keeps the same output file. The
 * private fields archivoActual and grabador are read by reflection through Telefono.campo. A
 * Telefono is built first so the static recording flag and the FileProvider cache are reset and
 * notifications can be inspected.
 */
package com.zenlarix.guiatcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import telefono.Telefono;

@RunWith(RobolectricTestRunner.class)
public class GrabacionServiceTest {

    private Telefono telefono;
    /**
     * Created once per test, and every enviar reuses this same instance.
     */
    private ServiceController<GrabacionService> servicio;

    @Before
    public void arrancar() throws Exception {
        telefono = new Telefono();
        servicio = Robolectric.buildService(GrabacionService.class).create();
    }

    private void enviar(Intent intent) {
        // Every command uses flags 0 and startId 1; the tests don't depend on startId.
        servicio.withIntent(intent).startCommand(0, 1);
    }

    private Intent accion(String accion) {
        return new Intent(telefono.app, GrabacionService.class).setAction(accion);
    }

    private Object campo(String nombre) throws Exception {
        // Reads a private field of the running service instance.
        return Telefono.campo(GrabacionService.class, nombre).get(servicio.get());
    }

    @Test
    public void iniciarNotificaGrabaYSeDetieneDesdeLaNotificacion() throws Exception {
        enviar(accion(GrabacionService.ACCION_INICIAR));
        Notification notificacion = telefono.notificacion();
        assertEquals("Grabando intercambio", notificacion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
            shadowOf(notificacion.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(GrabacionService.estaGrabando());
        // The recorder's output file, named audio_*.m4a and placed in the temp folder.
        File archivo = (File) campo("archivoActual");
        assertTrue(archivo.getName().matches("audio_.*\\.m4a"));
        assertEquals(EvidenciaUtil.carpetaTemp(telefono.app), archivo.getParentFile());

        // A second start while recording must not open a new file; assertSame checks it is the
        // very same File object.
        enviar(accion(GrabacionService.ACCION_INICIAR));
        assertSame(archivo, campo("archivoActual"));

        assertEquals("Detener", notificacion.actions[0].title.toString());
        // Replays the intent saved in the action's PendingIntent, as tapping the button would.
        enviar(shadowOf(notificacion.actions[0].actionIntent).getSavedIntent());
        assertFalse(GrabacionService.estaGrabando());
        // Stopping ends the service itself and removes the notification.
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
        assertNull(telefono.notificacion());
    }

    @Test
    public void detenerSinGrabarNoNotifica() {
        // A stop with nothing recording still ends the service and never posts a notification.
        enviar(accion(GrabacionService.ACCION_DETENER));
        assertFalse(GrabacionService.estaGrabando());
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
        assertNull(telefono.notificacion());
    }

    @Test
    public void siNoSePuedeCrearElArchivoSueltaElGrabadorYSeDetiene() throws Exception {
        // La zona de captura es un archivo: prepare no puede crear la salida.
        File temp = EvidenciaUtil.carpetaTemp(telefono.app);
        // Replacing the temp directory with a plain file makes prepare fail, since the output file
        // can't be created inside it.
        assertTrue(temp.delete() && temp.createNewFile());
        enviar(accion(GrabacionService.ACCION_INICIAR));
        assertFalse(GrabacionService.estaGrabando());
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
        assertNull(telefono.notificacion());
        // After the failure the grabador field is left null.
        assertNull(campo("grabador"));
    }
}
