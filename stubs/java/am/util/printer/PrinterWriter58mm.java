// Stand-in for am.util.printer.PrinterWriter58mm (AMPrinter library): PrinterWriter for 58 mm paper (384 dots).
package am.util.printer;

public class PrinterWriter58mm extends PrinterWriter {

    public PrinterWriter58mm(int parting, int width) {
        super(parting, width, 384);
    }
}
