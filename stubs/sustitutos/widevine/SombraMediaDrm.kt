// SUSTITUTO del módulo Widevine del aparato (MediaDrm), para el que Robolectric no tiene sombra:
// responde un id único de equipo fijo.
package sustitutos.widevine

import android.media.MediaDrm
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaDrm::class)
class SombraMediaDrm {
  @Implementation protected fun __constructor__(uuid: UUID) {}
  @Implementation fun getPropertyByteArray(propertyName: String): ByteArray =
    if (propertyName == MediaDrm.PROPERTY_DEVICE_UNIQUE_ID) ID_DEL_EQUIPO.copyOf() else ByteArray(0)

  companion object {
    /** El deviceUniqueId de este aparato. */
    val ID_DEL_EQUIPO = ByteArray(32) { (it * 7 + 3).toByte() }
  }
}
