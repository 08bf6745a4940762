/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Listeners;

import JniorProtocol.Properties.LoginProperties;

import java.util.EventObject;

/**
 * The outcome of a login.
 */
public interface LoginListener {

    public void onLoginSent(EventObject evt, LoginProperties loginProperties);

    public void onLoginSuccess(EventObject evt, LoginProperties loginProperties);

    public void onLoginFailed(EventObject evt, LoginProperties loginProperties);
}
