/*
 * Exercises the Evidencia plugin on capture files in EvidenciaUtil.carpetaTemp. pendientes lists
 * them, guardar moves one into carpetaEvidencias, descartar deletes it, and compartir opens a
 * share chooser. Before each test a fresh Telefono resets app state and a 3-byte foto_1.jpg is
 * written to the temp folder; tests add more files with captura. llamar wraps the path as a JSON
 * "ruta" option, and error reads the rejection message from the reply.
 */
package com.zenlarix.guiatcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import telefono.Telefono;

@RunWith(RobolectricTestRunner.class)
public class EvidenciaPluginTest {

    private Telefono telefono;
    /**
     * The capture created in arrancar, present in the temp folder at the start of every test.
     */
    private File foto;

    @Before
    public void arrancar() throws Exception {
        telefono = new Telefono();
        foto = captura("foto_1.jpg", 3);
    }

    /**
     * Writes a zero-filled file of the given size; a size of 0 gives an empty capture.
     */
    private File captura(String nombre, int bytes) throws Exception {
        File archivo = new File(EvidenciaUtil.carpetaTemp(telefono.app), nombre);
        Files.write(archivo.toPath(), new byte[bytes]);
        return archivo;
    }

    private JSONObject llamar(String metodo, String ruta) throws Exception {
        // A null ruta sends no options, which Telefono.llamar turns into an empty JSON object.
        return telefono.llamar("Evidencia", metodo, ruta == null ? null : new JSONObject().put("ruta", ruta).toString());
    }

    private String error(String metodo, String ruta) throws Exception {
        // org.json throws if the reply has no "error" object, so a call that unexpectedly succeeds
        // fails the test here.
        return llamar(metodo, ruta).getJSONObject("error").getString("message");
    }

    @Test
    public void pendientesListaLasCapturasYBorraLasVacias() throws Exception {
        File audio = captura("audio_1.m4a", 5);
        File vacio = captura("audio_2.m4a", 0);
        // Three files exist (foto 3 bytes, audio 5 bytes, an empty audio), but only two are listed
        // because the zero-byte one is dropped.
        JSONArray pendientes = llamar("pendientes", null).getJSONObject("data").getJSONArray("pendientes");
        assertEquals(2, pendientes.length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = pendientes.getJSONObject(i);
            // Items are matched by name because the listing order is not asserted.
            File archivo = item.getString("nombre").equals("foto_1.jpg") ? foto : audio;
            assertEquals(archivo.getAbsolutePath(), item.getString("ruta"));
            assertEquals(archivo == foto ? "foto" : "audio", item.getString("tipo"));
            assertEquals(archivo.length(), item.getLong("tamanoBytes"));
            assertEquals(archivo.lastModified(), item.getLong("modificado"));
        }
        // Listing also deletes the zero-byte capture from disk.
        assertFalse(vacio.exists());
    }

    @Test
    public void pendientesVaciaMientrasSeGraba() throws Exception {
        shadowOf(telefono.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        telefono.llamar("AudioGrabador", "iniciar", null);
        // foto_1.jpg is in the temp folder, yet pendientes returns nothing while a recording is
        // running.
        assertEquals(0, llamar("pendientes", null).getJSONObject("data").getJSONArray("pendientes").length());
    }

    @Test
    public void guardarMueveAEvidenciasYListarLaMuestra() throws Exception {
        // The returned ruta is the new location; the file must now sit in carpetaEvidencias and be
        // gone from temp.
        File guardada = new File(llamar("guardar", foto.getPath()).getJSONObject("data").getString("ruta"));
        assertEquals(EvidenciaUtil.carpetaEvidencias(telefono.app), guardada.getParentFile());
        assertTrue(guardada.exists());
        assertFalse(foto.exists());
        JSONArray evidencias = llamar("listar", null).getJSONObject("data").getJSONArray("evidencias");
        assertEquals(1, evidencias.length());
        assertEquals(guardada.getAbsolutePath(), evidencias.getJSONObject(0).getString("ruta"));
    }

    @Test
    public void guardarYDescartarRechazanRutasInvalidas() throws Exception {
        // A file in the evidence folder that must still exist after the rejected calls below.
        File afuera = new File(EvidenciaUtil.carpetaEvidencias(telefono.app), "foto_2.jpg");
        Files.write(afuera.toPath(), new byte[1]);
        // The path starts in the temp folder but climbs out with "..", so it names a file outside
        // it and both guardar and descartar must refuse it.
        String escape = foto.getParent() + "/../foto_2.jpg";
        // A missing ruta gets its own message, separate from the invalid-path one.
        assertEquals("Falta la ruta del archivo temporal.", error("guardar", null));
        assertEquals("Ruta inválida.", error("guardar", escape));
        assertEquals("Ruta inválida.", error("descartar", escape));
        assertTrue(afuera.exists());
        // Appending "x" gives a path inside temp that doesn't exist, which gets a different
        // message from a path that escapes.
        assertEquals("Ese archivo temporal ya no existe.", error("guardar", foto.getPath() + "x"));
    }

    @Test
    public void descartarBorraYUnSegundoDescarteIgualResponde() throws Exception {
        assertTrue(llamar("descartar", foto.getPath()).getJSONObject("data").getBoolean("ok"));
        assertFalse(foto.exists());
        // descartar answers ok even when the file is already gone, unlike guardar, which rejects a
        // missing file.
        assertTrue(llamar("descartar", foto.getPath()).getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void compartirAbreElSelectorConElUriDeLaCaptura() throws Exception {
        File audio = captura("audio_1.m4a", 5);
        // Both kinds of capture are shared the same way; only the MIME type differs, jpg giving
        // image/jpeg and m4a giving audio/mp4.
        for (File archivo : new File[] { foto, audio }) {
            assertTrue(llamar("compartir", archivo.getPath()).getJSONObject("data").getBoolean("ok"));
            // The chooser is started on the application, so it is read from the shadow app's
            // queue, and each pass of the loop takes one.
            Intent selector = shadowOf(telefono.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
            assertEquals("Compartir evidencia", selector.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
            Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, envio.getAction());
            assertEquals(archivo == foto ? "image/jpeg" : "audio/mp4", envio.getType());
            Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
            // The file goes out as a content URI under the app's FileProvider authority, with read
            // permission granted to the receiver.
            assertEquals("com.zenlarix.guiatcp.fileprovider", uri.getAuthority());
            assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        // compartir uses its own missing-file message, different from guardar's.
        assertEquals("Ese archivo ya no existe.", error("compartir", foto.getPath() + "x"));
    }
}
