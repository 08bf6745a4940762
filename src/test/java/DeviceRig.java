/*
 * Fills a fresh temporary folder with what a DeviceStandIn serves: registry keys, user files,
 * module settings and hourly, weekly, monthly, yearly and sample logs, all placed relative to the
 * moment the rig is made. It then starts the device and the desktop program and finds the
 * program's parts on screen. Registry entries reach the device only when startDevice writes
 * registry.txt, so the shown tests change them before that call and use the device's own setter
 * afterwards. The static helpers wait by polling, run code on the event thread, search component
 * trees and reach private fields and methods by reflection.
 */
import Plot.PlotData;
import Plot.PlotSeries;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The device stand-in on its own address with data written for the present time, and the desktop
 * program started by its main and given that address, as a user does.
 */
class DeviceRig {

    /**
     * One hour in milliseconds; DAY steps whole 24-hour spans, which differ from calendar days
     * across a daylight-saving change.
     */
    static final long HOUR = 3600000L;
    static final long DAY = 24 * HOUR;
    /**
     * These addresses tie the Externals list, the OneWire keys written by module and the lines of
     * modules.txt together.
     */
    static final String ADDRESS_1 = "9800000001B2C3FE";
    static final String ADDRESS_2 = "6700000004D5E6FE";
    /**
     * Names of the monthly log files, indexed by Calendar.MONTH, which counts from 0.
     */
    static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    final String host;
    /**
     * Read once, so every log line, sample and clock key is placed relative to the same moment.
     */
    final long now = System.currentTimeMillis();
    final File folder;
    /**
     * Insertion order is kept, so registry.txt lists keys in the order they were put; a later put
     * of an existing key, as ChannelTest does for UsedInput, changes its value in place.
     */
    final Map<String, String> registry = new LinkedHashMap<String, String>();
    /**
     * Not final, because ConnectionTest swaps in a new device on the same host and folder.
     */
    DeviceStandIn device;
    JFrame frame;
    JTabbedPane tabs;
    UsageMeterMain main;

    DeviceRig(String host) throws IOException {
        this.host = host;
        folder = Files.createTempDirectory("device").toFile();
        String u = "AppData/Utility/";
        registry.put(u + "Title", "Test Site");
        registry.put(u + "Version", "9.9");
        registry.put(u + "$CurrentTime", String.valueOf(now));
        registry.put(u + "$ReloadGraph", String.valueOf(now));
        registry.put(u + "$CurrentConsumption", "10, 20, 30, 40, 50, 60, 70, 80");
        registry.put(u + "UsedInput", "1");
        registry.put(u + "Externals", ADDRESS_1 + ", " + ADDRESS_2);
        registry.put(u + "FirstDayOfWeek", "Sun");
        registry.put(u + "TotalizedUnits", "kWh");
        for (int n = 1; n <= 8; n++) {
            registry.put(u + "AltTextChannel" + n, "Alt " + n);
            registry.put(u + "InstTextChannel" + n, "Inst " + n);
            // Channel 2 is the only one counting half a unit per pulse.
            registry.put(u + "UnitsPerPulse" + n, (n == 2) ? "0.5" : "1");
            registry.put(u + "UnitLabelTextChannel" + n, "Label " + n);
        }
        module(ADDRESS_1, "kW, V, A, Hz", "0, 0, 0, 0", "100, 200, 300, 400");
        module(ADDRESS_2, "m3, l, g, t", "10, 10, 10, 10", "1010, 2010, 3010, 4010");
        registry.put("Device/AppletDebug", "false");
        // Each users.txt line is a name, a password and a level; anonymous.txt holds level 255.
        write("users.txt", "admin,secret,255\nguest,guest,64\n");
        write("anonymous.txt", "255\n");
        // Each module line gives four raw input readings, which the test comments scale against
        // 65520: 13104 over IinMin 10 to IinMax 2010 gives 0.2 of 2000 plus 10, which is 410.
        write("modules.txt", ADDRESS_1 + ",FE,32760,16380,65520,0\n" + ADDRESS_2 + ",FE,6552,13104,19656,26208\n");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The top of the current hour; noon of today is the base for day steps, so going back 24
        // hours lands on the intended calendar day even across a one-hour clock change.
        long hourStart = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        long noon = cal.getTimeInMillis();
        StringBuilder hourly = new StringBuilder();
        for (int k = 23; k >= 0; k--) {
            // Stamps run from 23 hours before to the top of this hour, and each counts the hour
            // before it: at 14:37 they run from 15:00 yesterday to 14:00 today and cover hours 14
            // through 13, every hour once.
            hourly.append(line(hourStart - k * HOUR, Calendar.HOUR_OF_DAY));
        }
        write("www/logs/hourly.csv", hourly.toString());
        StringBuilder weekly = new StringBuilder();
        for (int k = 7; k >= 1; k--) {
            // Seven noons, from a week ago to yesterday, give each day of the week once.
            weekly.append(line(noon - k * DAY, Calendar.DAY_OF_WEEK));
        }
        write("www/logs/weekly.csv", weekly.toString());
        // the days of the month so far; on the 1st the days of the previous month
        StringBuilder monthly = new StringBuilder();
        // Walks back from yesterday while the month stays the same, inserting at the front so the
        // file is in time order; on the 3rd it writes the 1st and the 2nd.
        long day = noon - DAY;
        cal.setTimeInMillis(day);
        int month = cal.get(Calendar.MONTH);
        for (; cal.get(Calendar.MONTH) == month; cal.setTimeInMillis(day -= DAY)) {
            monthly.insert(0, line(day, Calendar.DAY_OF_MONTH));
        }
        // The file is named for yesterday's month, so on the 1st it is the previous month's log.
        write("www/logs/" + MONTHS[month] + ".csv", monthly.toString());
        StringBuilder yearly = new StringBuilder();
        for (int k = 20; k >= 1; k--) {
            // Twenty noons a week apart, from 140 days ago to a week ago, one line per week of the
            // year.
            yearly.append(line(noon - 7 * k * DAY, Calendar.WEEK_OF_YEAR));
        }
        // The file is named for the current year.
        write("www/logs/" + Calendar.getInstance().get(Calendar.YEAR) + ".csv", yearly.toString());
        StringBuilder samples = new StringBuilder();
        for (int k = 24; k >= 1; k--) {
            // 6552 times (k mod 10) gives raw values from 0 to 58968 in steps of a tenth of 65520;
            // the same value fills the two columns after the time, and the other six are 0.
            int raw = 6552 * (k % 10);
            samples.append(now - k * 600000L).append(",").append(raw).append(",").append(raw).append(",0,0,0,0,0,0\n");
        }
        write("samples.csv", samples.toString());
    }

    private void module(String address, String units, String min, String max) {
        registry.put("OneWire/" + address + "/IinUnits", units);
        registry.put("OneWire/" + address + "/IinMin", min);
        registry.put("OneWire/" + address + "/IinMax", max);
        registry.put("OneWire/" + address + "/IinPrecision", "2, 2, 2, 2");
    }

    static String line(long time, int field) {
        return line(time, field, 1);
    }

    /**
     * A log line whose count for channel n is factor times n times (the time's field plus 1);
     * an hourly line is stamped at the end of its hour, so its field is the hour before.
     */
    static String line(long time, int field, int factor) {
        StringBuilder line = new StringBuilder(String.valueOf(time));
        // Hourly stamps mark the end of their hour, so the field is read an hour earlier: a line
        // at 14:00 counts hour 13, giving 14 on channel 1 and 42 on channel 3.
        long hour = (field == Calendar.HOUR_OF_DAY) ? time - HOUR : time;
        for (int n = 1; n <= 8; n++) {
            line.append(",").append(factor * n * (fieldOf(hour, field) + 1));
        }
        return line.append("\n").toString();
    }

    /**
     * Whether the series has bars and each holds multiplier times (its slot plus offset), the
     * count that line() writes for that channel or factor.
     */
    static boolean holdsCounts(Object series, int multiplier, int offset) {
        PlotSeries run = (PlotSeries) series;
        for (Object o : run) {
            PlotData pd = (PlotData) o;
            // Counts are whole numbers, so exact double comparison holds; with multiplier 6 and
            // offset 2, the bar in weekday slot 3 must hold 30.
            if (pd.getDouble() != multiplier * (pd.getTime() + offset)) {
                return false;
            }
        }
        // An empty series fails even though no bar disagreed.
        return run.size() > 0;
    }

    static int fieldOf(long time, int field) {
        // Uses the default time zone and locale, the same ones the log lines were built with.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal.get(field);
    }

    void write(String name, String text) throws IOException {
        File file = new File(folder, name);
        // Creates folders such as www/logs on first use.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    DeviceRig startDevice() throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : registry.entrySet()) {
            // One key=value line per entry, in insertion order; once the file is written, later
            // changes to the map do not reach the device.
            text.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
        }
        write("registry.txt", text.toString());
        // The device serves from the rig's folder on the rig's host.
        device = new DeviceStandIn(host, folder.getPath());
        device.start();
        return this;
    }

    /**
     * Starts the desktop program and answers its "Host Name" question with this host.
     */
    DeviceRig startProgram() throws Exception {
        // Frames already open before the call are remembered, so frames from earlier rigs in the
        // same runtime are not taken for this program's.
        final List<Frame> before = java.util.Arrays.asList(Frame.getFrames());
        UsageMeterMain.main(new String[0]);
        // Blocks until the Host Name dialog shows, then answers it.
        answer("Host Name", host);
        waitFor("the tab", new Callable<Boolean>() {

            public Boolean call() {
                for (Frame f : Frame.getFrames()) {
                    JTabbedPane t = find(f, JTabbedPane.class, null);
                    if (!before.contains(f) && t != null && t.getTabCount() > 0) {
                        frame = (JFrame) f;
                        tabs = t;
                        // The first tab's component is taken as the program panel for the host
                        // just typed.
                        main = (UsageMeterMain) t.getComponentAt(0);
                        return true;
                    }
                }
                return false;
            }
        });
        return this;
    }

    DeviceRig start() throws Exception {
        return startDevice().startProgram();
    }

    /**
     * Waits until the first full load of the charts has ended.
     */
    DeviceRig loaded() throws Exception {
        waitFor("the charts", new Callable<Boolean>() {

            public Boolean call() throws Exception {
                // the connecting thread last shows the hourly chart, off the event thread
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals("Connecting")) {
                        return false;
                    }
                }
                return ((Integer) get(main, "loadedFiles")) == -1;
            }
        });
        return this;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Thirty seconds from the start; the condition is checked before any sleep, so one already
        // true returns at once, and an exception from it ends the wait.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void onEdt(Runnable runnable) throws Exception {
        // Blocks the calling thread until the runnable has run on the event thread; invokeAndWait
        // throws an Error if it is called from the event thread itself.
        EventQueue.invokeAndWait(runnable);
    }

    /**
     * The visible dialog that shows this text.
     */
    static JDialog dialog(final String text) throws Exception {
        final JDialog[] found = new JDialog[1];
        waitFor("a dialog with " + text, new Callable<Boolean>() {

            public Boolean call() {
                for (Window w : Window.getWindows()) {
                    // Only a showing JDialog holding a label with exactly this text matches.
                    if (w instanceof JDialog && w.isShowing() && label(w, text) != null) {
                        found[0] = (JDialog) w;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * Types the answer into the dialog's first text field and presses OK.
     */
    static void answer(String text, final String answer) throws Exception {
        final JDialog dialog = dialog(text);
        onEdt(new Runnable() {

            public void run() {
                // The first text field found depth first takes the answer.
                find(dialog, JTextField.class, null).setText(answer);
                button(dialog, "OK").doClick();
            }
        });
    }

    static JLabel label(Container c, String text) {
        return find(c, JLabel.class, text);
    }

    static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, text);
    }

    /**
     * The first component of this type, with this text when text is not null.
     */
    static <T> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c)) {
            // Only labels and buttons carry text for the match, so a component of any other type
            // matches only when text is null.
            String t = (c instanceof JLabel) ? ((JLabel) c).getText() : (c instanceof AbstractButton) ? ((AbstractButton) c).getText() : null;
            if (text == null || text.equals(t)) {
                return type.cast(c);
            }
        }
        if (c instanceof Container) {
            // Depth first, with each component tried before its children, so the first match in
            // that order wins.
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Object get(Object target, String name) throws Exception {
        Field field = field(target.getClass(), name);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks from the class up through its superclasses, so a field declared lower down hides
        // one of the same name above it; setAccessible lets private fields be read and written.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // Methods are matched by name and argument count only, and the first one found
                // from the class upward is called.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException ex) {
                        // The method's own exception is rethrown in place of the reflective
                        // wrapper.
                        throw (Exception) ex.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
