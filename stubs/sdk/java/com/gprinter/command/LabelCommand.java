/*
 * Stand-in for the Gprinter SDK (served by no registry): builds TSC label commands, text encoded
 * as GB18030, with only the commands and constants this app uses.
 */
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class LabelCommand {
    private static final Charset CHARSET = Charset.forName("GB18030");
    private final Vector<Byte> command = new Vector<>();

    public enum DIRECTION {
        FORWARD(0);
        private final int value;

        DIRECTION(int value) {
            this.value = value;
        }
    }

    public enum MIRROR {
        NORMAL(0);
        private final int value;

        MIRROR(int value) {
            this.value = value;
        }
    }

    public enum DENSITY {
        DNESITY4(4);
        private final int value;

        DENSITY(int value) {
            this.value = value;
        }
    }

    public enum RESPONSE_MODE {
        ON
    }

    public enum FONTTYPE {
        SIMPLIFIED_24_CHINESE("TSS24.BF2");
        private final String value;

        FONTTYPE(String value) {
            this.value = value;
        }
    }

    public enum ROTATION {
        ROTATION_0(0);
        private final int value;

        ROTATION(int value) {
            this.value = value;
        }
    }

    public enum FONTMUL {
        MUL_1(1);
        private final int value;

        FONTMUL(int value) {
            this.value = value;
        }
    }

    public enum EEC {
        LEVEL_L("L");
        private final String value;

        EEC(String value) {
            this.value = value;
        }
    }

    public enum BARCODETYPE {
        CODE128("128");
        private final String value;

        BARCODETYPE(String value) {
            this.value = value;
        }
    }

    public enum READABEL {
        EANBEL(1);
        private final int value;

        READABEL(int value) {
            this.value = value;
        }
    }

    public enum FOOT {
        F5(1);
        private final int value;

        FOOT(int value) {
            this.value = value;
        }
    }

    public void addUserCommand(String text) {
        for (byte b : text.getBytes(CHARSET)) {
            command.add(b);
        }
    }

    private void add(String line) {
        addUserCommand(line + "\r\n");
    }

    public void addSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        add("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        add("DIRECTION " + direction.value + "," + mirror.value);
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y);
    }

    public void addDensity(DENSITY density) {
        add("DENSITY " + density.value);
    }

    public void addTear(RESPONSE_MODE mode) {
        add("SET TEAR " + mode);
    }

    public void addCls() {
        add("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xScale, FONTMUL yScale, String text) {
        add("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + xScale.value + ","
                + yScale.value + ",\"" + text + "\"");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
        add("QRCODE " + x + "," + y + "," + level.value + "," + cellWidth + ",A," + rotation.value + ",\"" + data + "\"");
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation, String content) {
        add("BARCODE " + x + "," + y + ",\"" + type.value + "\"," + height + "," + readable.value + ","
                + rotation.value + ",2,2,\"" + content + "\"");
    }

    public void addPrint(int sets, int copies) {
        add("PRINT " + sets + "," + copies);
    }

    public void addSound(int level, int interval) {
        add("SOUND " + level + "," + interval);
    }

    public void addCashdrwer(FOOT foot, int onTime, int offTime) {
        add("CASHDRAWER " + foot.value + "," + onTime + "," + offTime);
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
