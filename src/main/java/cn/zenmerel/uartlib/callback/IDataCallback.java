package cn.zenmerel.uartlib.callback;

/**
 * 串口数据回调
 */
public interface IDataCallback {
    /**
     * @param serialNumber 串口索引
     * @param buffer       收到的数据
     * @param length       数据长度
     */
    void onData(int serialNumber, byte[] buffer, int length);
}
