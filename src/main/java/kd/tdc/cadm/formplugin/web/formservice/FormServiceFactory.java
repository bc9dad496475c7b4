/*
 * Creates a fresh instance of the given class through reflection on every call and wraps any
 * failure in a RuntimeException.
 */
package kd.tdc.cadm.formplugin.web.formservice;

/**
 * @description:表单服务工厂类
 */
public class FormServiceFactory {

    public static <T> T getService(Class<T> clazz) {
        String className = clazz.getName();
        try {
            Class clz = Class.forName(className);
            return (T) clz.newInstance();
        } catch (Exception exp) {
            throw new RuntimeException(exp.getMessage(), exp);
        }
    }
}
