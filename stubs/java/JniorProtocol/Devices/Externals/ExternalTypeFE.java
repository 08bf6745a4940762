/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Devices.Externals;

import JniorProtocol.Devices.Device;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.JniorSession;
import JniorProtocol.Wire;

/**
 * The external four-input analog module, type FE.
 */
public class ExternalTypeFE extends Device {

    private int[] m_inputs = new int[4];

    public ExternalTypeFE(JniorSession session, String address) {
        super(session, address);
    }

    /**
     * Asks the device for the module's current raw inputs.
     */
    public void read() throws CommandTimeoutException, NotYetConnectedException {
        String[] answer = m_session.request(Wire.READ, m_address);
        if (!answer[1].equals(Wire.OK)) {
            throw new CommandTimeoutException("Module " + m_address + " did not answer");
        }
        for (int i = 0; i < m_inputs.length; i++) {
            m_inputs[i] = Integer.parseInt(answer[2 + i]);
        }
    }

    /**
     * Input 1 to 4 from the last read.
     */
    public int getIn(int input) {
        return m_inputs[input - 1];
    }
}
