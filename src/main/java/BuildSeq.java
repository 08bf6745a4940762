/**
 * This class returns an identification number for this application.
 */
public class BuildSeq {
    
    /**
     * Fixed identifier; every call to getNum returns 5.
     */
    private static final int Num = 5;
    
    public static int getNum(){ return Num; }
}
