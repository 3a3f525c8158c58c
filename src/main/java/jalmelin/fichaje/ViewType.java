package jalmelin.fichaje;

/**
 * What one position of the readings list shows: a header or a reading (type), and the index of
 * that day in the headers or of that reading in the values (dataIndex).
 */
public class ViewType {
    private final int dataIndex;
    private final int type;

    public ViewType(int dataIndex, int type) {
        this.dataIndex = dataIndex;
        this.type = type;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public int getType() {
        return type;
    }
}
