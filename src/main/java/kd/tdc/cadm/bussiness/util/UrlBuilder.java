/*
 * Builds a form-opening URL in one buffer: the base address, "/index.html?formId=", then one
 * "&name=value" pair for each setParameter call.
 */
package kd.tdc.cadm.bussiness.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * @description:打开表单的链接：地址 + ?formId=表单 + &参数=值
 */
public class UrlBuilder {
    private final StringBuilder url;

    public UrlBuilder(String baseUrl, String formId) {
        url = new StringBuilder(baseUrl).append("/index.html?formId=").append(formId);
    }

    public UrlBuilder setParameter(String name, String value) {
        try {
            // Only the value is UTF-8 URL-encoded, so "a b&c" becomes "a+b%26c"; name, baseUrl and
            // formId are appended unchanged.
            url.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public String builder() {
        return url.toString();
    }
}
