package com.zenlarix.guiatcp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Servicio de primer plano que graba audio con el micrófono y guarda
 * el resultado como archivo .m4a en la zona de captura de la app.
 *
 * Muestra una notificación permanente mientras está en primer plano,
 * con un botón para detener la grabación.
 *
 * Se detiene cuando recibe la acción ACCION_DETENER (desde
 * AudioGrabadorPlugin o desde el botón de la notificación).
 */
public class GrabacionService extends Service {

    public static final String ACCION_INICIAR = "com.zenlarix.guiatcp.INICIAR_GRABACION";
    public static final String ACCION_DETENER = "com.zenlarix.guiatcp.DETENER_GRABACION";

    private static final String CANAL_ID = "grabacion_guiatcp";
    private static final int NOTIFICACION_ID = 4501;

    /**
     * Static and volatile so the plugins can read it from their own threads without binding. It
     * resets whenever the process restarts.
     */
    private static volatile boolean grabando = false;

    private MediaRecorder grabador;
    private File archivoActual;

    public static boolean estaGrabando() {
        return grabando;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent is null when the system recreates the service after START_STICKY. That path
        // starts a new recording into a new file.
        String accion = intent != null ? intent.getAction() : null;

        // Stop is handled before startForeground, so a stop sent while idle creates no
        // notification.
        if (ACCION_DETENER.equals(accion)) {
            detener();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        crearCanalNotificacion();
        // After startForegroundService, startForeground must be called promptly or the system
        // stops the app. It also runs before recording begins, so the microphone is used from a
        // foreground service.
        startForeground(NOTIFICACION_ID, construirNotificacion());
        iniciarGrabacion();

        return START_STICKY;
    }

    private void iniciarGrabacion() {
        // A repeated start while recording keeps the current file and recorder.
        if (grabando) {
            return;
        }

        String marcaTiempo = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault())
            .format(new Date());
        // La grabación empieza siempre en la zona de captura (.temp) de
        // EvidenciaUtil; solo pasa a la carpeta definitiva (Evidencias)
        // si el operador decide guardarla al terminar el intercambio.
        archivoActual = new File(
            EvidenciaUtil.carpetaTemp(this),
            "audio_" + marcaTiempo + ".m4a"
        );

        // MediaRecorder requires this order: source, then format, then encoder and its settings,
        // with the output file set before prepare. At 128 kbps AAC the file grows about 16 KB per
        // second, roughly 960 KB per minute.
        grabador = new MediaRecorder();
        grabador.setAudioSource(MediaRecorder.AudioSource.MIC);
        grabador.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        grabador.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        grabador.setAudioEncodingBitRate(128000);
        grabador.setAudioSamplingRate(44100);
        grabador.setOutputFile(archivoActual.getAbsolutePath());

        try {
            grabador.prepare();
            grabador.start();
            grabando = true;
        } catch (IOException | IllegalStateException e) {
            // Sin grabar, detener() no lo suelta: se libera aquí el grabador y el micrófono.
            grabador.release();
            grabador = null;
            grabando = false;
            stopForeground(true);
            stopSelf();
        }
    }

    private void detener() {
        if (!grabando) {
            return;
        }
        try {
            // stop throws a RuntimeException when called very soon after start. The file may then
            // be empty, and pendientes deletes it.
            grabador.stop();
        } catch (RuntimeException e) {
            // stop() puede fallar si no se llegó a grabar audio; se ignora.
        }
        grabador.release();
        grabador = null;
        grabando = false;
    }

    private void crearCanalNotificacion() {
        // Channels exist from Android 8. Creating one again with the same id does not duplicate
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager gestor = getSystemService(NotificationManager.class);
            NotificationChannel canal = new NotificationChannel(
                CANAL_ID,
                "Grabación de intercambio",
                NotificationManager.IMPORTANCE_LOW
            );
            canal.setDescription("Se muestra mientras Guía TCP está grabando un intercambio.");
            gestor.createNotificationChannel(canal);
        }
    }

    private Notification construirNotificacion() {
        Intent intentDetener = new Intent(this, GrabacionService.class);
        intentDetener.setAction(ACCION_DETENER);

        // From Android 12 (S), a PendingIntent must declare its mutability. This one only carries
        // the stop action, so it is immutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent botonDetener = PendingIntent.getService(this, 0, intentDetener, flags);
        PendingIntent volver = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), flags);

        return new NotificationCompat.Builder(this, CANAL_ID)
            .setContentTitle("Grabando intercambio")
            .setContentText("Guía TCP está grabando audio - toca para volver a la app")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setContentIntent(volver)
            .addAction(0, "Detener", botonDetener)
            .build();
    }

    @Override
    public void onDestroy() {
        // Releases the microphone when the service is destroyed without having received the stop
        // action.
        detener();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
