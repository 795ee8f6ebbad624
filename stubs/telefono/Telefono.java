package telefono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.zenlarix.guiatcp.GrabacionService;
import com.zenlarix.guiatcp.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in de lo que hace el teléfono alrededor de la app y que Robolectric deja a quien lo
 * llama: el lanzador (con un WebView instalado), la página web que postea al puente de
 * Capacitor y recibe sus respuestas, el usuario que contesta el aviso de permisos, la app de
 * cámara, la entrega de los servicios iniciados y el toque en la notificación.
 */
public class Telefono {

    public final Application app = RuntimeEnvironment.getApplication();
    public final MainActivity actividad;
    public final Bridge bridge;
    private ServiceController<? extends Service> servicio;
    private String ultimaRespuesta;
    private int llamadas;
    private int inicios;

    /** Un proceso nuevo: sin cachés de FileProvider ni grabación en curso; lanza MainActivity. */
    public Telefono() throws Exception {
        ((Map<?, ?>) campo(FileProvider.class, "sCache").get(null)).clear();
        campo(GrabacionService.class, "grabando").set(null, false);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        actividad = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
        bridge = actividad.getBridge();
    }

    public static Field campo(Class<?> clase, String nombre) throws Exception {
        Field campo = clase.getDeclaredField(nombre);
        campo.setAccessible(true);
        return campo;
    }

    /** Postea la llamada como la página y espera la respuesta (null si no llega). */
    public JSONObject llamar(String plugin, String metodo, String opciones) throws Exception {
        JSONObject mensaje = new JSONObject()
            .put("callbackId", "c" + (++llamadas))
            .put("pluginId", plugin)
            .put("methodName", metodo)
            .put("options", new JSONObject(opciones == null ? "{}" : opciones));
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(mensaje.toString());
        return respuesta();
    }

    /** Corre lo pendiente hasta un segundo y devuelve la respuesta nueva que recibió la página. */
    public JSONObject respuesta() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            entregarServicios();
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (js != null && !js.equals(ultimaRespuesta)) {
                ultimaRespuesta = js;
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Una app de cámara instalada, que atiende IMAGE_CAPTURE. */
    public void instalarCamara() throws Exception {
        ComponentName camara = new ComponentName("com.android.camera", "com.android.camera.Camara");
        IntentFilter filtro = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camara);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camara, filtro);
    }

    /** Como Android: crea el servicio una vez, le pasa cada intent y lo destruye al pararse. */
    @SuppressWarnings("unchecked")
    private void entregarServicios() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (servicio == null) {
                Class<? extends Service> clase =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                servicio = Robolectric.buildService(clase, intent).create();
            }
            servicio.withIntent(intent).startCommand(0, ++inicios);
            if (shadowOf(servicio.get()).isStoppedBySelf()) {
                servicio.destroy();
                servicio = null;
            }
        }
    }

    /** El usuario contesta el aviso de permisos pendiente; el sistema entrega la respuesta. */
    public void contestarPermiso(boolean permitir) throws Exception {
        ShadowActivity.PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
        int[] resultados = new int[pedido.requestedPermissions.length];
        if (permitir) {
            shadowOf(app).grantPermissions(pedido.requestedPermissions);
        } else {
            Arrays.fill(resultados, PackageManager.PERMISSION_DENIED);
        }
        Intent datos = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultados);
        Method entregar = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        entregar.setAccessible(true);
        entregar.invoke(actividad, pedido.requestCode, datos);
    }

    /** La app de cámara: escribe la imagen por el URI de EXTRA_OUTPUT, o sale sin foto (null). */
    public void camara(String imagen) throws Exception {
        ShadowActivity.IntentForResult pedido = shadowOf(actividad).getNextStartedActivityForResult();
        int resultado = Activity.RESULT_CANCELED;
        if (imagen != null) {
            Uri uri = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream salida = app.getContentResolver().openOutputStream(uri)) {
                salida.write(Files.readAllBytes(Paths.get(imagen)));
            }
            resultado = Activity.RESULT_OK;
        }
        shadowOf(actividad).receiveResult(pedido.intent, resultado, null);
    }

    /** La notificación que muestra la app, o null. */
    public Notification notificacion() {
        List<Notification> activas = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return activas.isEmpty() ? null : activas.get(activas.size() - 1);
    }

    /** El usuario toca la notificación (accion null) o uno de sus botones, por su título. */
    public void tocar(String accion) throws Exception {
        Notification notificacion = notificacion();
        PendingIntent destino = notificacion.contentIntent;
        for (Notification.Action boton : notificacion.actions == null ? new Notification.Action[0] : notificacion.actions) {
            if (boton.title.toString().equals(accion)) {
                destino = boton.actionIntent;
            }
        }
        destino.send();
    }
}
