package telefono;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in del micrófono del teléfono (Robolectric no graba nada): al detener la grabación
 * escribe en el archivo de salida del MediaRecorder los bytes del archivo de sonido que nombra
 * la propiedad "microfono". Sin ella no escribe nada, como un micrófono que no captó audio.
 * Como en el teléfono, prepare crea el archivo de salida y lanza IOException si no puede.
 */
@Implements(MediaRecorder.class)
public class Microfono extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void prepare() {
        if (getOutputPath() != null) {
            try {
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                Microfono.<RuntimeException>lanzar(e);
            }
        }
        super.prepare();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void lanzar(Throwable e) throws E {
        throw (E) e;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        String sonido = System.getProperty("microfono");
        if (sonido != null && getOutputPath() != null) {
            try {
                Files.copy(Paths.get(sonido), Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
