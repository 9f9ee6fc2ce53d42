/*
 * Holds the program's endpoint addresses as shared static fields; none is final, so any code can
 * reassign one and every later reader sees the new value.
 */
package com.lp.lpsdk.config;

public class ServerUrls {
    /**
     * Unlike the others, this points to an XML file on a separate host.
     */
    public static String configVersionUrl = "https://config.example/gc_file/sdk/android/URL_ConfigVersion.xml";

    public static String loginUrl = "https://api.example/login";

    public static String portUrl = "https://api.example/port";

    public static String appsMobileUrl = "https://api.example/appsmobile";

    public static String appsUrl = "https://api.example/apps";

    public static String analyzeUrl = "https://api.example/analyze";

    public static String pay3Url = "https://api.example/pay3";

    public static String payUrl ="https://api.example/pay";
}
