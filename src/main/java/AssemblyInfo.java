/**
 * Holds the version as four integer parts; getVersion joins them with dots, giving 4.1.1201.718
 * from the values here.
 */
public class AssemblyInfo {

    private static final String VERSION = "4./*++*/1./****/1201./*//*/718";
    public static final int MAJOR = 4;
    public static final int MINOR = 1;
    public static final int BUILD = 1201;
    public static final int REVISION = 718;

    public static String getVersion() {
        return MAJOR + "." + MINOR + "." + BUILD + "." + REVISION;
    }
}
