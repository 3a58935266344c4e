// Stand-in for am.util.printer.PrinterWriter80mm (AMPrinter library): PrinterWriter for 80 mm paper (576 dots).
package am.util.printer;

public class PrinterWriter80mm extends PrinterWriter {

    public PrinterWriter80mm(int parting, int width) {
        super(parting, width, 576);
    }
}
