package app.printer;

/**
 * 命令编码：帧由 PrinterCommander 自己组装，这里没有要编码的内容。
 */
public class CommandCodec {
}
