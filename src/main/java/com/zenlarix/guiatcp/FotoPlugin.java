package com.zenlarix.guiatcp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Captura de una foto usando la cámara del celular.
 *
 * No guarda en la galería ni en ninguna carpeta pública: la imagen se
 * captura y queda únicamente en la carpeta de la app (misma carpeta que
 * usa EvidenciaPlugin), como archivo temporal `foto_<fecha>.jpg` dentro
 * de la zona de captura. Al igual que el audio, una foto nunca se
 * considera "evidencia guardada" hasta que el operador decide
 * conservarla y se mueve a la carpeta definitiva.
 *
 * Expone en el lado JavaScript:
 *  - EvidenciaFoto.tomarFoto() -> Abre la cámara y resuelve con
 *      { rutaTemporal } si se tomó, o { cancelado: true } si el operador
 *      salió sin sacar la foto. Para guardarla se usa esa ruta con
 *      Evidencia.guardar().
 */
@CapacitorPlugin(name = "EvidenciaFoto")
public class FotoPlugin extends Plugin {

    // Ruta desde donde la cámara debe escribir la imagen. Se necesita entre
    // el momento de lanzar la cámara y el de recibir el resultado, así que
    // vive como campo de la clase (no solo como parámetro local).
    private File archivoTemporalActual;

    /**
     * Only one pending photo is tracked. A second tomarFoto before the first result returns
     * replaces archivoTemporalActual.
     */
    @PluginMethod
    public void tomarFoto(PluginCall call) {
        // Names have one-second resolution, so two photos taken in the same second get the same
        // name.
        String marcaTiempo = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault())
            .format(new Date());

        // La foto siempre se escribe primero a la zona de captura (.temp);
        // es el operador quien luego decide guardarla o descartarla (igual
        // que con el audio).
        archivoTemporalActual = new File(
            EvidenciaUtil.carpetaTemp(getContext()),
            "foto_" + marcaTiempo + ".jpg"
        );

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Checked before launching, because with no handler the camera intent cannot start. At
        // this point only the File object exists; nothing has been written yet.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject("No hay una app de cámara disponible en este dispositivo.");
            return;
        }

        // La app de cámara es externa y necesita escribir el resultado en nuestra
        // carpeta. FileProvider genera un enlace (content://) con permiso de
        // escritura concedido solo para esta operación, sin exponer la ruta real.
        Uri uri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            archivoTemporalActual
        );
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The write grant lets the camera app fill the content URI. Without it, no image reaches
        // the file.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Capacitor keeps the call and passes it to resultadoFoto by this method name, so renaming
        // the callback breaks the link.
        startActivityForResult(call, intent, "resultadoFoto");
    }

    @ActivityCallback
    private void resultadoFoto(PluginCall call, ActivityResult resultado) {
        // Capacitor may pass null when the pending call was lost. In that case there is nothing to
        // answer.
        if (call == null) {
            return;
        }

        JSObject ret = new JSObject();

        // RESULT_OK alone is not enough: the file must exist and hold bytes. If the field is null,
        // for example after the process was recreated, the result counts as cancelled.
        if (resultado.getResultCode() == Activity.RESULT_OK
            && archivoTemporalActual != null
            && archivoTemporalActual.exists()
            && archivoTemporalActual.length() > 0) {
            ret.put("rutaTemporal", archivoTemporalActual.getAbsolutePath());
        } else {
            // El operador salió de la cámara sin sacar la foto (o la cámara
            // no pudo completar la captura): cualquier archivo que haya
            // quedado creado se limpia para no ensuciar la carpeta.
            if (archivoTemporalActual != null && archivoTemporalActual.exists()) {
                archivoTemporalActual.delete();
            }
            ret.put("cancelado", true);
        }

        call.resolve(ret);
    }
}
