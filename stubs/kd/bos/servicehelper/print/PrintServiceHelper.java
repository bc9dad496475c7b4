// Stand-in for the host platform's print service. The print engine itself (a renderer) is not rebuilt: a run or a
// test plays it by handing in an Engine, which gets each print job (form, print template, print parameters) and
// returns the URL of the PDF it made.
package kd.bos.servicehelper.print;

import java.util.Map;

public class PrintServiceHelper {
    /** The print engine: prints the bills named in the print parameters with the template and returns the PDF's URL. */
    public interface Engine {
        String print(String formId, String templateId, Map<String, Object> extParam);
    }

    private static Engine engine;

    public static void setEngine(Engine printEngine) {
        engine = printEngine;
    }

    /** The URL of the PDF that the engine printed; fails when nothing plays the print engine. */
    public static String createPdfUrl(String formId, String templateId, Map<String, Object> extParam) {
        if (engine == null) {
            throw new IllegalStateException("no print engine");
        }
        return engine.print(formId, templateId, extParam);
    }
}
