package com.zenlarix.guiatcp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Los plugins propios se registran antes de super.onCreate(), que es
    // cuando Capacitor los carga.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The names JavaScript sees come from each class's @CapacitorPlugin annotation, not from
        // this registration order.
        registerPlugin(AudioGrabadorPlugin.class);
        registerPlugin(FotoPlugin.class);
        registerPlugin(EvidenciaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
