// Stand-in for MicroEmulator's JSR-82 connector extension (not served): MicroEmulator's Connector
// opens "btspp://..." (client and server URLs alike) through this class; BlueCove does the work.
package org.microemu.cldc.btspp;

import com.intel.bluetooth.MicroeditionConnector;
import java.io.IOException;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
