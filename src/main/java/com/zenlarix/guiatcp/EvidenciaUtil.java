package com.zenlarix.guiatcp;

import android.content.Context;

import java.io.File;

/**
 * Rutas compartidas por todo lo relacionado con evidencias (audio y foto).
 *
 * Todo se guarda dentro de la carpeta de archivos de la app:
 * /Android/data/com.zenlarix.guiatcp/files/Evidencias
 *
 * No se usa ningún otro método de comunicación; ni la grabadora de audio,
 * ni la cámara, ni el plugin que gestiona los archivos necesitan internet,
 * WiFi ni datos móviles, y tampoco escriben fuera de esa carpeta.
 *
 * Dentro de Evidencias hay una subcarpeta oculta, ".temp", que funciona como
 * zona de captura: un audio o una foto recién tomada se escribe siempre
 * primero ahí, y recién cuando el operador decide guardarla se mueve a la
 * carpeta definitiva. Así una captura cancelada no deja rastro.
 */
public final class EvidenciaUtil {

    private EvidenciaUtil() {}

    /**
     * Carpeta definitiva: toda evidencia usable vive acá.
     */
    public static File carpetaEvidencias(Context contexto) {
        // getExternalFilesDir is app-specific storage that needs no storage permission and is
        // removed with the app. mkdirs runs on every call, so callers never create the folder
        // themselves.
        File carpeta = new File(contexto.getExternalFilesDir(null), "Evidencias");
        if (!carpeta.exists()) {
            carpeta.mkdirs();
        }
        return carpeta;
    }

    /**
     * Carpeta de captura, oculta (su nombre empieza con punto).
     */
    public static File carpetaTemp(Context contexto) {
        // Because this is built inside carpetaEvidencias, calling it also creates the definitive
        // folder. Both folders share one volume, which lets guardar usually move a file by rename.
        File carpeta = new File(carpetaEvidencias(contexto), ".temp");
        if (!carpeta.exists()) {
            carpeta.mkdirs();
        }
        return carpeta;
    }
}
