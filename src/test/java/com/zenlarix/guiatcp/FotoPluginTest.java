/*
 * Drives EvidenciaFoto.tomarFoto against a simulated camera app. tomarFoto launches IMAGE_CAPTURE
 * for a result and stays pending. Telefono.camara then either writes bytes through the
 * EXTRA_OUTPUT URI and returns RESULT_OK, or returns RESULT_CANCELED when given null, and the
 * plugin replies after that. The cases are a capture landing in the temp folder, a cancel that
 * leaves no file, and rejection when no camera activity exists.
 */
package com.zenlarix.guiatcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import telefono.Telefono;

@RunWith(RobolectricTestRunner.class)
public class FotoPluginTest {

    /**
     * A JUnit folder deleted after each test, holding the source image the camera copies.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void laCamaraEscribeLaFotoPorElUriYSeResuelveLaRuta() throws Exception {
        Telefono telefono = new Telefono();
        // Registers an activity with an IMAGE_CAPTURE filter; without it the call is rejected, as
        // sinAppDeCamaraRechaza shows.
        telefono.instalarCamara();
        // No reply yet, because the call waits for the camera activity's result.
        assertNull(telefono.llamar("EvidenciaFoto", "tomarFoto", null));
        // peek leaves the request queued, so Telefono.camara can still take it with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult pedido = shadowOf(telefono.actividad).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.intent.getAction());
        Uri uri = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zenlarix.guiatcp.fileprovider", uri.getAuthority());
        // The camera app writes the photo, so the URI must carry write permission.
        assertTrue((pedido.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        File imagen = carpeta.newFile("imagen.jpg");
        Files.write(imagen.toPath(), new byte[] { 1, 2, 3 });
        // Copies the bytes 1, 2, 3 through the content URI and reports RESULT_OK.
        telefono.camara(imagen.getPath());
        // rutaTemporal must name a file in carpetaTemp that holds exactly those three bytes.
        File foto = new File(telefono.respuesta().getJSONObject("data").getString("rutaTemporal"));
        assertEquals(EvidenciaUtil.carpetaTemp(telefono.app), foto.getParentFile());
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(foto.toPath()));
    }

    @Test
    public void salirDeLaCamaraCancelaSinDejarArchivo() throws Exception {
        Telefono telefono = new Telefono();
        telefono.instalarCamara();
        telefono.llamar("EvidenciaFoto", "tomarFoto", null);
        Uri uri = shadowOf(telefono.actividad).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Opening and closing the stream leaves an empty file, like a camera that created the
        // output but took no photo; cancelling must still leave temp empty.
        telefono.app.getContentResolver().openOutputStream(uri).close();
        telefono.camara(null);
        assertTrue(telefono.respuesta().getJSONObject("data").getBoolean("cancelado"));
        assertEquals(0, EvidenciaUtil.carpetaTemp(telefono.app).list().length);
    }

    @Test
    public void sinAppDeCamaraRechaza() throws Exception {
        // No camera is installed here, so the call rejects at once instead of returning null.
        JSONObject respuesta = new Telefono().llamar("EvidenciaFoto", "tomarFoto", null);
        assertEquals("No hay una app de cámara disponible en este dispositivo.",
            respuesta.getJSONObject("error").getString("message"));
    }
}
