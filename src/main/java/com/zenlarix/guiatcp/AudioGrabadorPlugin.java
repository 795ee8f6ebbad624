package com.zenlarix.guiatcp;

import android.Manifest;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Puente entre el JavaScript y la grabadora de audio nativa en Android.
 *
 * Expone en el lado JavaScript:
 *  - AudioGrabador.iniciar()  -> Pide permiso de micrófono (si falta) y arranca el servicio.
 *  - AudioGrabador.detener()  -> Le indica al servicio en marcha que se detenga.
 *  - AudioGrabador.estado()   -> Devuelve { grabando: true/false } sin pedir permisos.
 *
 * Esta clase no conoce MediaRecorder: ese trabajo vive en GrabacionService.
 * Su única responsabilidad es traducir las llamadas del lado JavaScript al
 * arranque y la parada del servicio y reportar el estado.
 */
@CapacitorPlugin(
    name = "AudioGrabador",
    permissions = {
        @Permission(alias = "microfono", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class AudioGrabadorPlugin extends Plugin {

    @PluginMethod
    public void iniciar(PluginCall call) {
        if (getPermissionState("microfono") != PermissionState.GRANTED) {
            // Without the permission the call is not answered here. Capacitor holds it and hands
            // it to resultadoPermisoMicrofono, which must resolve or reject it.
            requestPermissionForAlias("microfono", call, "resultadoPermisoMicrofono");
            return;
        }
        arrancarServicio(call);
    }

    // Runs after the permission dialog closes. The state is read again because the user may have
    // denied it.
    @PermissionCallback
    private void resultadoPermisoMicrofono(PluginCall call) {
        if (getPermissionState("microfono") == PermissionState.GRANTED) {
            arrancarServicio(call);
        } else {
            call.reject("Sin permiso de micrófono no se puede grabar.");
        }
    }

    private void arrancarServicio(PluginCall call) {
        Intent intent = new Intent(getContext(), GrabacionService.class);
        intent.setAction(GrabacionService.ACCION_INICIAR);
        // Resolving with ok only means the start was requested. If MediaRecorder then fails, the
        // service stops itself and JavaScript sees that only through estado().
        ContextCompat.startForegroundService(getContext(), intent);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * No falla si ya no hay nada grabando: igual responde { ok: true }.
     */
    @PluginMethod
    public void detener(PluginCall call) {
        Intent intent = new Intent(getContext(), GrabacionService.class);
        intent.setAction(GrabacionService.ACCION_DETENER);
        // The stop action never reaches startForeground in the service, so a plain startService is
        // used here.
        getContext().startService(intent);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void estado(PluginCall call) {
        JSObject ret = new JSObject();
        // Reads the service's static flag, which is also false when the service never ran in this
        // process.
        ret.put("grabando", GrabacionService.estaGrabando());
        call.resolve(ret);
    }
}
