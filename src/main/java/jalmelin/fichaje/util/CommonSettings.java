package jalmelin.fichaje.util;

/*
 * This class contains the common settings used by the application
 */
public final class CommonSettings {
    /**
     * Every setting is a private static final constant exposed only through a getter, so changing
     * any value means rebuilding the app; only the two service URLs give way to the system
     * properties fichaje.authUrl and fichaje.url when these are set.
     */
    private static final String authUrl = "https://erp.company.example/webservices/fichaje/service.php";
    private static final String url = "https://fichaje.company.example/smartphone.php";
    private static final String appLink = "https://files.company.example/owncloud/s/SHARE_TOKEN/download";
    private static final String helpLink = "https://erp.company.example/wiki/doku.php?id=aplicaciones_informaticas:control_horario";
    private static final String authenticateCmd = "authenticate";
    private static final String syncCmd = "sync";
    private static final String getReadersCmd = "getReaders";
    private static final String unauthorizedCmd = "Unauthorized";
    private static final String storageFolder = "Fichaje";
    private static final String majorVersionMismatchCmd = "MajorVersionMismatch";
    private static final String minorVersionMismatchCmd = "MinorVersionMismatch";
    private static final String authUser = "AUTH_USER";
    private static final String authPass = "AUTH_PASSWORD";
    private static final String user = "smartphone";
    private static final String pass = "PASSWORD";
    private static final boolean logToFile = true;
    private static final boolean logToConsole = true;
    private static final String LogFile  = "LogFichaje.txt";
    private static final int maxHistorySize = 20;

    public static String getAuthUrl(){
        return System.getProperty("fichaje.authUrl", authUrl);
    }

    public static String getUrl(){
        return System.getProperty("fichaje.url", url);
    }

    public static String getAppLink() {
        return appLink;
    } // end method

    public static String getHelpLink() {
        return helpLink;
    } // end method

    public static String getAuthenticateCmd() {
        return authenticateCmd;
    } // end method

    public static String getSyncCmd() {
        return syncCmd;
    } // end method

    public static String getGetReadersCmd() {
        return getReadersCmd;
    } // end method

    public static String getUnauthorizedCmd() {
        return unauthorizedCmd;
    } // end method

    public static String getStorageFolder() {
        return storageFolder;
    } // end method

    public static String getMajorVersionMismatchCmd() {
        return majorVersionMismatchCmd;
    } // end method

    public static String getMinorVersionMismatchCmd() {
        return minorVersionMismatchCmd;
    } // end method

    public static String getAuthUser() {
        return authUser;
    } // end method

    public static String getAuthPass() {
        return authPass;
    } // end method

    public static String getUser() {
        return user;
    } // end method

    public static String getPass() {
        return pass;
    } // end method

    public static boolean isLogToFile(){
        return logToFile;
    } // end method

    public static boolean isLogToConsole(){
        return logToConsole;
    } // end method

    public static String getLogFile(){
        return LogFile;
    } // end method

    public static int getMaxHistorySize() {
        return maxHistorySize;
    } // end method
}
