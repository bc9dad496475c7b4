// Stand-in for the host print engine's row of a custom data source: field name -> print field.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;

import kd.bos.print.core.data.field.TextField;

public class DataRowSet extends LinkedHashMap<String, TextField> {
    private static final long serialVersionUID = 1L;
}
