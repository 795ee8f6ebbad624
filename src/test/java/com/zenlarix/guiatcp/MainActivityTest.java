/*
 * Checks that launching MainActivity registers the three plugins under the names the page uses,
 * each backed by the expected class.
 */
package com.zenlarix.guiatcp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telefono.Telefono;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConLosTresPluginsPorSuNombre() throws Exception {
        Telefono telefono = new Telefono();
        assertEquals(AudioGrabadorPlugin.class, telefono.bridge.getPlugin("AudioGrabador").getInstance().getClass());
        assertEquals(FotoPlugin.class, telefono.bridge.getPlugin("EvidenciaFoto").getInstance().getClass());
        assertEquals(EvidenciaPlugin.class, telefono.bridge.getPlugin("Evidencia").getInstance().getClass());
        // estado works right after launch, and grabando is false because Telefono resets the
        // service's static flag.
        assertEquals(false, telefono.llamar("AudioGrabador", "estado", null).getJSONObject("data").getBoolean("grabando"));
    }
}
