package com.zenlarix.guiatcp;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Gestión de los archivos de evidencia (audio y foto) que están guardados
 * en el almacenamiento de la app.
 *
 * Todo este plugin trabaja SOLO con el almacenamiento de este celular;
 * no usa red, datos ni ningún otro método de comunicación.
 *
 * Expone en el lado JavaScript:
 *  - Evidencia.pendientes() -> Lista lo que grabó/tomó y aún no fue guardado.
 *  - Evidencia.guardar()    -> Pasa una foto o audio de temporal a guardada.
 *  - Evidencia.descartar()  -> Borra una foto o audio temporal.
 *  - Evidencia.listar()     -> Lista las evidencias ya guardadas.
 *  - Evidencia.compartir()  -> Abre el selector de compartir de Android.
 */
@CapacitorPlugin(name = "Evidencia")
public class EvidenciaPlugin extends Plugin {

    /**
     * Devuelve lo que el operador capturó (foto o audio) y todavía no decidió
     * guardar. Mientras hay una grabación en curso devuelve la lista vacía.
     * Los temporales vacíos se borran.
     */
    @PluginMethod
    public void pendientes(PluginCall call) {
        JSArray lista = new JSArray();

        // While recording, the .temp audio file is still being written. Listing it could offer a
        // partial file to save or discard, so the list stays empty.
        if (!GrabacionService.estaGrabando()) {
            File[] archivos = EvidenciaUtil.carpetaTemp(getContext()).listFiles(File::isFile);
            if (archivos != null) {
                for (File archivo : archivos) {
                    // A zero-byte capture, such as an audio whose stop failed right after
                    // starting, is removed instead of listed.
                    if (archivo.length() == 0) {
                        archivo.delete();
                    } else {
                        lista.put(itemDe(archivo));
                    }
                }
            }
        }

        JSObject ret = new JSObject();
        ret.put("pendientes", lista);
        call.resolve(ret);
    }

    /**
     * El operador confirmó: mueve el archivo temporal a la carpeta definitiva
     * y devuelve su ruta nueva. Desde ese momento ya cuenta como evidencia
     * guardada.
     */
    @PluginMethod
    public void guardar(PluginCall call) {
        String rutaTemporal = call.getString("ruta");
        if (rutaTemporal == null) {
            call.reject("Falta la ruta del archivo temporal.");
            return;
        }

        File origen = new File(rutaTemporal);
        // The path comes from JavaScript. The canonical check keeps guardar from moving anything
        // outside .temp, such as a path containing "../".
        if (!dentroDeTemp(origen)) {
            call.reject("Ruta inválida.");
            return;
        }
        if (!origen.exists()) {
            call.reject("Ese archivo temporal ya no existe.");
            return;
        }

        // The file keeps its timestamped name. If a file with that name already exists in
        // Evidencias, the copy fallback truncates and overwrites it.
        File destino = new File(EvidenciaUtil.carpetaEvidencias(getContext()), origen.getName());
        // renameTo can fail, for example across filesystems. The fallback copies first and deletes
        // the source only after the copy succeeds, so on IOException the temporary file stays in
        // .temp.
        if (!origen.renameTo(destino)) {
            try {
                copiarArchivo(origen, destino);
                origen.delete();
            } catch (IOException e) {
                call.reject("No se pudo guardar la evidencia: " + e.getMessage());
                return;
            }
        }

        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("ruta", destino.getAbsolutePath());
        call.resolve(ret);
    }

    /**
     * El operador no quiso conservar la captura: se borra el temporal.
     */
    @PluginMethod
    public void descartar(PluginCall call) {
        String rutaTemporal = call.getString("ruta");
        if (rutaTemporal == null) {
            call.reject("Falta la ruta del archivo temporal.");
            return;
        }

        File archivo = new File(rutaTemporal);
        // This uses the same containment check as guardar. A file that is already gone still
        // resolves ok, so discarding twice does not fail.
        if (!dentroDeTemp(archivo)) {
            call.reject("Ruta inválida.");
            return;
        }
        if (archivo.exists()) {
            archivo.delete();
        }

        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * Devuelve la lista de evidencias guardadas.
     */
    @PluginMethod
    public void listar(PluginCall call) {
        File[] archivos = EvidenciaUtil.carpetaEvidencias(getContext()).listFiles(File::isFile);
        JSArray lista = new JSArray();
        if (archivos != null) {
            for (File archivo : archivos) {
                lista.put(itemDe(archivo));
            }
        }
        JSObject ret = new JSObject();
        ret.put("evidencias", lista);
        call.resolve(ret);
    }

    /**
     * Comparte un archivo concreto usando el selector de compartir de Android.
     */
    @PluginMethod
    public void compartir(PluginCall call) {
        String ruta = call.getString("ruta");
        if (ruta == null) {
            call.reject("Falta la ruta del archivo.");
            return;
        }

        File archivo = new File(ruta);
        if (!archivo.exists()) {
            call.reject("Ese archivo ya no existe.");
            return;
        }

        // The authority must match the FileProvider declared for the package, the same one
        // FotoPlugin uses. A file outside its configured paths makes getUriForFile throw
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            archivo
        );

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The type is taken only from the name prefix. Anything not starting with foto_ is sent as
        // audio/mp4.
        intent.setType(esFoto(archivo) ? "image/jpeg" : "audio/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // This lets the receiving app read the content URI without any storage permission of its
        // own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, "Compartir evidencia");
        // NEW_TASK allows startActivity to work when the context is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);

        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * pendientes and listar share this shape. tamanoBytes is in bytes, and modificado is
     * milliseconds since the epoch, as lastModified returns.
     */
    private JSObject itemDe(File archivo) {
        JSObject item = new JSObject();
        item.put("nombre", archivo.getName());
        item.put("ruta", archivo.getAbsolutePath());
        item.put("tipo", esFoto(archivo) ? "foto" : "audio");
        item.put("tamanoBytes", archivo.length());
        item.put("modificado", archivo.lastModified());
        return item;
    }

    /**
     * FotoPlugin names photos foto_... and GrabacionService names audio audio_..., so changing
     * either prefix changes the type reported here and the MIME type used when sharing.
     */
    private boolean esFoto(File archivo) {
        return archivo.getName().startsWith("foto_");
    }

    private boolean dentroDeTemp(File archivo) {
        try {
            String carpetaTemp = EvidenciaUtil.carpetaTemp(getContext()).getCanonicalPath();
            // The trailing separator keeps a sibling such as ".temp2" from matching, and it also
            // rejects the .temp folder itself. Canonical paths resolve "..", and any IOException
            // counts as outside.
            return archivo.getCanonicalPath().startsWith(carpetaTemp + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void copiarArchivo(File origen, File destino) throws IOException {
        try (FileInputStream entrada = new FileInputStream(origen);
             FileOutputStream salida = new FileOutputStream(destino)) {
            // Copies in 8 KB chunks. read returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = entrada.read(buffer)) > 0) {
                salida.write(buffer, 0, leidos);
            }
        }
    }
}
