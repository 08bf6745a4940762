/*
 * Connects to a remote unit through a JniorSession, logs in, subscribes to registry keys under
 * AppData/Utility, and plots usage for one of eight input channels in five charts: instantaneous,
 * hourly, weekly, day-of-month and week-of-year. startConnection connects on a worker thread, and
 * Connection.onConnectionSuccess logs in anonymously or through a dialog. Login.onLoginSuccess
 * then enumerates devices, starts the watchdog blinker, calls reloadGraphs(true) and subscribes
 * the keys whose values arrive in onRegistryKeyReceived. reloadGraphs waits for the channel and
 * its units-per-pulse, reads CSV logs over HTTP and a binary dump over a socket, and fills the
 * chart series through fillSeries and readData. The threads coordinate through the shared fields
 * currentJniorDate, loadGraphs and loadedFiles.
 */
import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Externals.ExternalTypeFE;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Helpers.Boolean2;
import JniorProtocol.Helpers.Debug.Debug;
import JniorProtocol.Helpers.Dialogs.LoginDialog;
import JniorProtocol.Helpers.Effects.BlurPane;
import JniorProtocol.Helpers.Effects.DetailView;
import JniorProtocol.JniorSession;
import JniorProtocol.Listeners.ConnectionListener;
import JniorProtocol.Listeners.EnumerationListener;
import JniorProtocol.Listeners.LoginListener;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Properties.ConnectionProperties;
import JniorProtocol.Properties.LoginProperties;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;

import Plot.Axis;
import Plot.Graph;
import Plot.PlotData;
import Plot.PlotSeries;
import Plot.ViewData;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Hashtable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Panel for one connected unit; main puts one in each tab. Graph components report through
 * actionPerformed, thumbnails report through selected, and registry values arrive in
 * onRegistryKeyReceived. The Pageable side prints four charts as a set. labelStatus, setPanelText,
 * PANEL_INFO and PANEL_VERSION come from jrCommPanel.
 */
public class UsageMeterMain extends jrCommPanel implements Pageable, ActionListener,
        ThumbnailListener, RegistryListener, EnumerationListener {

    public static final String APP_NAME = "Utility Usage Monitor";
    private static final String VERSION = AssemblyInfo.getVersion();
    /**
     * Number of charts loaded per full reload. It sets the starting value of loadedFiles and the
     * progress bar maximum, so the bar shows CHARTS - loadedFiles: after two fillSeries calls, 5 -
     * 3 = 2.
     */
    private static final int CHARTS = 5;
    /**
     * Channel count. It sizes the four per-channel registry key arrays; channels are numbered 1 to
     * 8 in m_usedInput, so the arrays are always indexed with m_usedInput - 1.
     */
    public static final int INPUTS = 8;
    public UsageMeterApplet scriptManager = null;
    private static String graphTitle = "";
    private static final Color RUN_CHART_COLOR[] = {new Color(84, 104, 144), new Color(0x00, 0x33, 0x99), new Color(0x00, 0x33, 0x66)};
    /**
     * Line series for the instantaneous chart. The socket dump fills it once per initial load, and
     * every poll in updateInstantaneous appends one point, so it keeps growing while the panel is
     * open.
     */
    private PlotSeries psInstantaneous = new PlotSeries(RUN_CHART_COLOR[1], 1);
    private PlotSeries xHourLabels = new PlotSeries(Color.BLACK);
    private PlotSeries runHours = new PlotSeries(RUN_CHART_COLOR[0], 3);
    private PlotSeries xDayLabels = new PlotSeries(Color.BLACK);
    private PlotSeries runDays = new PlotSeries(RUN_CHART_COLOR[0], 3);
    private PlotSeries xWeekLabels = new PlotSeries(Color.BLACK);
    private PlotSeries runWeeks = new PlotSeries(RUN_CHART_COLOR[0], 3);
    private PlotSeries xWeeksOfYearLabels = new PlotSeries(Color.BLACK);
    private PlotSeries runYear = new PlotSeries(RUN_CHART_COLOR[0], 3);
    /**
     * Created once by minuteUpdate and stopped in close; it drives updateInstantaneous.
     */
    private Timer minuteTimer = null;
    private Thumbnail minutesImage;
    private Thumbnail hourlyImage;
    private Thumbnail dailyImage;
    private Thumbnail weeksImage;
    private Thumbnail weeksOfYearImage;
    private DefaultComboBoxModel modelThumbs = new DefaultComboBoxModel();
    /**
     * Countdown shared between threads. fillSeries decrements it once per file, and reloadGraphs
     * sets it to -1 when it finishes. The initGraphs watcher waits for a value below zero, and
     * onRegistryKeyReceived refreshes chart texts only at -1. Five fills alone stop at 0, so the
     * watcher ends only after reloadGraphs finishes.
     */
    private int loadedFiles = CHARTS;
    /**
     * True while a reload thread runs. reloadGraphs returns at once while it is set, $ReloadGraph
     * messages are ignored, and onLoginSuccess sleeps until it clears.
     */
    private boolean loadGraphs = false;
    /**
     * Last $ReloadGraph value acted on. It stays 0 until the first reload message, which therefore
     * never counts as a new day.
     */
    private long lastReloadTime = 0;
    private ViewData vd;
    private int lines = 0;
    private double currentConsumption;
    /**
     * Selected channel, 1 to 8, or -1 until the UsedInput key or the combo box sets it.
     * reloadGraphs waits while it is -1, and updateInstantaneous does nothing.
     */
    private int m_usedInput = -1;
    /**
     * Hex addresses of up to two external devices parsed from the Externals key. Entry 0 serves
     * channels 1 to 4 and entry 1 serves channels 5 to 8, as updateInstantaneous derives the index
     * with (m_usedInput - 1) / 4.
     */
    private String[] externalDeviceAddress = new String[2];
    /**
     * When totalizing, which label to use. kW or kWh is typical, but with other
     * input types pCi/h or other string can be used.
     */
    private String m_totalizedUnits = "";
    /**
     * Set when the units-per-pulse key for the selected channel arrives in onRegistryKeyReceived.
     * reloadGraphs will not read any file before this is true, so scaled values use the right
     * factor.
     */
    private boolean m_unitsPerPulseRead = false;
    private static final String REG_VERSION = "AppData/Utility/Version";
    private static final String REG_CURRENT_TIME = "AppData/Utility/$CurrentTime";
    private static final String REG_TITLE = "AppData/Utility/Title";
    private static final String REG_CURRENT_CONSUMPTION = "AppData/Utility/$CurrentConsumption";
    private static final String REG_RELOAD_GRAPH = "AppData/Utility/$ReloadGraph";
    private static final String REG_USED_INPUT = "AppData/Utility/UsedInput";
    private static final String REG_EXTERNALS = "AppData/Utility/Externals";
    private static final String REG_FIRST_DAY_OF_WEEK = "AppData/Utility/FirstDayOfWeek";
    private static final String REG_TOTALIZED_UNITS = "AppData/Utility/TotalizedUnits";
    private static final String logs = "logs/";
    private static final String hourlyFileName = logs + "hourly";
    private static final String monthlyFileName = logs + "";
    private static final String weeklyFileName = logs + "weekly";
    private static final int POLL_RATE = 15000;
    private static final String months[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Clock of the remote unit, set from the $CurrentTime and $ReloadGraph values. getBeginning,
     * getEnding, isInRange, updateVars and the poll timestamps all work from it. Because it is
     * static, every panel in every tab shares and overwrites the same calendar.
     */
    public static final Calendar currentJniorDate = Calendar.getInstance();
    /**
     * The four per-channel key arrays stay filled with nulls until onLoginSuccess fills them.
     * updateVars, cboChannelActionPerformed and the consumption display read them with m_usedInput
     * - 1.
     */
    private RegistryKey[] m_altTextReg = new RegistryKey[INPUTS];
    private RegistryKey[] m_instTextReg = new RegistryKey[INPUTS];
    private RegistryKey[] m_unitsPerPulseReg = new RegistryKey[INPUTS];
    private RegistryKey[] m_unitLabelReg = new RegistryKey[INPUTS];
    public JniorSession m_session = new JniorSession();
    private Connection m_connection = new Connection();
    private Login m_login = new Login();
    public BlurPane m_blur;
    public DetailView m_details = new DetailView();
    /**
     * Chooses where connection messages go. While false they replace the main status text; while
     * true they go to the sub-status line. It is reset to false on each successful connection.
     */
    private boolean m_rebooting = false;
    private String m_codebase;
    private Device[] m_devices = null;
    private Timer watchdogTimer = null;
    private long watchdogMillis = 0;
    private long lastWatchdogTime = 0;
    private long lastWatchdogMillis = 0;
    // used to support instantaneous when Iin scaling used
    private String m_currentConsumptionString = null;
    /**
     * The four analog keys are set by getConfiguration for the device of the selected channel.
     * Each holds a comma-separated list with four entries, one per input of that device.
     */
    private RegistryKey m_analogUnitsReg;
    private RegistryKey m_analogMinReg;
    private RegistryKey m_analogMaxReg;
    private RegistryKey m_analogPrecisionReg;
    private RegistryKey m_firstDayOfWeek;
    /**
     * When set, a lost connection removes this panel from its parent instead of showing the
     * reconnect overlay.
     */
    public boolean m_clientCancel = false;
    /**
     * Set by close so that onConnectionLost ignores the disconnect this panel caused itself.
     */
    private boolean closed;
    /**
     * The socket dump that seeds the instantaneous chart is read only while this is true.
     * reloadGraphs clears it after the first full load, and a channel change sets it again.
     */
    private boolean m_initialLoad = true;

    /**
     * initComponents must run first because initMyComponents uses prgLoading and the chart fields
     * it creates. The list model set in initComponents is then replaced by modelThumbs, which
     * holds the thumbnails.
     */
    public UsageMeterMain() {
        initComponents();
        initMyComponents();

        psInstantaneous.doFactor(false);
        ThumbnailRenderer renderer = new ThumbnailRenderer();
        lstThumbs.setModel(modelThumbs);
        lstThumbs.setCellRenderer(renderer);
    }

    /**
     * Must run before startConnection, because the session reports connection events only to the
     * m_connection listener registered here.
     */
    public void setConnection(String host, int port) {
        ConnectionProperties cp = new ConnectionProperties(host, port);
        m_session.setConnectionProperties(cp);
        m_session.addConnectionListener(m_connection);
    }

    /**
     * Shows a modal login dialog on the panel's window; the window must be a Frame or a Dialog,
     * and any other type fails the cast and ends in the catch. A result of 1 sends the
     * credentials, and the outcome arrives later through the Login listener. On cancel the
     * sub-status label becomes a link that reopens this prompt. Every existing mouse listener is
     * removed first, so repeated cancels never stack handlers that would open several dialogs at
     * once.
     */
    private void promptForLogin() {
        m_details.setStatusText("Prompting for Login");
        try {
            Window window = SwingUtilities.getWindowAncestor(this);
            LoginDialog loginDialog = null;

            if (window instanceof Frame) {
                loginDialog = new LoginDialog((Frame) window, true);
            } else {
                loginDialog = new LoginDialog((Dialog) window, true);
            }

            loginDialog.centerParent();
            loginDialog.setVisible(true);

            if (loginDialog.getResult() == 1) {

                LoginProperties lp = new LoginProperties(loginDialog.getUsername(), loginDialog.getPassword());
                try {
                    m_session.login(lp, m_login);
                } catch (NotYetConnectedException ex) {
                    ex.printStackTrace();
                }
            } else {
                m_details.setStatusText("Login Canceled by User");
                m_details.setSubStatusText("Click here to Login");
                while (m_details.lblSubStatus.getMouseListeners().length > 0) {
                    m_details.lblSubStatus.removeMouseListener(m_details.lblSubStatus.getMouseListeners()[0]);
                }
                m_details.lblSubStatus.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseClicked(MouseEvent e) {
                        promptForLogin();
                    }

                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setCodebase(String codebase) {
        m_session.setCodebase(codebase);
        m_codebase = codebase;
    }

    /**
     * The panel must already be inside a root pane, since the glass pane is installed there; main
     * adds the tab before calling this. The blur overlay shows m_details status text. connect runs
     * on its own thread so the calling thread is not blocked, and progress is reported through the
     * Connection listener.
     */
    public void startConnection() {
        m_details.setStatusText("Connecting...");

        JRootPane root = SwingUtilities.getRootPane(this);
        m_blur = new BlurPane(this, m_details);
        root.setGlassPane(m_blur);
        m_blur.setVisible(true);

        new Thread(new Runnable() {

            public void run() {
                m_session.setDisplayPackets(false);

                m_session.connect();

            }
        }, "Connecting").start();
    }

    /**
     * Stops the five charts and both timers. closed is set before the disconnect, so the
     * connection-lost callback triggered by disconnect returns without showing the overlay.
     */
    public void close() {
        try {
            runMinutesChart.stop();
            hourlyChart.stop();
            dailyChart.stop();
            weeklyChart.stop();
            weeksOfYearChart.stop();

            closed = true;
            Debug.log("Window Closed, Disconnecting.");
            if (minuteTimer != null) {
                minuteTimer.stop();
            }
            if (watchdogTimer != null) {
                watchdogTimer.stop();
            }
            System.out.println(new Date() + " - Window Closed, Disconnecting.\n");
            m_session.disconnect();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    private void resetFileLoadAverages() {
        lines = 0;
    }

    /**
     * Length of the cycle used to wrap x positions: 7 for weekdays and 24 for hours. Any other
     * period, including MINUTE, gives -1.
     */
    private int getNumberOfElements(int period) {
        switch (period) {
            case Calendar.WEEK_OF_YEAR:
                return 53;
            case Calendar.DAY_OF_MONTH:
                return 32;
            case Calendar.DAY_OF_WEEK:
                return 7;
            case Calendar.HOUR_OF_DAY:
                return 24;
        }
        return -1;
    }
    private static final String[] DAYS_OF_WEEK = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private JPanel cardBelowGraph;
    private JPanel cardCharts;
    private Graph dailyChart;
    private Graph hourlyChart;
    private JComboBox cboChannel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JPanel jPanel11;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel9;
    private JProgressBar prgLoading;
    private JScrollPane jScrollPane2;
    private JLabel lblMaxValuePloted;
    private JLabel lblMinValuePloted;
    private JLabel lblSelectedValue;
    private JPanel loadingCharts;
    private JList lstThumbs;
    private JPanel pnlChartSelection;
    private JPanel pnlProgress;
    private JPanel pnlStats;
    private Graph runMinutesChart;
    private JLabel txtCurrentConsumption;
    private JLabel txtInstantaneous;
    private JLabel txtLoadingGraphs;
    private Graph weeklyChart;
    private Graph weeksOfYearChart;

    /**
     * Get the index of the x axis where the beginning of the chart should be.
     *
     * @param time
     *                the time to check against
     * @param period
     *                of Calendar.ie. DAY_OF_WEEK, HOUR_OF_DAY, etc.
     * @param mod
     *                ie 7 for days of week, 12 for months
     * @return
     */
    private int getBeginning(long time, int period, int mod) {
        Calendar cal = Calendar.getInstance();
        switch (period) {
            case Calendar.WEEK_OF_YEAR:
                return 1;
            case Calendar.DAY_OF_MONTH:
                return 1;
            case Calendar.DAY_OF_WEEK:
                // The weekday of the moment one day ahead, shifted so Monday is 0. Now on
                // Wednesday: Thursday is 5, 5 - 2 = 3. Now on Saturday: Sunday is 1, 1 - 2 = -1,
                // and (-1 + 7) % 7 = 6. The first bar is therefore the weekday after today, six
                // days back.
                cal.setTimeInMillis(time + Entry.DAY_MILLIS);
                // get week day of timestamp
                int day = cal.get(period) - 2;
                // add 7 and take mod to get a postive res
                return (day + mod) % mod;
            case Calendar.HOUR_OF_DAY:
                // One minute is added so that 13:59:30 already counts as 14, the hour that starts
                // the rolling 24-hour window.
                cal.setTimeInMillis(time + Entry.MINUTE_MILLIS);
                return cal.get(period);
        }
        return -1;
    }

    /**
     * Get the index of the x axis where the end of the chart should be.
     *
     *
     * @param time
     *                the time to check against
     * @param period
     *                of Calendar.ie. DAY_OF_WEEK, HOUR_OF_DAY, etc.
     * @param mod
     *                ie 7 for days of week, 12 for months
     * @return
     */
    private int getEnding(long time, int period, int mod) {
        Calendar cal = Calendar.getInstance();
        switch (period) {
            case Calendar.WEEK_OF_YEAR:
                // 53 weeks in a year
                return 52;
            case Calendar.DAY_OF_MONTH:
                return 31;
            case Calendar.DAY_OF_WEEK:
                // The Calendar weekday is mapped to the same Monday-is-0 numbering as
                // getBeginning, with no day added. Wednesday is 4, and (4 + 5) % 7 = 2, so a
                // window running 3 through 2 ends with today.
                cal.setTimeInMillis(time);
                // get week day of timestamp
                int day = (cal.get(period) + 5) % 7;
                return day;
            case Calendar.HOUR_OF_DAY:
                // get hour of day for the last hour not the current
                cal.setTimeInMillis(time + Entry.MINUTE_MILLIS);
                return (cal.get(period) + mod - 1) % mod;
        }
        return -1;
    }

    /**
     * Decides whether a log entry falls inside the window the chart for the given period can show.
     * readData drops entries that fail this test. MINUTE uses the hourly window, and any other
     * period always returns false.
     */
    private boolean isInRange(long time, Entry entry, int period) {
        switch (period) {
            case Calendar.WEEK_OF_YEAR: // weeks of year
                // The window is a year of 364 days and one week, 371 days.
                if (entry.time > (time - Entry.YEAR_MILLIS - Entry.WEEK_MILLIS)) {
                    return true;
                }
                break;
            case Calendar.DAY_OF_MONTH:
                // The window is 31 days plus one hour.
                if (entry.time > (time - Entry.MONTH_MILLIS - Entry.HOUR_MILLIS)) {
                    return true;
                }
                break;
            case Calendar.DAY_OF_WEEK: {
                Date d = new Date();
                // get 12am on last week day
                long startOfDay = time - ((time - (d.getTimezoneOffset() * Entry.MINUTE_MILLIS)) % Entry.DAY_MILLIS) - Entry.WEEK_MILLIS;
                if (entry.time > startOfDay) {
                    return true;
                }
                break;
            }
            case Calendar.HOUR_OF_DAY:
            case Calendar.MINUTE:
                // Hourly and minute data keep the last 25 hours.
                if (entry.time > (time - Entry.DAY_MILLIS - Entry.HOUR_MILLIS)) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Reads one log into a temporary series and only then replaces the visible series, so the
     * chart never shows half a file. The axis is first set to the rolling window from getBeginning
     * and getEnding. Each call, even one that reads nothing because the codebase is null,
     * decrements loadedFiles and advances the progress bar. The dump call passes a null axis, so
     * the instantaneous chart keeps its own axis. currentConsumption is zeroed here.
     */
    private void fillSeries(InputStream is, Axis axis, PlotSeries run, int period, int length) {
        PlotSeries tempRun = new PlotSeries();
        int mod = getNumberOfElements(period);
        int begin = getBeginning(currentJniorDate.getTimeInMillis(), period, mod);
        int end = getEnding(currentJniorDate.getTimeInMillis(), period, mod);
        if (axis != null) {
            axis.setMin(begin);
            axis.setMax(end);
        }
        currentConsumption = 0;

        if (m_codebase != null) {
            long startTime = System.currentTimeMillis();
            readData(is, period, tempRun);
            System.out.println("Time to get file " + (System.currentTimeMillis() - startTime));
        }
        loadedFiles--;
        prgLoading.setValue(CHARTS - loadedFiles);

        if (run != null) {
            run.removeAllElements();
        }
        for (int i = 0; i < tempRun.size(); i++) {
            run.addElement(tempRun.elementAt(i));
        }
    }

    private DataInputStream openUrl(String url) {
        URL theURL = null;
        URLConnection conn = null;
        DataInputStream dis = null;

        try {
            url = m_codebase + url;
            theURL = new URL(url);
            conn = theURL.openConnection();

            conn.setUseCaches(false);
            conn.connect();

            dis = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dis;
    }

    /**
     * Copies the whole stream into memory, then parses it either as fixed 30-byte binary packets
     * (MINUTE, from the socket dump) or as text lines, one per log entry. Each entry that is
     * parsed and kept becomes a point in ps. Read errors are printed and stop reading. Whatever
     * was buffered before the error is still parsed.
     */
    private void readData(InputStream is, int period, PlotSeries ps) {
        int index = 0;
        Entry entry = null;
        int fails = 5;
        DataInputStream inputStream = new DataInputStream(is);
        // copy data so we can mark it while using readLine
        ByteBuffer sb = ByteBuffer.allocate(64000);
        byte[] bytes = new byte[1024];
        int bytesRead = 0;
        try {
            while ((bytesRead = inputStream.read(bytes, 0, bytes.length)) > 0) {
                // a longer file or dump moves to a buffer twice the size
                if (sb.remaining() < bytesRead) {
                    // Each chunk is at most 1024 bytes and the buffer is at least 64000, so one
                    // doubling always makes room: 64000 becomes 128000. flip turns the old
                    // buffer's written bytes into readable ones so put can copy them across before
                    // the new chunk is added.
                    sb = ByteBuffer.allocate(sb.capacity() * 2).put(sb.flip());
                }
                sb.put(bytes, 0, bytesRead);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        byte[] array = sb.array();
        // Only bytes up to the write position are parsed; the rest of the backing array is unused
        // capacity.
        ByteArrayInputStream bis = new ByteArrayInputStream(array, 0, sb.position());
        DataInputStream inputDataStream = new DataInputStream(bis);

        try {
            inputStream.mark(1000);
            if (period == Calendar.MINUTE) {
                // binary packets: a 4 byte index followed by 26 bytes of data
                while ((bytesRead = inputDataStream.read(bytes, 0, 4)) > 0) {
                    index = 0;
                    for (int i = 0; i < 4; i++) {
                        // The four index bytes are read as an unsigned big-endian number: bytes 00
                        // 00 01 02 give (1 << 8) + 2 = 258.
                        index = (index << 8) + (bytes[i] & 0xff);
                    }

                    entry = null;
                    // read the rest of the packet
                    bytesRead = inputDataStream.read(bytes, 0, 26);
                    // make sure we have the full packet
                    if (bytesRead == 26) {
                        entry = Entry.getEntryFromBytes(bytes);
                    }

                    if (entry == null) {
                        // there was an error and we dont have the rest of the bytes
                        continue;
                    }
                    System.out.println(entry.toString());
                    for (int i = 0; i < INPUTS; i++) {
                        // Every channel's raw count is scaled, using the min and max of the
                        // selected channel. Only the value for m_usedInput is plotted, at the
                        // entry's own time.
                        entry.m_counts[i] = doAinScale((long) entry.m_counts[i]);
                    }
                    ps.addElement(new PlotData(entry.m_counts[m_usedInput - 1], entry.time));
                }
            } else {
                // Read File Line By Line
                String line;
                while ((line = inputDataStream.readLine()) != null) {
                    if (line.equals("")) {
                        // A blank line stops parsing the rest of the file, not just that line.
                        break;
                    }
                    // Lines that Entry cannot parse are skipped without error.
                    if ((entry = Entry.getEntryFromLine(line)) == null) {
                        continue;
                    }
                    System.out.println(entry.toString());

                    if (period == Calendar.WEEK_OF_YEAR && m_firstDayOfWeek.getValue() != null) {
                        // adjust the time so that the first day of the week is what is selected.
                        for (int i = 0; i < 7; i++) {
                            // The FirstDayOfWeek value is matched against DAYS_OF_WEEK, ignoring
                            // case, and the entry is moved back that many days. "Wed" is index 3,
                            // so the time shifts back three days and weekly buckets start on
                            // Wednesday. A value that matches no day leaves the time unchanged.
                            if (m_firstDayOfWeek.getValue().equalsIgnoreCase(DAYS_OF_WEEK[i])) {
                                // remove -1 * number of days from sunday
                                entry.time = (entry.time - (Entry.DAY_MILLIS * i));
                                System.out.println("Adjusted: " + entry.toString(true));
                                break;
                            }
                        }

                    }

                    // dont add entries from the last year dont get displayed anyways
                    if (isInRange(currentJniorDate.getTimeInMillis(), entry, period)) {
                        // EntryAdapter gets the channel and period, so the plotted value and its x
                        // position are worked out from the entry there. lines and index only count
                        // accepted entries.
                        ps.addElement(new EntryAdapter(entry, m_usedInput, period));
                        lines++;
                        index++;
                    } else {
                        System.out.println("INVALID, too old.");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Both streams are closed in every case, including after a parse error.
                inputStream.close();
                inputDataStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Subscribes to the IinUnits, IinMin, IinMax and IinPrecision keys of the external device at
     * address. Each value arrives in onRegistryKeyReceived, where the unit, min and max keys
     * refresh the instantaneous display and its scale. The key objects are kept in fields because
     * onRegistryKeyReceived and the scaling helpers read their values later. A timeout or a
     * missing connection only prints a trace.
     */
    public void getConfiguration(String address) {
        Registry registry = m_session.getRegistryInstance();
        RegistryRequest request = new RegistryRequest();

        m_analogUnitsReg = registry.getRegKey("OneWire/" + address + "/IinUnits");
        m_analogMinReg = registry.getRegKey("OneWire/" + address + "/IinMin");
        m_analogMaxReg = registry.getRegKey("OneWire/" + address + "/IinMax");
        m_analogPrecisionReg = registry.getRegKey("OneWire/" + address + "/IinPrecision");
        request.addKey(m_analogUnitsReg);
        request.addKey(m_analogMinReg);
        request.addKey(m_analogMaxReg);
        request.addKey(m_analogPrecisionReg);

        request.addRegistryListener(this);
        try {
            registry.subscribeRegistry(request);
        } catch (CommandTimeoutException ex) {
            ex.printStackTrace();
        } catch (NotYetConnectedException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sets up a 24-bar hourly chart: one bar per hour, a y range of 0 to 10 with step 1, no
     * per-series offset, and this panel as listener, so thumbnail and print events reach
     * actionPerformed. fillSeries later moves the axis bounds to the rolling window from
     * getBeginning and getEnding.
     */
    public void initHourlyCharts() {
        Axis xAxis = new Axis(0, 23, 1);
        xAxis.setLabels(xHourLabels);
        xAxis.setScaleType(Calendar.HOUR_OF_DAY);
        hourlyChart.addTitle("var");
        hourlyChart.addTitle("From var to var");
        hourlyChart.addTitle("x var var");
        hourlyChart.addTitle("var");
        runHours.xAxis = xAxis;
        hourlyChart.addSeries(runHours);
        hourlyChart.setXAxis(xAxis);
        hourlyChart.setElements(24);
        hourlyChart.setMin(0);
        hourlyChart.setMax(10);
        hourlyChart.setMinScale(1);
        hourlyChart.setMaxScale(1);
        hourlyChart.setListener(this);
        hourlyChart.minBarWidth = 15;
        hourlyChart.seriesOffset = false;
    }

    /**
     * Same setup for seven weekday bars, 0 to 6. The rolling bounds come from the DAY_OF_WEEK
     * cases of getBeginning and getEnding.
     */
    public void initWeeklyCharts() {
        Axis xAxis = new Axis(0, 6, 1);
        xAxis.setLabels(xWeekLabels);
        xAxis.setScaleType(Calendar.DAY_OF_WEEK);
        weeklyChart.addTitle("var");
        weeklyChart.addTitle("From var to var");
        weeklyChart.addTitle("x var var");
        weeklyChart.addTitle("var");
        runWeeks.xAxis = xAxis;
        weeklyChart.addSeries(runWeeks);
        weeklyChart.setXAxis(xAxis);
        weeklyChart.setElements(7);
        weeklyChart.setMin(0);
        weeklyChart.setMax(10);
        weeklyChart.setMinScale(1);
        weeklyChart.setMaxScale(1);
        weeklyChart.setListener(this);
    }

    public void initMonthlyCharts() {
        Axis xAxis = new Axis(1, 31, 1);
        xAxis.setLabels(xDayLabels);
        xAxis.setScaleType(Calendar.DAY_OF_MONTH);
        // Days of the month start at 1, so the axis is offset by one; bars are 5 to 10 pixels wide
        // with no gap, to fit 31 of them.
        xAxis.setOffset(1);
        dailyChart.addTitle("var");
        dailyChart.addTitle("var");
        dailyChart.addTitle("x var var");
        dailyChart.addTitle("var");
        runDays.xAxis = xAxis;
        dailyChart.addSeries(runDays);
        dailyChart.setXAxis(xAxis);
        dailyChart.setElements(31);
        dailyChart.xGap = 0;
        dailyChart.setMin(0);
        dailyChart.setMax(10);
        dailyChart.setMinScale(1);
        dailyChart.setMaxScale(1);
        dailyChart.setListener(this);
        dailyChart.minBarWidth = 5;
        dailyChart.maxBarWidth = 10;
    }

    public void initYearlyCharts() {
        // Week numbers 0 to 52, labelled every fifth week, with 53 bars and no gap.
        Axis xAxis = new Axis(0, 52, 5);
        xAxis.setLabels(xWeeksOfYearLabels);
        xAxis.setScaleType(Calendar.WEEK_OF_YEAR);
        weeksOfYearChart.addTitle("var");
        weeksOfYearChart.addTitle("var");
        weeksOfYearChart.addTitle("x var var");
        weeksOfYearChart.addTitle("var");
        runYear.xAxis = xAxis;
        weeksOfYearChart.addSeries(runYear);
        weeksOfYearChart.setXAxis(xAxis);
        weeksOfYearChart.setElements(53);
        weeksOfYearChart.xGap = 0;
        weeksOfYearChart.setMin(0);
        weeksOfYearChart.setMax(10);
        weeksOfYearChart.setMinScale(1);
        weeksOfYearChart.setMaxScale(1);
        weeksOfYearChart.setListener(this);
    }

    /**
     * Call after the panel is shown. The series are attached to their charts, and each chart is
     * asked to paint itself into its thumbnail through actionPerformed with an empty command. A
     * watcher thread polls every 100 ms until loadedFiles falls below zero, which only the end of
     * reloadGraphs causes. It then swaps the progress bar under the instantaneous chart for the
     * min, max and value labels.
     */
    public void initGraphs() {
        runMinutesChart.addTitle("var");
        runMinutesChart.addTitle("var");
        psInstantaneous.xAxis = runMinutesChart.getXAxis();
        runMinutesChart.addSeries(psInstantaneous);

        runMinutesChart.setListener(this);
        initHourlyCharts();
        initWeeklyCharts();
        initMonthlyCharts();
        initYearlyCharts();

        // do all this odd stuff so we cause all the images to be updated.
        updateThumbnail(new ActionEvent(runMinutesChart, 0, ""));
        updateThumbnail(new ActionEvent(hourlyChart, 0, ""));
        updateThumbnail(new ActionEvent(dailyChart, 0, ""));
        updateThumbnail(new ActionEvent(weeklyChart, 0, ""));
        updateThumbnail(new ActionEvent(weeksOfYearChart, 0, ""));

        new Thread(new Runnable() {

            public void run() {
                while (loadedFiles >= 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                CardLayout cl = (CardLayout) cardBelowGraph.getLayout();
                cl.show(cardBelowGraph, "Stats");
                txtLoadingGraphs.setText("Graphs Loaded... Select one from below.");

            }
        }, "Init Graphs").start();
    }

    /**
     * Builds the 64-bit key used in the session's device table from a hex string of more than
     * eight digits. The first eight digits become the high 32 bits and the rest the low bits:
     * "1A2B3C4D00000005" gives 0x1A2B3C4D00000005. A shorter or non-hex string throws, and
     * updateInstantaneous catches that.
     */
    private long getLongAddress(String address) {
        long l = Long.parseLong(address.substring(0, 8), 16);
        l <<= 32;
        l += Long.parseLong(address.substring(8), 16);
        return l;
    }

    /**
     * Starts polling only once per panel. The initial delay of 0 makes the first reading
     * immediate, then updateInstantaneous runs every 15 s (POLL_RATE 15000 ms) on the Swing event
     * thread.
     */
    public void minuteUpdate() {
        if (minuteTimer == null) {
            minuteTimer = new javax.swing.Timer(POLL_RATE, new java.awt.event.ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    updateInstantaneous();
                }
            });
            minuteTimer.setInitialDelay(0);
            minuteTimer.start();
        }
    }

    // This method converts values from the Iin register to the actual value (in units) based on the min/max register values
    private double doAinScale(long val) {
        // Keep only the lower 16 bits of the value
        double d = ((val & 0x0000FFFF) / 65520.0);
        // Get the MAX and MIN values for the selected analog input based on the stored registry values
        double min = getMin(m_usedInput);
        double max = getMax(m_usedInput);

        return (d * (max - min) + min); // Note: This simple algorithm for scaling does NOT account for an Iin < 0 like the pulse counting feature can.
    }

    // Method to retrieve the minimum value of the selected analog voltage input from the Utility/IinMin regiser and return it a double
    private double getMin(int channel) {
        try {
            String value = m_analogMinReg.getValue();

            // Split up the delimited (",") register value into its 4 elements and get the one requested (based on the input channel selected from 1-8)
            String[] split = value.split(",");
            // Channels 5 to 8 wrap to entries 0 to 3, because each key belongs to one four-input
            // device: channel 6 reads entry 1. A missing key, too few entries or a non-number all
            // return the default.
            value = split[(channel - 1) % 4].trim();

            // Return the selected value as a double
            return Double.parseDouble(value);
        } catch (Exception ex) {
            return 0;
        }
    }

    // Method to retrieve the maximum value of the selected analog voltage input from the Utility/IinMax regiser and return it a double
    private double getMax(int channel) {
        try {
            String value = m_analogMaxReg.getValue();

            // Split up the delimited (",") register value into its 4 elements and get the one requested (based on the input channel selected from 1-8)
            String[] split = value.split(",");
            // Same lookup as getMin. The default here is 65535, which together with getMin's 0
            // gives the full 16-bit range.
            value = split[(channel - 1) % 4].trim();

            // Return the selected value as a double
            return Double.parseDouble(value);
        } catch (Exception ex) {
            return 65535;
        }
    }

    /**
     * Reloads the charts on a background thread, one reload at a time because of the loadGraphs
     * flag. The hourly file is always read. A full load also reads the weekly, monthly and yearly
     * files, starts polling, reads the socket dump once, updates the instantaneous tooltip and
     * axis, and cycles through the chart cards. At the end loadedFiles is set to -1, the flag is
     * cleared and the thumbnail list and channel box are enabled again.
     */
    public void reloadGraphs(boolean fullLoad) {
        if (loadGraphs) {
            return;
        }

        loadGraphs = true;
        new Thread(new Runnable() {

            public void run() {
                // wait to make sure we have what graph to get
                while (m_usedInput == -1 || m_unitsPerPulseRead == false) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                InputStream is = null;

                System.out.println("Reload Graphs Running");
                updateVars();

                m_details.setSubStatusText("Load Hourly File");
                System.out.println("Load Hourly file");
                resetFileLoadAverages();
                is = openUrl(hourlyFileName + ".csv");
                if (is != null) {
                    fillSeries(is, hourlyChart.getXAxis(), runHours, Calendar.HOUR_OF_DAY, 24);
                }
                updateThumbnail(new ActionEvent(hourlyChart, 0, ""));
                // Element 3 of the hourly chart's vars is the series factor, the same slot
                // updateVars fills.
                hourlyChart.getVars()[3] = Integer.toString(runHours.getFactor());


                if (fullLoad) {
                    m_details.setSubStatusText("Load Weekly File");
                    System.out.println("Load Weekly file");
                    resetFileLoadAverages();
                    is = openUrl(weeklyFileName + ".csv");
                    if (is != null) {
                        fillSeries(is, weeklyChart.getXAxis(), runWeeks, Calendar.DAY_OF_WEEK, 24);
                    }
                    updateThumbnail(new ActionEvent(weeklyChart, 0, ""));
                    weeklyChart.getVars()[3] = Integer.toString(runWeeks.getFactor());

                    System.out.println("Load Monthly file");
                    m_details.setSubStatusText("Load Monthly File");
                    resetFileLoadAverages();
                    int month = currentJniorDate.get(Calendar.MONTH);
                    if (currentJniorDate.get(Calendar.DAY_OF_MONTH) == 1) {
                        // On the first of the month the finished month is shown: on March 1, month
                        // 2 becomes (2 + 11) % 12 = 1, reading "logs/Feb.csv"; on January 1, 0
                        // becomes 11, "Dec".
                        month = (month + 11) % 12;
                    }

                    is = openUrl(monthlyFileName + months[month] + ".csv");
                    if (is != null) {
                        fillSeries(is, dailyChart.getXAxis(), runDays, Calendar.DAY_OF_MONTH, 24);
                    }
                    updateThumbnail(new ActionEvent(dailyChart, 0, ""));
                    dailyChart.getVars()[2] = Integer.toString(runDays.getFactor());

                    System.out.println("Load Yearly file");
                    m_details.setSubStatusText("Load Yearly File");
                    resetFileLoadAverages();
                    Calendar cal = Calendar.getInstance();
                    is = openUrl(monthlyFileName + cal.get(Calendar.YEAR) + ".csv");
                    if (is != null) {
                        fillSeries(is, weeksOfYearChart.getXAxis(), runYear, Calendar.WEEK_OF_YEAR, 53);
                    }
                    updateThumbnail(new ActionEvent(weeksOfYearChart, 0, ""));
                    weeksOfYearChart.getVars()[2] = Integer.toString(runYear.getFactor());
                    minuteUpdate();
                    if (m_initialLoad) {
                        System.out.println("Load Minutes file");
                        m_details.setSubStatusText("Load Instantaneous File");
                        String ip = m_codebase.substring(7, m_codebase.length() - 1);
                        DumpConnection dump = new DumpConnection(ip, 8999, "");
                        if (dump.in() != null) {
                            fillSeries(dump.in(), null, psInstantaneous, Calendar.MINUTE, 24);
                            dump.close();
                        }
                        m_initialLoad = false;
                    }


                    updateThumbnail(new ActionEvent(runMinutesChart, 0, ""));

                    // set the min and max of instanteous thus far 
                    double min = Double.MAX_VALUE;
                    double max = -Double.MAX_VALUE;
                    for (int i = 0; i < psInstantaneous.size(); i++) {
                        PlotData pd = (PlotData) psInstantaneous.get(i);
                        if (pd.getDouble() > max) {
                            max = pd.getDouble();
                        }
                        if (pd.getDouble() < min) {
                            min = pd.getDouble();
                        }
                    }
                    String units = "";
                    try {
                        String[] split = m_analogUnitsReg.getValue().split(",");
                        units = split[(m_usedInput - 1) % 4].trim();
                    } catch (Exception ex) {
                    }
                    DecimalFormat df = new DecimalFormat("0.00");
                    
                    runMinutesChart.setMouseOver("<html>Min: " + df.format(min) + " " + units + "<br>Max: " + df.format(max) + " " + units + "</html>");


                    // In order to correctly position the position of the instantaneous graph, I need to get the earliest time from the data and set
                    // it as the min on the graph
                    if (psInstantaneous.size() > 0) {
                        // The earliest timestamp becomes the axis minimum, so the line starts at
                        // the oldest dumped reading. When no points exist the axis keeps its
                        // previous minimum.
                        double earliest = Long.MAX_VALUE;
                        for (int i = 0; i < psInstantaneous.size(); i++) {
                            if (((PlotData) psInstantaneous.elementAt(i)).getTime() < earliest) {
                                earliest = ((PlotData) psInstantaneous.elementAt(i)).getTime();
                            }
                        }
                        runMinutesChart.getXAxis().setMin(earliest);
                    }

                    m_blur.setVisible(false);
                    try {

                        // Shows each chart card for half a second and settles on the hourly chart.
                        // This runs on the reload thread, not the Swing event thread.
                        CardLayout cl = (CardLayout) cardCharts.getLayout();
                        cl.show(cardCharts, "runMinutes");
                        Thread.sleep(500);
                        cl.show(cardCharts, "hourlyChart");
                        Thread.sleep(500);
                        cl.show(cardCharts, "dailyChart");
                        Thread.sleep(500);
                        cl.show(cardCharts, "weeklyChart");
                        Thread.sleep(500);
                        cl.show(cardCharts, "weeksOfYearChart");
                        Thread.sleep(500);
                        cl.show(cardCharts, "hourlyChart");
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                loadedFiles = -1;
                loadGraphs = false;
                lstThumbs.setEnabled(true);
                cboChannel.setEnabled(true);
                m_blur.setVisible(false);
                System.out.println("Reload Graphs Done!");
            }
        }, "Reload Graphs").start();

    }

    /**
     * Fills the texts that each chart shows from one shared six-slot array, reused from chart to
     * chart, with the title in slot 0. A chart whose getVars() returns null gets the array without
     * its own values filled in. Needs m_usedInput of at least 1 and the per-channel key arrays
     * filled by onLoginSuccess.
     */
    public void updateVars() {
        Format formatter = new SimpleDateFormat("MM/dd/yy HH:00 aa");
        String vars[] = {graphTitle, "", "", "", "", ""};

        if (runMinutesChart.getVars() != null) {
            vars[1] = m_instTextReg[m_usedInput - 1].getValue();
        }
        runMinutesChart.setVars(vars);

        if (hourlyChart.getVars() != null) {
            // The hourly range runs from one day before currentJniorDate to currentJniorDate,
            // shown to the hour.
            vars[1] = formatter.format(new Date(currentJniorDate.getTimeInMillis() - Entry.DAY_MILLIS)); /*From Date Time*/
            vars[2] = formatter.format(currentJniorDate.getTime()); /*To Date Time*/
            vars[3] = Integer.toString(runHours.getFactor()); /* kWh x var var*/
            vars[4] = m_totalizedUnits; /*Totalized Units, Typically kW but pCi/h or other string can be used, best if not more than 4 chars*/
            vars[5] = m_altTextReg[m_usedInput - 1].getValue(); /*Alternate Text, typically Average for hourly data.*/
        }
        hourlyChart.setVars(vars);

        formatter = new SimpleDateFormat("MM/dd/yy");

        if (weeklyChart.getVars() != null) {
            
            // The weekly range starts six days back (a week minus a day), so the From and To dates
            // cover the seven bars.
            vars[1] = formatter.format(new Date(currentJniorDate.getTimeInMillis() - Entry.WEEK_MILLIS + Entry.DAY_MILLIS));//From Date Time
            
            vars[2] = formatter.format(currentJniorDate.getTime()); //To Date Time
            vars[3] = Integer.toString(runWeeks.getFactor()); //kWh x var
            vars[4] = m_totalizedUnits; //may need to pass something besides KW here for other inputs, best if not more than 4 chars
            vars[5] = m_altTextReg[m_usedInput - 1].getValue(); //Average
        }
        weeklyChart.setVars(vars);

        formatter = new SimpleDateFormat("MMMM yyyy");

        if (dailyChart.getVars() != null) {
            Calendar tempCal = Calendar.getInstance();
            tempCal.setTime(currentJniorDate.getTime());
            // On the first of the month the title names the previous month, matching the file
            // reloadGraphs chose.
            if (tempCal.get(Calendar.DAY_OF_MONTH) == 1) {
                tempCal.add(Calendar.DAY_OF_MONTH, -1);
            }
            vars[1] = formatter.format(tempCal.getTime());
            vars[2] = Integer.toString(runDays.getFactor()); //kWh x var
            vars[3] = m_totalizedUnits; //may need to pass something besides KW here for other inputs, best if not more than 4 chars
            vars[4] = m_altTextReg[m_usedInput - 1].getValue(); //Average
            int numberOfDays = tempCal.getMaximum(Calendar.DAY_OF_MONTH);
            runDays.xAxis = new Axis(1, numberOfDays, 1);
        }

        dailyChart.setVars(vars);

        formatter = new SimpleDateFormat("yyyy");

        if (weeksOfYearChart.getVars() != null) {
            vars[1] = formatter.format(currentJniorDate.getTime());
            vars[2] = Integer.toString(runYear.getFactor()); //kWh x var
            vars[3] = m_totalizedUnits; //may need to pass something besides KW here for other inputs, best if not more than 4 chars
            vars[4] = m_altTextReg[m_usedInput - 1].getValue(); //Average
        }
        weeksOfYearChart.setVars(vars);
    }

    /**
     * Runs the event through actionPerformed: an empty command paints the chart into its
     * thumbnail.
     */
    public void updateThumbnail(ActionEvent e) {
        actionPerformed(e);
    }

    /**
     * Creates the five thumbnails in list order: instantaneous, hourly, weekly, daily, yearly.
     * Each reports clicks to selected with this panel as listener. The progress bar maximum is set
     * from loadedFiles, which is still CHARTS here.
     */
    public void initMyComponents() {
        prgLoading.setMaximum(loadedFiles);
        minutesImage = new Thumbnail();
        hourlyImage = new Thumbnail();
        dailyImage = new Thumbnail();
        weeksImage = new Thumbnail();
        weeksOfYearImage = new Thumbnail();

        minutesImage.setToolTipText("Instantaneous");
        hourlyImage.setToolTipText("Hourly Usage");
        dailyImage.setToolTipText("Daily Usage");
        weeksImage.setToolTipText("Weekly Usage");
        weeksOfYearImage.setToolTipText("Yearly Usage");

        modelThumbs.addElement(minutesImage);
        modelThumbs.addElement(hourlyImage);
        modelThumbs.addElement(weeksImage);
        modelThumbs.addElement(dailyImage);
        modelThumbs.addElement(weeksOfYearImage);

        for (int i = 0; i < modelThumbs.getSize(); i++) {
            ((Thumbnail) modelThumbs.getElementAt(i)).repaint();

        }
        minutesImage.setListener(this);
        hourlyImage.setListener(this);
        weeksImage.setListener(this);
        dailyImage.setListener(this);
        weeksOfYearImage.setListener(this);

        lstThumbs.repaint();
        setPanelText(PANEL_INFO, "");

    }

    /**
     * The event source must be a Graph, or the cast throws. An empty command paints the chart into
     * its thumbnail, skipped while the thumbnail has no Graphics yet. "Update" copies the chart's
     * thumbnail image and refreshes the min, max and selected value labels with the channel's
     * unit. The two print commands go to doPrint. Other commands, or an unknown Graph, only
     * repaint the list.
     */
    public void actionPerformed(ActionEvent e) {
        Graph gph = (Graph) e.getSource();
        Thumbnail pnl = null;
        if (gph == runMinutesChart) {
            pnl = minutesImage;
        } else if (gph == hourlyChart) {
            pnl = hourlyImage;
        } else if (gph == dailyChart) {
            pnl = dailyImage;
        } else if (gph == weeklyChart) {
            pnl = weeksImage;
        } else if (gph == weeksOfYearChart) {
            pnl = weeksOfYearImage;
        }
        if (pnl != null) {
            Graphics g = pnl.getGraphics();
            if (e.getActionCommand().equals("") && g != null) {
                gph.paint(g);
                gph.repaint();
            } else if (e.getActionCommand().equals("Update")) {
                pnl.setThumbnail(gph.getThumbnail());
                double min = gph.GetMinimumValuePloted();
                double max = gph.GetMaximumValuePloted();
                double value = gph.GetSelectedValue();
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(2);
                String units = "";
                try {
                    // The unit is entry (m_usedInput - 1) % 4 of the IinUnits list. Any failure,
                    // such as a missing key, leaves it empty.
                    String[] split = m_analogUnitsReg.getValue().split(",");
                    units = split[(m_usedInput - 1) % 4].trim();
                } catch (Exception ex) {
                }
                lblMinValuePloted.setText(nf.format(min) + " " + units);
                lblMaxValuePloted.setText(nf.format(max) + " " + units);
                lblSelectedValue.setText(nf.format(value) + " " + units);
            } else if (e.getActionCommand().equals("Print Current")) {
                doPrint(gph);
            } else if (e.getActionCommand().equals("Print All")) {
                doPrint(null);
            }
        }
        lstThumbs.repaint();
    }

    /**
     * Either one chart, which is its own Pageable, or this panel, whose getPrintable pages hold
     * the four bar charts. Printing starts only if the user confirms the dialog; printer errors
     * are printed.
     */
    public void doPrint(Graph source) {
        PrinterJob pjob = PrinterJob.getPrinterJob();
        pjob.defaultPage();
        if (source != null) {
            pjob.setPageable(source);
        } else {
            pjob.setPageable(this);
        }
        try {
            if (pjob.printDialog()) {
                pjob.print();
            }
        } catch (PrinterException e) {
            e.printStackTrace();
        }

    }

    /**
     * Four pages: hourly, daily, weekly and week-of-year. The instantaneous chart is not part of
     * Print All.
     */
    public int getNumberOfPages() {
        return 4;
    }

    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        PrinterJob pjob = PrinterJob.getPrinterJob();
        return pjob.defaultPage();

    }

    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        switch (pageIndex) {
            case 0:
                return hourlyChart;
            case 1:
                return dailyChart;
            case 2:
                return weeklyChart;
            case 3:
                return weeksOfYearChart;
            default:
                return null;
        }
    }

    /**
     * The card names must match those used in initComponents when the charts were added to
     * cardCharts.
     */
    public void newChartSelected(JPanel pnl) {
        CardLayout cl = (CardLayout) cardCharts.getLayout();
        if (pnl == minutesImage) {
            cl.show(cardCharts, "runMinutes");
        } else if (pnl == hourlyImage) {
            cl.show(cardCharts, "hourlyChart");
        } else if (pnl == dailyImage) {
            cl.show(cardCharts, "dailyChart");
        } else if (pnl == weeksImage) {
            cl.show(cardCharts, "weeklyChart");
        } else if (pnl == weeksOfYearImage) {
            cl.show(cardCharts, "weeksOfYearChart");
        }
    }

    /**
     * Clears the bar-chart tooltips and empties the min and max of the instantaneous tooltip.
     * onRegistryKeyReceived calls this on every $CurrentTime update, and the next poll or reload
     * refills it.
     */
    private void setChartHelp() {
        String toolTipHelp = "<html></html>";
        runMinutesChart.setMouseOver("<html>Min: <br>Max:</html>");
        hourlyChart.setMouseOver(toolTipHelp);
        weeklyChart.setMouseOver(toolTipHelp);
        dailyChart.setMouseOver(toolTipHelp);
        weeksOfYearChart.setMouseOver(toolTipHelp);
    }

    public void selected(Thumbnail thumb) {
        newChartSelected(thumb);
    }

    /**
     * Subscribes to the $Watchdog and $Quit keys, then starts a 1.5 s timer that colours
     * labelStatus. It is red until the watchdog value has changed at least once after the first
     * one seen, or when no change has been seen for 120 s. Otherwise it alternates between green
     * and white on each tick. The first value only records lastWatchdogMillis and leaves
     * lastWatchdogTime at 0, so the indicator stays red until a second, different value arrives.
     */
    public void monitorWatchdog() {
        try {
            Registry registry = m_session.getRegistryInstance();
            RegistryRequest request = new RegistryRequest();

            request.addKey(registry.getRegKey("AppData/Utility/$Watchdog"));
            request.addKey(registry.getRegKey("AppData/Utility/$Quit"));
            request.addRegistryListener(this);
            registry.subscribeRegistry(request, false);
        } catch (NotYetConnectedException ex) {
            ex.printStackTrace();
        } catch (CommandTimeoutException ex) {
            ex.printStackTrace();
        }
        if (watchdogTimer == null) {
            watchdogTimer = new Timer(1500, new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    try {
                        
                        if (System.currentTimeMillis() - lastWatchdogTime > 120 * 1000 || lastWatchdogMillis == 0) // if we havnt received a watchdog game in 2 minutes make red
                        {
                            labelStatus.setBackground(Color.RED);
                        } else {
                            if (labelStatus.getBackground() == Color.GREEN) { // if we have recieved a watchdog in the last 2 minutes toggle the indicator
                                labelStatus.setBackground(Color.WHITE);
                            } else {
                                labelStatus.setBackground(Color.GREEN);
                            }
                        }
                        if (watchdogMillis != lastWatchdogMillis) { // if we dont have the same watchdog as last time
                            if (lastWatchdogMillis != 0) {
                                lastWatchdogTime = System.currentTimeMillis();
                            }
                            lastWatchdogMillis = watchdogMillis;
                        }

                    } catch (NumberFormatException nfe) {
                        System.out.println(nfe.toString());
                    }
                }
            });
        }
        watchdogTimer.start();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel7 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jPanel5 = new javax.swing.JPanel();
        jPanel9 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        txtCurrentConsumption = new javax.swing.JLabel();
        jPanel11 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        txtInstantaneous = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        cboChannel = new javax.swing.JComboBox();
        jPanel3 = new javax.swing.JPanel();
        cardCharts = new javax.swing.JPanel();
        loadingCharts = new javax.swing.JPanel();
        txtLoadingGraphs = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        runMinutesChart = new Plot.Graph();
        cardBelowGraph = new javax.swing.JPanel();
        pnlProgress = new javax.swing.JPanel();
        prgLoading = new javax.swing.JProgressBar();
        pnlStats = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        lblMinValuePloted = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        lblMaxValuePloted = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        lblSelectedValue = new javax.swing.JLabel();
        hourlyChart = new Plot.Graph();
        dailyChart = new Plot.Graph();
        weeklyChart = new Plot.Graph();
        weeksOfYearChart = new Plot.Graph();
        jPanel1 = new javax.swing.JPanel();
        pnlChartSelection = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        lstThumbs = new javax.swing.JList();

        setOpaque(false);
        jPanel7.setLayout(new java.awt.BorderLayout());

        jPanel4.setPreferredSize(new java.awt.Dimension(93, 35));
        jPanel4.setLayout(new java.awt.BorderLayout());

        jPanel5.setLayout(new java.awt.GridLayout(1, 0));

        jPanel9.setMaximumSize(new java.awt.Dimension(400, 32767));
        jPanel9.setLayout(new java.awt.BorderLayout());

        jLabel1.setText("Current Hour: ");
        jLabel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 15, 1, 1));
        jPanel9.add(jLabel1, java.awt.BorderLayout.WEST);

        txtCurrentConsumption.setForeground(new java.awt.Color(0, 51, 102));
        txtCurrentConsumption.setText("   ");
        txtCurrentConsumption.setMaximumSize(new java.awt.Dimension(300, 14));
        jPanel9.add(txtCurrentConsumption, java.awt.BorderLayout.CENTER);

        jPanel5.add(jPanel9);

        jPanel11.setLayout(new java.awt.BorderLayout());

        jLabel3.setText("Instantaneous: ");
        jLabel3.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 15, 1, 1));
        jPanel11.add(jLabel3, java.awt.BorderLayout.WEST);

        txtInstantaneous.setForeground(new java.awt.Color(0, 51, 102));
        txtInstantaneous.setText("     ");
        jPanel11.add(txtInstantaneous, java.awt.BorderLayout.CENTER);

        jPanel5.add(jPanel11);

        jPanel4.add(jPanel5, java.awt.BorderLayout.CENTER);

        jPanel6.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 10));
        jPanel6.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        // cboChannelActionPerformed reads the channel number after the last space, so items must
        // keep the "Channel N" form.
        cboChannel.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Channel 1", "Channel 2", "Channel 3", "Channel 4", "Channel 5", "Channel 6", "Channel 7", "Channel 8"}));
        cboChannel.setEnabled(false);
        cboChannel.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cboChannelActionPerformed(evt);
            }
        });

        jPanel6.add(cboChannel);

        jPanel4.add(jPanel6, java.awt.BorderLayout.EAST);

        jPanel7.add(jPanel4, java.awt.BorderLayout.SOUTH);

        jPanel3.setOpaque(false);
        jPanel3.setLayout(new java.awt.BorderLayout());

        cardCharts.setLayout(new java.awt.CardLayout());

        loadingCharts.setLayout(new java.awt.BorderLayout());

        txtLoadingGraphs.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        txtLoadingGraphs.setText("<html>Loading Graph Data...  Please Wait. <br><br><br>Right Click a graph for more options</html>");
        txtLoadingGraphs.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        loadingCharts.add(txtLoadingGraphs, java.awt.BorderLayout.CENTER);

        cardCharts.add(loadingCharts, "loadingCharts");

        jPanel2.setLayout(new java.awt.BorderLayout());

        runMinutesChart.setLayout(null);

        jPanel2.add(runMinutesChart, java.awt.BorderLayout.CENTER);

        cardBelowGraph.setLayout(new java.awt.CardLayout());

        prgLoading.setPreferredSize(new java.awt.Dimension(200, 18));
        pnlProgress.add(prgLoading);

        cardBelowGraph.add(pnlProgress, "Loading");

        jLabel2.setText("Minimum: ");
        pnlStats.add(jLabel2);

        lblMinValuePloted.setText(" ");
        pnlStats.add(lblMinValuePloted);

        jLabel4.setText("     Maximum: ");
        pnlStats.add(jLabel4);

        lblMaxValuePloted.setText(" ");
        pnlStats.add(lblMaxValuePloted);

        jLabel5.setText("     Value: ");
        pnlStats.add(jLabel5);

        lblSelectedValue.setText(" ");
        pnlStats.add(lblSelectedValue);

        cardBelowGraph.add(pnlStats, "Stats");

        jPanel2.add(cardBelowGraph, java.awt.BorderLayout.SOUTH);

        cardCharts.add(jPanel2, "runMinutes");

        // Only the hourly chart opens the data view on double-click.
        hourlyChart.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseClicked(java.awt.event.MouseEvent evt) {
                chartSelected(evt);
            }
        });

        hourlyChart.setLayout(null);

        cardCharts.add(hourlyChart, "hourlyChart");

        dailyChart.setLayout(null);

        cardCharts.add(dailyChart, "dailyChart");

        weeklyChart.setLayout(null);

        cardCharts.add(weeklyChart, "weeklyChart");

        weeksOfYearChart.setLayout(null);

        cardCharts.add(weeksOfYearChart, "weeksOfYearChart");

        jPanel3.add(cardCharts, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.BorderLayout());

        pnlChartSelection.setBorder(javax.swing.BorderFactory.createTitledBorder("Select a Chart"));
        pnlChartSelection.setLayout(new java.awt.BorderLayout());

        jScrollPane2.setBorder(null);
        jScrollPane2.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        jScrollPane2.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane2.setMaximumSize(new java.awt.Dimension(50, 75));
        jScrollPane2.setMinimumSize(new java.awt.Dimension(50, 75));
        jScrollPane2.setPreferredSize(new java.awt.Dimension(100, 75));
        jScrollPane2.setWheelScrollingEnabled(false);
        lstThumbs.setBackground(new java.awt.Color(226, 226, 226));
        lstThumbs.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        lstThumbs.setModel(new javax.swing.AbstractListModel() {

            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            public int getSize() {
                return strings.length;
            }

            public Object getElementAt(int i) {
                return strings[i];
            }
        });
        lstThumbs.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        lstThumbs.setEnabled(false);
        lstThumbs.setLayoutOrientation(javax.swing.JList.HORIZONTAL_WRAP);
        lstThumbs.setMaximumSize(new java.awt.Dimension(165, 60));
        lstThumbs.setMinimumSize(new java.awt.Dimension(15, 16));
        lstThumbs.setVisibleRowCount(1);
        jScrollPane2.setViewportView(lstThumbs);

        pnlChartSelection.add(jScrollPane2, java.awt.BorderLayout.SOUTH);

        jPanel1.add(pnlChartSelection, java.awt.BorderLayout.SOUTH);

        jPanel3.add(jPanel1, java.awt.BorderLayout.SOUTH);

        jPanel7.add(jPanel3, java.awt.BorderLayout.CENTER);

        add(jPanel7, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

    /**
     * Opens the data table on a double-click. Only the hourly chart supplies labels, so a
     * double-click on any other source opens nothing. The view gets runHours in all three series
     * slots. One ViewData is created lazily and reused.
     */
    private void chartSelected(java.awt.event.MouseEvent evt) {
        PlotSeries[] ps = new PlotSeries[]{null, null, null};
        PlotSeries labels = null;

        if (evt.getClickCount() < 2) {
            return;
        }

        if (evt.getSource() == hourlyChart) {
            labels = xHourLabels;
            ps[0] = runHours;
            ps[1] = runHours;
            ps[2] = runHours;
        }
        if (vd == null) {
            vd = new ViewData();
        }

        if (ps != null && labels != null) {
            vd.loadData(labels, ps);
            vd.show();
        }

    }

    /**
     * Switches the plotted channel. The number is parsed from the item text, and its
     * units-per-pulse, defaulting to 1, and unit label are loaded. Controls are disabled under the
     * overlay, and the rest runs later on the event thread: stop the instantaneous chart, poll
     * once, rescale it, and start a full reload that includes the dump. Errors are swallowed.
     * Before login the label keys are null, so the exception ends the handler before any reload
     * starts.
     */
    private void cboChannelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cboChannelActionPerformed
        try {
            String selectedItem = cboChannel.getSelectedItem().toString();
            m_usedInput = Integer.parseInt(selectedItem.substring(selectedItem.lastIndexOf(" ") + 1));
            Entry.m_unitsPerPulse = 1;
            try {
                Entry.m_unitsPerPulse = Double.parseDouble(m_unitsPerPulseReg[m_usedInput - 1].getValue());
            } catch (Exception ex) {
            }
            EntryAdapter.m_unitLabel = m_unitLabelReg[m_usedInput - 1].getValue();

            lstThumbs.setEnabled(false);
            cboChannel.setEnabled(false);
            m_details.setStatusText("Loading Graph Data...  Please Wait.");
            m_blur.setVisible(true);

            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    runMinutesChart.stop();
                    updateInstantaneous();
                    updateInstantaneousChart();

                    m_initialLoad = true;
                    reloadGraphs(true);
                }
            });
        } catch (Exception ex) {
        }
    }//GEN-LAST:event_cboChannelActionPerformed

    /**
     * Standalone launcher. A JFrame with tabs asks for a host when it opens, then adds a tab and
     * connects it. Right-clicking the tabs offers Close Tab and New Tab. The first loop only
     * prints ten dates with their week numbers under a Wednesday-first calendar.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                try {
                    final UsageMeterMain main;
                    Calendar _cal = Calendar.getInstance();
                    _cal.setFirstDayOfWeek(Calendar.WEDNESDAY);
                    for (int i = 0; i < 10; i++) {
                        System.out.println(_cal.getTime().toString() + " week: " + _cal.get(Calendar.WEEK_OF_YEAR));
                        _cal.setTimeInMillis(_cal.getTimeInMillis() + Entry.DAY_MILLIS);
                    }

                    final JFrame f = new JFrame("");
                    Container content = f.getContentPane();



                    final JTabbedPane tabs = new JTabbedPane();
                    content.add(tabs);

                    main = new UsageMeterMain();

                    f.setSize(700, 625);
                    f.setVisible(true);

                    CancelKeyListener ckl = new CancelKeyListener();
                    ckl.main = main;
                    tabs.addKeyListener(ckl);

                    f.addWindowListener(new WindowAdapter() {

                        public void windowOpened(WindowEvent e) {
                            String host = "10.0.0.241";
                            // The tab is added before startConnection because startConnection
                            // installs its overlay on the panel's root pane. A cancelled dialog
                            // returns null and adds nothing.
                            host = JOptionPane.showInputDialog(f, "Host Name", host);
                            if (host != null) {
                                tabs.addTab(host, main);

                                main.setCodebase("http://" + host + "/");
                                main.setConnection(host, 0);
                                main.startConnection();
                                main.initGraphs();
                            }
                        }

                        public void windowClosing(WindowEvent e) {
                            super.windowClosing(e);
                            main.close();
                            f.dispose();

                            // After closing, lists the threads still alive to stdout.
                            int count = Thread.activeCount();
                            System.out.println("Active Threads: " + count);
                            Thread[] thds = new Thread[count];
                            Thread.enumerate(thds);
                            for (int i = 0; i < count; i++) {
                                System.out.println(thds[i]);
                            }
                        }
                    });


                    tabs.addMouseListener(new MouseAdapter() {

                        // Forwards the press to the release handler so the menu appears on
                        // whichever event the platform marks as the popup trigger.
                        public void mousePressed(MouseEvent evt) {
                            // X11 reports the popup trigger on the press, other systems on the release.
                            mouseReleased(evt);
                        }

                        public void mouseReleased(MouseEvent evt) {
                            if (evt.isPopupTrigger()) {
                                JMenuItem menuItem = null;
                                JPopupMenu commandPopup = new JPopupMenu();
                                if (tabs.getTabCount() > 0) {
                                    menuItem = new JMenuItem("Close Tab");
                                    menuItem.addActionListener(new ActionListener() {

                                        public void actionPerformed(ActionEvent e) {
                                            // Closes the selected tab's session before removing
                                            // it. The cast assumes each tab holds a
                                            // UsageMeterMain.
                                            UsageMeterMain main = (UsageMeterMain) tabs.getSelectedComponent();
                                            main.close();
                                            tabs.remove(tabs.getSelectedIndex());
                                        }
                                    });
                                    commandPopup.add(menuItem);
                                }
                                menuItem = new JMenuItem("New Tab");
                                menuItem.addActionListener(new ActionListener() {

                                    public void actionPerformed(ActionEvent e) {
                                        String host = "";

                                        host = JOptionPane.showInputDialog(f, "IP Address", host);
                                        // check to make sure we dont alread have a tab open for this ip.
                                        for (int i = 0; i < tabs.getTabCount(); i++) {
                                            if (tabs.getTitleAt(i).equals(host)) {
                                                return;
                                            }
                                        }

                                        // if we didnt get cancel add a tab
                                        if (host != null) {
                                            UsageMeterMain main = new UsageMeterMain();
                                            tabs.addTab(host, main);
                                            CancelKeyListener KL;
                                            // remove any key listeners
                                            KeyListener[] kls = tabs.getKeyListeners();
                                            // Only one cancel-key listener stays on the tab pane,
                                            // tied to the newest panel.
                                            for (int i = 0; i < kls.length; i++) {
                                                tabs.removeKeyListener(kls[i]);
                                            }
                                            KL = new CancelKeyListener();
                                            KL.main = main;
                                            // add the new one for the new ip
                                            tabs.addKeyListener(KL);
                                            main.setCodebase("http://" + host + "/");
                                            main.setConnection(host, 0);
                                            main.startConnection();
                                            main.initGraphs();
                                        }
                                    }
                                });
                                commandPopup.add(menuItem);
                                commandPopup.show(evt.getComponent(), evt.getX(), evt.getY());
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    public void enumerationReceived(EventObject evt, Device[] devices) {
    }

    /**
     * Dispatches each subscribed key by its path. Time, title, consumption and reload keys match
     * anywhere in the key. UsedInput, Externals, totalized units and version must match exactly.
     * The per-channel units-per-pulse and label keys are matched against the stored key objects,
     * and only for the selected channel. After any branch that does not return early, chart texts
     * are refreshed once loading has finished.
     */
    public void onRegistryKeyReceived(EventObject evt, RegistryKey regKey) {
        if (regKey.getKey().lastIndexOf(REG_CURRENT_TIME) >= 0) {
            // An empty time value falls back to this machine's clock.
            if (regKey.getValue().equals("")) {
                currentJniorDate.setTimeInMillis(System.currentTimeMillis());
            } else {
                currentJniorDate.setTimeInMillis(Long.parseLong(regKey.getValue()));
            }
            setChartHelp();
        } else if (regKey.getKey().lastIndexOf(REG_TITLE) >= 0) {
            graphTitle = regKey.getValue();
            updateVars();
        } else if (regKey.getKey().lastIndexOf(REG_CURRENT_CONSUMPTION) >= 0) {
            try {
                m_currentConsumptionString = regKey.getValue();
                // Reworked support for instantaneous reading w/Iin scaling
                if (this.m_usedInput > 0) {
                    if (regKey.getValue().equals("")) {
                        currentConsumption = 0;
                    } else {
                        // The value lists every channel, separated by ", ". It is multiplied by
                        // the channel's units-per-pulse and truncated for display: "12, 40" on
                        // channel 2 with 0.5 units per pulse shows 20.
                        String[] split = m_currentConsumptionString.split(", ");
                        currentConsumption = Double.parseDouble(split[m_usedInput - 1]);
                    }
                    currentConsumption *= Entry.m_unitsPerPulse;
                    txtCurrentConsumption.setText(" " + Integer.toString((int) currentConsumption) + " " + m_unitLabelReg[m_usedInput - 1].getValue());
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        } else if (regKey.getKey().lastIndexOf(REG_RELOAD_GRAPH) >= 0) {
            System.out.println("Reload graphs recieved from the JNIOR.\nChecking to see if we are currently loading the graphs = " + loadGraphs);
            if (loadGraphs) // if we are in a loading graphs call then dont do anything else.
            {
                return;
            }
            // A non-numeric value throws NumberFormatException out of this handler. The same value
            // also becomes the unit's current time.
            long reloadTime = Long.parseLong(regKey.getValue());
            System.out.println("Is the last time we reloaded the graphs the same as the time we are recieving from the JNIOR? " + (reloadTime == lastReloadTime));
            currentJniorDate.setTimeInMillis(Long.parseLong(regKey.getValue()));
            System.out.println("Current Jnior Time is " + currentJniorDate.getTime());
            if (reloadTime != lastReloadTime) {
                // A full reload happens only when the new time of day (the value is in milliseconds)
                // is smaller than the previous one. While lastReloadTime is still 0 that test is
                // false, so the first reload request after connecting loads only the hourly chart.
                // The full load at login comes from onLoginSuccess.
                boolean newDay = (reloadTime % Entry.DAY_MILLIS) < (lastReloadTime % Entry.DAY_MILLIS);
                // Worked example: a previous reload at 23:00 (82,800,000 ms into the day) and a
                // new one at 00:00 (0 ms) make newDay true and reload all charts. 10:00 followed
                // by 11:00 reloads only the hourly chart.
                reloadGraphs(newDay);
                lastReloadTime = reloadTime;
            }
        } else if (regKey.getKey().equals(REG_USED_INPUT)) {
            if (!regKey.getValue().equals("")) {
                m_usedInput = Integer.parseInt(regKey.getValue());
                // JComboBox.setSelectedIndex fires the box's action listener. This therefore also
                // runs cboChannelActionPerformed and starts a full reload.
                cboChannel.setSelectedIndex(m_usedInput - 1);
                if (m_usedInput > 0 && m_currentConsumptionString != null) {
                    String[] split = m_currentConsumptionString.split(", ");
                    // Unlike the $CurrentConsumption branch, this value is neither multiplied by
                    // units-per-pulse nor given a unit label.
                    currentConsumption = Double.parseDouble(split[m_usedInput - 1]);
                    txtCurrentConsumption.setText(" " + Integer.toString((int) currentConsumption));
                }
            }
        } else if (regKey.getKey().equals(REG_EXTERNALS)) {
            if (!regKey.getValue().equals("")) {
                // The second address starts two characters after the comma, expecting ", " between
                // them: "AAA, BBB" gives "AAA" and "BBB". Without a comma only the first device is
                // set.
                int comma_pos = regKey.getValue().indexOf(",");
                if (comma_pos > 0) {
                    externalDeviceAddress[0] = regKey.getValue().substring(0, comma_pos);
                    externalDeviceAddress[1] = regKey.getValue().substring(comma_pos + 2);
                } else {
                    externalDeviceAddress[0] = regKey.getValue();
                }
            }
        } else if (regKey.equals(m_unitsPerPulseReg[0]) && m_usedInput == 1) {
            // Receiving the selected channel's factor releases the wait in reloadGraphs. A
            // non-numeric value leaves the factor at 1. A key for a channel other than the
            // selected one falls through unrecognised.
            m_unitsPerPulseRead = true;
            Entry.m_unitsPerPulse = 1;
            try {
                Entry.m_unitsPerPulse = Double.parseDouble(m_unitsPerPulseReg[m_usedInput - 1].getValue());
            } catch (Exception ex) {
            }
        } else if (regKey.equals(m_unitsPerPulseReg[1]) && m_usedInput == 2) {
            m_unitsPerPulseRead = true;
            Entry.m_unitsPerPulse = 1;
            try {
                Entry.m_unitsPerPulse = Double.parseDouble(m_unitsPerPulseReg[m_usedInput - 1].getValue());
            } catch (Exception ex) {
            }

        } else if (regKey.equals(m_unitsPerPulseReg[2]) && m_usedInput == 3) {
            m_unitsPerPulseRead = true;
            Entry.m_unitsPerPulse = 1;
            try {
                Entry.m_unitsPerPulse = Double.parseDouble(m_unitsPerPulseReg[m_usedInput - 1].getValue());
            } catch (Exception ex) {
            }

        } else if (regKey.equals(m_unitsPerPulseReg[3]) && m_usedInput == 4) {
            m_unitsPerPulseRead = true;
            Entry.m_unitsPerPulse = 1;
            try {
                Entry.m_unitsPerPulse = Double.parseDouble(m_unitsPerPulseReg[m_usedInput - 1].getValue());
            } catch (Exception ex) {
            }

        } else if (regKey.equals(m_unitsPerPulseReg[4]) && m_usedInput == 5) {
            m_unitsPerPulseRead = true;
            Entry.m_unitsPerPulse = 1;
            try {
                Entry.m_unitsPerPulse = Double.parseDouble(m_unitsPerPulseReg[m_usedInput - 1].getValue());
            } catch (Exception ex) {
            }

        } else if (regKey.equals(m_unitsPerPulseReg[5]) && m_usedInput == 6) {
            m_unitsPerPulseRead = true;
            Entry.m_unitsPerPulse = 1;
            try {
                Entry.m_unitsPerPulse = Double.parseDouble(m_unitsPerPulseReg[m_usedInput - 1].getValue());
            } catch (Exception ex) {
            }

        } else if (regKey.equals(m_unitsPerPulseReg[6]) && m_usedInput == 7) {
            m_unitsPerPulseRead = true;
            Entry.m_unitsPerPulse = 1;
            try {
                Entry.m_unitsPerPulse = Double.parseDouble(m_unitsPerPulseReg[m_usedInput - 1].getValue());
            } catch (Exception ex) {
            }

        } else if (regKey.equals(m_unitsPerPulseReg[7]) && m_usedInput == 8) {
            m_unitsPerPulseRead = true;
            Entry.m_unitsPerPulse = 1;
            try {
                Entry.m_unitsPerPulse = Double.parseDouble(m_unitsPerPulseReg[m_usedInput - 1].getValue());
            } catch (Exception ex) {
            }

        } else if (regKey.equals(m_unitLabelReg[0]) && m_usedInput == 1) {
            // The unit label shown by EntryAdapter is taken only from the selected channel's label
            // key.
            EntryAdapter.m_unitLabel = m_unitLabelReg[0].getValue();
        } else if (regKey.equals(m_unitLabelReg[1]) && m_usedInput == 2) {
            EntryAdapter.m_unitLabel = m_unitLabelReg[1].getValue();
        } else if (regKey.equals(m_unitLabelReg[2]) && m_usedInput == 3) {
            EntryAdapter.m_unitLabel = m_unitLabelReg[2].getValue();
        } else if (regKey.equals(m_unitLabelReg[3]) && m_usedInput == 4) {
            EntryAdapter.m_unitLabel = m_unitLabelReg[3].getValue();
        } else if (regKey.equals(m_unitLabelReg[4]) && m_usedInput == 5) {
            EntryAdapter.m_unitLabel = m_unitLabelReg[4].getValue();
        } else if (regKey.equals(m_unitLabelReg[5]) && m_usedInput == 6) {
            EntryAdapter.m_unitLabel = m_unitLabelReg[5].getValue();
        } else if (regKey.equals(m_unitLabelReg[6]) && m_usedInput == 7) {
            EntryAdapter.m_unitLabel = m_unitLabelReg[6].getValue();
        } else if (regKey.equals(m_unitLabelReg[7]) && m_usedInput == 8) {
            EntryAdapter.m_unitLabel = m_unitLabelReg[7].getValue();
        } else if (regKey.getKey().equals(REG_TOTALIZED_UNITS)) {
            m_totalizedUnits = regKey.getValue();
        } else if (regKey.getKey().equals(REG_VERSION)) {
            setPanelText(PANEL_VERSION, "vers. jnior " + regKey.getValue() + " : web " + VERSION);
        } else if (regKey.getKey().indexOf("$Watchdog") >= 0) {
            // An empty watchdog value returns at once, also skipping the chart-text refresh below.
            if (regKey.getValue().equals("")) {
                return;
            }
            watchdogMillis = Long.parseLong(regKey.getValue());
        } else if (regKey == m_analogUnitsReg) {
            updateInstantaneous();
        }// If the max for a channel changes, need to change the chart
        else if (regKey == m_analogMaxReg) {
            updateInstantaneousChart();
            updateInstantaneous();
        } // If the min for a channel changes, need to change the chart
        else if (regKey.getKey().lastIndexOf("IinMin") > 0) {
            updateInstantaneousChart();
            updateInstantaneous();
        }
        if (loadedFiles == -1) {
            updateVars();
        }
    }

    /**
     * Sets the instantaneous chart's y range from the selected channel's IinMax and IinMin,
     * truncated to int. An empty key value gives 100 or 0. The grid step is picked from the
     * largest threshold the max reaches: a max of 3000 is at least 2500, so the step is 250; 30
     * gives 5; 20 gives 1.
     */
    private void updateInstantaneousChart() {
        String value = m_analogMaxReg.getValue();
        if (!value.equals("")) {
            double max = getMax(m_usedInput);
            runMinutesChart.setMax((int) max);

            runMinutesChart.repaint();

        } else {
            runMinutesChart.setMax(100);
        }

        if (runMinutesChart.Max() >= 50000) {
            this.runMinutesChart.setMinScale(5000);
            this.runMinutesChart.setMaxScale(5000);
        } else if (runMinutesChart.Max() >= 25000) {
            this.runMinutesChart.setMinScale(2500);
            this.runMinutesChart.setMaxScale(2500);
        } else if (runMinutesChart.Max() >= 10000) {
            this.runMinutesChart.setMinScale(1000);
            this.runMinutesChart.setMaxScale(1000);
        } else if (runMinutesChart.Max() >= 5000) {
            this.runMinutesChart.setMinScale(500);
            this.runMinutesChart.setMaxScale(500);
        } else if (runMinutesChart.Max() >= 2500) {
            this.runMinutesChart.setMinScale(250);
            this.runMinutesChart.setMaxScale(250);
        } else if (runMinutesChart.Max() >= 1000) {
            this.runMinutesChart.setMinScale(100);
            this.runMinutesChart.setMaxScale(100);
        } else if (runMinutesChart.Max() >= 500) {
            this.runMinutesChart.setMinScale(50);
            this.runMinutesChart.setMaxScale(50);
        } else if (runMinutesChart.Max() >= 250) {
            this.runMinutesChart.setMinScale(25);
            this.runMinutesChart.setMaxScale(25);
        } else if (runMinutesChart.Max() >= 100) {
            this.runMinutesChart.setMinScale(10);
            this.runMinutesChart.setMaxScale(10);
        } else if (runMinutesChart.Max() >= 25) {
            this.runMinutesChart.setMinScale(5);
            this.runMinutesChart.setMaxScale(5);
        } else {
            this.runMinutesChart.setMinScale(1);
            this.runMinutesChart.setMaxScale(1);
        }

        value = m_analogMinReg.getValue();
        if (!value.equals("")) {
            double min = getMin(m_usedInput);
            runMinutesChart.setMin((int) min);
            runMinutesChart.repaint();
        } else {
            runMinutesChart.setMin(0);
        }

    }

    /**
     * Polls the live reading for the selected channel. The device serving it is found by address
     * in the session's device table and read, and the input is scaled with doAinScale. The value
     * is shown with its unit and appended to the instantaneous series at currentJniorDate's time.
     * The first poll of a stopped chart also subscribes the device's analog keys and starts the
     * chart. A missing device shows " -- ", and any exception is printed.
     */
    private void updateInstantaneous() {
        if (m_usedInput < 0) {
            return;
        }
        ExternalTypeFE[] devices = null;
        try {
            // each external device serves four channels
            int index = (m_usedInput - 1) / 4;
            long l = getLongAddress(externalDeviceAddress[index]);
            double count = 0;
            if (!runMinutesChart.started) {
                getConfiguration(externalDeviceAddress[index]);
                runMinutesChart.start();
            }
            devices = new ExternalTypeFE[2];
            Hashtable deviceHash = m_session.getDevices();
            devices[index] = (ExternalTypeFE) deviceHash.get(new Long(l));
            if (devices[index] == null) {
                txtInstantaneous.setText(" -- ");
                return;
            }
            devices[index].read();
            for (int i = 0; i < devices.length; i++) {
                // Each channel maps to input (channel - 1) % 4 + 1 of its device, which is the one
                // looked up above. The outer loop repeats the same choice once per array slot.
                switch (m_usedInput - 1) {
                    case 0:
                        count = devices[0].getIn(1);
                        break;
                    case 1:
                        count = devices[0].getIn(2);
                        break;
                    case 2:
                        count = devices[0].getIn(3);
                        break;
                    case 3:
                        count = devices[0].getIn(4);
                        break;
                    case 4:
                        count = devices[1].getIn(1);
                        break;
                    case 5:
                        count = devices[1].getIn(2);
                        break;
                    case 6:
                        count = devices[1].getIn(3);
                        break;
                    case 7:
                        count = devices[1].getIn(4);
                        break;
                    default:
                        break;
                }
            }
            // The timestamp is the unit's clock from the registry, not this machine's, so points
            // line up with the logged data.
            long now = currentJniorDate.getTimeInMillis();
            count = doAinScale((long) count);
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(1);
            String units = "";
            try {
                String[] split = m_analogUnitsReg.getValue().split(",");
                units = split[(m_usedInput - 1) % 4].trim();
            } catch (Exception ex) {
            }
            txtInstantaneous.setText(nf.format(count) + " " + units);
            psInstantaneous.addElement(new PlotData(count, now));

            // set the min and max of instanteous thus far
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (int i = 0; i < psInstantaneous.size(); i++) {
                PlotData pd = (PlotData) psInstantaneous.get(i);
                if (pd.getDouble() > max) {
                    max = pd.getDouble();
                }
                if (pd.getDouble() < min) {
                    min = pd.getDouble();
                }
            }
            DecimalFormat df = new DecimalFormat("0.00");
            runMinutesChart.setMouseOver("<html>Min: " + df.format(min) + " " + units + "<br>Max: " + df.format(max) + " " + units + "</html>");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any registry list callback raises UnsupportedOperationException.
     */
    public void onRegistryListReceived(EventObject evt, String parent, String[] nodes) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Receives the session's connection events and shows them in the overlay, as main status text
     * or, while m_rebooting is set, as sub-status text.
     */
    class Connection implements ConnectionListener {

        public Connection() {
        }

        /**
         * Subscribes to Device/AppletDebug, default "false", so the unit can switch packet display
         * on and off. Then, only when the session's direction is 0, it asks for the anonymous
         * level. A level of 0 or more logs in with empty credentials; otherwise the login dialog
         * is shown. A failed query leaves the level at -1 and so leads to the dialog.
         */
        public void onConnectionSuccess(java.util.EventObject evt, boolean reconnected) {
            JniorSession session = (JniorSession) evt.getSource();
            System.out.println(new Date().toString() + " - Connection Successfully Made.\n");
            m_rebooting = false;

            try {
                Registry registry = session.getRegistryInstance();
                RegistryKey regkey = registry.getRegKey("Device/AppletDebug", "false");
                regkey.addRegistryListener(new RegistryListener() {

                    public void onRegistryKeyReceived(EventObject evt, RegistryKey regKey) {
                        boolean packets = Boolean2.parseBoolean(regKey.getValue());

                        session.setDisplayPackets(packets);
                    }

                    public void onRegistryListReceived(EventObject evt, String parent, String[] nodes) {
                    }
                });

                registry.subscribeRegistry(regkey);
            } catch (CommandTimeoutException ex) {
                ex.printStackTrace();
            } catch (NotYetConnectedException ex) {
                ex.printStackTrace();
            }


            int anonymousLevel = -1;

            if (session.getDirection() == 0) {
                m_details.setStatusText("Retrieving Anonymous Status");
                try {
                    anonymousLevel = m_session.getAnonymousStatus();
                } catch (CommandTimeoutException ex) {
                    ex.printStackTrace();
                } catch (NotYetConnectedException ex) {
                    ex.printStackTrace();
                }

                System.out.println(new Date().toString() + " - Anonymous level is " + anonymousLevel + ".\n");
            }

            if (session.getDirection() == 0) {
                try {
                    if (anonymousLevel >= 0) {
                        m_session.login(new LoginProperties("", ""), m_login);
                    } else {
                        try {
                            promptForLogin();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                } catch (NotYetConnectedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        public void onConnectionAttempt(java.util.EventObject evt, boolean retry) {
            String s = (retry) ? "Retrying Connection" : "Attempting to connect.";
            System.out.println(new Date().toString() + " - " + s);

            if (!m_rebooting) {
                m_details.setStatusText(s);
            } else {
                m_details.setSubStatusText(s);
            }
        }

        public void onConnectionFailed(java.util.EventObject evt) {
            JniorSession js = (JniorSession) evt.getSource();
            ConnectionProperties cp = js.getConnectionProperties();
            String s = "Connection Failed.  " + cp.getRetriesLeft() + " retries remaining";
            System.out.println(new Date().toString() + " - " + s);

            if (!m_rebooting) {
                m_details.setStatusText(s);
            } else {
                m_details.setSubStatusText(s);
            }
        }

        /**
         * With m_clientCancel set the panel removes itself from its container. A closed panel
         * ignores the loss. Otherwise the overlay returns with the reconnect message.
         */
        public void onConnectionLost(java.util.EventObject evt, boolean reconnect) {
            if (m_clientCancel) {
                Container parent = getParent();
                if (parent != null) {
                    parent.remove(UsageMeterMain.this);
                }
                m_blur.setVisible(false);

            } else {
                if (closed) {
                    return;
                }

                String s = "Connection Lost.  " + (reconnect ? "Reconnecting." : "");
                System.out.println(new Date().toString() + " - " + s);
                m_blur.setVisible(true);

                if (!m_rebooting) {
                    m_details.setStatusText(s);
                } else {
                    m_details.setSubStatusText(s);
                }
            }
        }

        public void onQueryForPortAttempt(java.util.EventObject evt) {
            String s = "Querying the JNIOR for the correct port";
            System.out.println(new Date().toString() + " - " + s);
            if (!m_rebooting) {
                m_details.setStatusText(s);
            } else {
                m_details.setSubStatusText(s);
            }
        }

        public void onQueryForPortSuccess(java.util.EventObject evt, int port) {
            String s = "JNIOR Protocol port is port " + port;
            System.out.println(new Date().toString() + " - " + s);
            if (!m_rebooting) {
                m_details.setStatusText(s);
            } else {
                m_details.setSubStatusText(s);
            }
        }
    }

    /**
     * Receives login results. Success with a high enough level continues the startup; failure or a
     * low level returns to the login dialog.
     */
    class Login implements LoginListener {

        public Login() {
        }

        public void onLoginSent(java.util.EventObject evt, LoginProperties loginProperties) {
            System.out.println(new Date().toString() + " - Login Sent.\n");
            m_details.setSubStatusText("Login Sent...");
        }

        public void onLoginSuccess(java.util.EventObject evt, LoginProperties loginProperties) {
            String s = "Login Success.  Login Level is " + loginProperties.getLoginLevel();
            System.out.println(new Date().toString() + " - " + s);
            m_details.setStatusText(s);
            // The check compares the magnitude, so negative levels are judged by their absolute
            // value and -128 passes. A lower level stops here, after the dialog and the prompt.
            if (Math.abs(loginProperties.getLoginLevel()) < 128) {
                JOptionPane.showMessageDialog(UsageMeterMain.this, "Must be Administrator", "Must be Administrator", JOptionPane.ERROR_MESSAGE);
                promptForLogin();
                return;
            }
            // Unsolicited messages are turned off and devices are enumerated before polling
            // starts, since updateInstantaneous looks devices up in the session's table.
            m_blur.setVisible(false);
            try {
                m_session.setUnsolicitedMessages(false);
                m_session.addEnumerationListener(UsageMeterMain.this);
                m_devices = m_session.enumerate(3);
            } catch (CommandTimeoutException ex) {
                ex.printStackTrace();
            } catch (NotYetConnectedException ex) {
                ex.printStackTrace();
            } catch (NotLoggedInException ex) {
                ex.printStackTrace();
            }

            monitorWatchdog();
            // The reload thread starts before the subscription below. That works only because the
            // thread waits for the UsedInput and units-per-pulse values the subscription brings
            // in.
            reloadGraphs(true);

            try {
                Registry registry = m_session.getRegistryInstance();
                RegistryRequest request = new RegistryRequest();

                request.addKey(registry.getRegKey(REG_TITLE));
                request.addKey(registry.getRegKey(REG_CURRENT_CONSUMPTION));
                request.addKey(registry.getRegKey(REG_RELOAD_GRAPH));
                request.addKey(registry.getRegKey(REG_VERSION));
                request.addKey(registry.getRegKey(REG_CURRENT_TIME));
                request.addKey(registry.getRegKey(REG_USED_INPUT));
                request.addKey(registry.getRegKey(REG_EXTERNALS));
                // The FirstDayOfWeek key object is kept so readData can shift weekly entries by
                // its value.
                m_firstDayOfWeek = registry.getRegKey(REG_FIRST_DAY_OF_WEEK);
                request.addKey(m_firstDayOfWeek);
                m_altTextReg[0] = registry.getRegKey("AppData/Utility/AltTextChannel1");
                m_altTextReg[1] = registry.getRegKey("AppData/Utility/AltTextChannel2");
                m_altTextReg[2] = registry.getRegKey("AppData/Utility/AltTextChannel3");
                m_altTextReg[3] = registry.getRegKey("AppData/Utility/AltTextChannel4");
                m_altTextReg[4] = registry.getRegKey("AppData/Utility/AltTextChannel5");
                m_altTextReg[5] = registry.getRegKey("AppData/Utility/AltTextChannel6");
                m_altTextReg[6] = registry.getRegKey("AppData/Utility/AltTextChannel7");
                m_altTextReg[7] = registry.getRegKey("AppData/Utility/AltTextChannel8");
                request.addKey(m_altTextReg[0]);
                request.addKey(m_altTextReg[1]);
                request.addKey(m_altTextReg[2]);
                request.addKey(m_altTextReg[3]);
                request.addKey(m_altTextReg[4]);
                request.addKey(m_altTextReg[5]);
                request.addKey(m_altTextReg[6]);
                request.addKey(m_altTextReg[7]);

                m_instTextReg[0] = registry.getRegKey("AppData/Utility/InstTextChannel1");
                m_instTextReg[1] = registry.getRegKey("AppData/Utility/InstTextChannel2");
                m_instTextReg[2] = registry.getRegKey("AppData/Utility/InstTextChannel3");
                m_instTextReg[3] = registry.getRegKey("AppData/Utility/InstTextChannel4");
                m_instTextReg[4] = registry.getRegKey("AppData/Utility/InstTextChannel5");
                m_instTextReg[5] = registry.getRegKey("AppData/Utility/InstTextChannel6");
                m_instTextReg[6] = registry.getRegKey("AppData/Utility/InstTextChannel7");
                m_instTextReg[7] = registry.getRegKey("AppData/Utility/InstTextChannel8");
                request.addKey(m_instTextReg[0]);
                request.addKey(m_instTextReg[1]);
                request.addKey(m_instTextReg[2]);
                request.addKey(m_instTextReg[3]);
                request.addKey(m_instTextReg[4]);
                request.addKey(m_instTextReg[5]);
                request.addKey(m_instTextReg[6]);
                request.addKey(m_instTextReg[7]);

                m_unitsPerPulseReg[0] = registry.getRegKey("AppData/Utility/UnitsPerPulse1");
                m_unitsPerPulseReg[1] = registry.getRegKey("AppData/Utility/UnitsPerPulse2");
                m_unitsPerPulseReg[2] = registry.getRegKey("AppData/Utility/UnitsPerPulse3");
                m_unitsPerPulseReg[3] = registry.getRegKey("AppData/Utility/UnitsPerPulse4");
                m_unitsPerPulseReg[4] = registry.getRegKey("AppData/Utility/UnitsPerPulse5");
                m_unitsPerPulseReg[5] = registry.getRegKey("AppData/Utility/UnitsPerPulse6");
                m_unitsPerPulseReg[6] = registry.getRegKey("AppData/Utility/UnitsPerPulse7");
                m_unitsPerPulseReg[7] = registry.getRegKey("AppData/Utility/UnitsPerPulse8");
                request.addKey(m_unitsPerPulseReg[0]);
                request.addKey(m_unitsPerPulseReg[1]);
                request.addKey(m_unitsPerPulseReg[2]);
                request.addKey(m_unitsPerPulseReg[3]);
                request.addKey(m_unitsPerPulseReg[4]);
                request.addKey(m_unitsPerPulseReg[5]);
                request.addKey(m_unitsPerPulseReg[6]);
                request.addKey(m_unitsPerPulseReg[7]);
                
                m_unitLabelReg[0] = registry.getRegKey("AppData/Utility/UnitLabelTextChannel1");
                m_unitLabelReg[1] = registry.getRegKey("AppData/Utility/UnitLabelTextChannel2");
                m_unitLabelReg[2] = registry.getRegKey("AppData/Utility/UnitLabelTextChannel3");
                m_unitLabelReg[3] = registry.getRegKey("AppData/Utility/UnitLabelTextChannel4");
                m_unitLabelReg[4] = registry.getRegKey("AppData/Utility/UnitLabelTextChannel5");
                m_unitLabelReg[5] = registry.getRegKey("AppData/Utility/UnitLabelTextChannel6");
                m_unitLabelReg[6] = registry.getRegKey("AppData/Utility/UnitLabelTextChannel7");
                m_unitLabelReg[7] = registry.getRegKey("AppData/Utility/UnitLabelTextChannel8");

                request.addKey(m_unitLabelReg[0]);
                request.addKey(m_unitLabelReg[1]);
                request.addKey(m_unitLabelReg[2]);
                request.addKey(m_unitLabelReg[3]);
                request.addKey(m_unitLabelReg[4]);
                request.addKey(m_unitLabelReg[5]);
                request.addKey(m_unitLabelReg[6]);
                request.addKey(m_unitLabelReg[7]);

                request.addKey(registry.getRegKey(REG_TOTALIZED_UNITS));

                request.addRegistryListener(UsageMeterMain.this);
                registry.subscribeRegistry(request, false);
            } catch (NotYetConnectedException ex) {
                ex.printStackTrace();
            } catch (CommandTimeoutException ex) {
                ex.printStackTrace();
            }

            // Blocks this callback's thread, checking every second, until the reload finishes,
            // then shows the hourly chart.
            while (loadGraphs) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            CardLayout cl = (CardLayout) cardCharts.getLayout();
            cl.show(cardCharts, "hourlyChart");

        }

        /**
         * Each failed login reopens the dialog, so the user can retry without limit.
         */
        public void onLoginFailed(java.util.EventObject evt, LoginProperties loginProperties) {
            System.out.println(new Date().toString() + " - Login Failed.\n");

            promptForLogin();
        }
    }
}
