// Stand-in for the host platform's list column, as list plug-ins see it.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);
}
