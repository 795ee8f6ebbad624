package telefono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in de la página web y del usuario del teléfono, para usar la app desde una consola
 * (ver el README). Cada línea de la entrada es una llamada de la página, "Plugin.metodo {json}",
 * o lo que el usuario hace en las pantallas del teléfono:
 *   permitir | denegar        contesta el aviso de permisos
 *   camara [imagen]           la app de cámara guarda esa imagen, o sale sin foto
 *   tocar [accion]            toca la notificación, o uno de sus botones ("Detener")
 * Imprime las respuestas que recibe la página y lo que la app muestra fuera de ella.
 */
@RunWith(RobolectricTestRunner.class)
public class Consola {

    private Telefono telefono;
    private Notification notificacion;

    @Test
    public void consola() throws Exception {
        telefono = new Telefono();
        telefono.instalarCamara();
        System.out.println("App en marcha: " + telefono.actividad.getClass().getName()
            + " con los plugins AudioGrabador, EvidenciaFoto y Evidencia.");
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linea;
        while ((linea = entrada.readLine()) != null) {
            String[] partes = linea.trim().split("\\s+", 2);
            String orden = partes[0];
            String resto = partes.length > 1 ? partes[1] : null;
            try {
                JSONObject respuesta;
                if (orden.isEmpty()) {
                    continue;
                } else if (orden.equals("permitir") || orden.equals("denegar")) {
                    telefono.contestarPermiso(orden.equals("permitir"));
                    respuesta = telefono.respuesta();
                } else if (orden.equals("camara")) {
                    telefono.camara(resto);
                    respuesta = telefono.respuesta();
                } else if (orden.equals("tocar")) {
                    telefono.tocar(resto);
                    respuesta = telefono.respuesta();
                } else if (orden.contains(".")) {
                    String[] llamada = orden.split("\\.", 2);
                    respuesta = telefono.llamar(llamada[0], llamada[1], resto);
                } else {
                    System.out.println("? " + linea);
                    continue;
                }
                mostrar(respuesta);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    private void mostrar(JSONObject respuesta) throws Exception {
        if (respuesta != null) {
            System.out.println(respuesta.getString("pluginId") + "." + respuesta.getString("methodName") + " -> "
                + (respuesta.getBoolean("success")
                    ? respuesta.optJSONObject("data")
                    : "rechazada: " + respuesta.getJSONObject("error").getString("message")));
        }
        Intent intent;
        while ((intent = shadowOf(telefono.app).getNextStartedActivity()) != null) {
            Intent envio = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("pantalla: " + intent.getAction()
                + (intent.getComponent() != null ? " " + intent.getComponent().getClassName() : "")
                + (envio == null ? "" : " [" + envio.getAction() + " tipo=" + envio.getType()
                    + " flujo=" + envio.getParcelableExtra(Intent.EXTRA_STREAM)
                    + " lectura=" + ((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) + "]"));
        }
        Notification actual = telefono.notificacion();
        if (actual != notificacion) {
            notificacion = actual;
            if (actual == null) {
                System.out.println("notificación: ninguna");
            } else {
                StringBuilder texto = new StringBuilder("notificación: ")
                    .append(actual.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                    .append(actual.extras.getCharSequence(Notification.EXTRA_TEXT));
                for (Notification.Action boton : actual.actions) {
                    texto.append(" [").append(boton.title).append("]");
                }
                System.out.println(texto);
            }
        }
    }
}
