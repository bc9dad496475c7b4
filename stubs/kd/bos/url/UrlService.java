// Stand-in for the host platform's address service: the web context address is the setting host.domainUrl,
// this machine by default.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("host.domainUrl", "http://localhost:8080");
    }
}
