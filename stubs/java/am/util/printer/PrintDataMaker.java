// Stand-in for am.util.printer.PrintDataMaker (AMPrinter library): makes the bytes PrintExecutor sends.
package am.util.printer;

import java.util.List;

public interface PrintDataMaker {
    /**
     * @param type 纸宽类型（58 或 80）
     * @return 依次写给打印机的数据
     */
    List<byte[]> getPrintData(int type);
}
