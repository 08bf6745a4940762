/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Properties;

/**
 * The credentials of a login, and the level the device granted.
 */
public class LoginProperties {

    private String m_username;
    private String m_password;
    private int m_loginLevel = -1;

    public LoginProperties(String username, String password) {
        m_username = username;
        m_password = password;
    }

    public String getUsername() {
        return m_username;
    }

    public String getPassword() {
        return m_password;
    }

    public int getLoginLevel() {
        return m_loginLevel;
    }

    public void setLoginLevel(int loginLevel) {
        m_loginLevel = loginLevel;
    }
}
