// Stand-in for the host print engine's custom data source of a print template, named as in the template.
package kd.bos.print.core.data.datasource;

public class CustomDataSource {
    private final String dsName;

    public CustomDataSource(String dsName) {
        this.dsName = dsName;
    }

    public String getDsName() {
        return dsName;
    }
}
