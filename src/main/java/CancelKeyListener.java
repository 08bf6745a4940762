/*
 * Pressing Escape sets the attached main panel's client-cancel flag, then closes it; main must be
 * assigned before keys arrive.
 */
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class CancelKeyListener implements KeyListener{

    public UsageMeterMain main = null;

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE){
            main.m_clientCancel = true;
            main.close();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

}
