/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Helpers.Dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for a user name and password. getResult() is 1 after OK.
 */
public class LoginDialog extends JDialog {

    private JTextField m_username = new JTextField(15);
    private JPasswordField m_password = new JPasswordField(15);
    private int m_result = 0;

    public LoginDialog(Frame owner, boolean modal) {
        super(owner, "Login", modal);
        initComponents();
    }

    public LoginDialog(Dialog owner, boolean modal) {
        super(owner, "Login", modal);
        initComponents();
    }

    private void initComponents() {
        JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("User Name:"));
        fields.add(m_username);
        fields.add(new JLabel("Password:"));
        fields.add(m_password);

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                m_result = 1;
                dispose();
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                m_result = 0;
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    public void centerParent() {
        setLocationRelativeTo(getOwner());
    }

    public int getResult() {
        return m_result;
    }

    public String getUsername() {
        return m_username.getText();
    }

    public String getPassword() {
        return new String(m_password.getPassword());
    }
}
