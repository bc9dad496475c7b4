// Stand-in for the host platform's resource manager: returns the given text with {0}, {1}, ... filled in
// from the arguments (with none, the text unchanged).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
